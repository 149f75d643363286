package cynenor.com.cynenor.callback;

import cynenor.com.cynenor.bean.CheckInfo;
import cynenor.com.cynenor.bean.UserInfo;

import java.util.ArrayList;

/**
 * Receives the service's contact list (ContactHelper) and the phone's address book (AppUtils.queryContacts).
 */
public interface ContactView {
    void showContacts(ArrayList<UserInfo> users);
    void showError(String message);
    void onContactsLoaded(ArrayList<CheckInfo> contacts);
    void onContactsFailed(String message);
}

/*
 * Loads the contact list, either from the cached JSON in AppPreferences or from the server, and
 * pushes it to a ContactView. Both paths parse with AppUtils.parseUserList and may sort by display
 * name. Both then pass the parsed list, or null when nothing parsed, to InfoCache.loadUserNames. A
 * server reply that parses replaces the cache. The view is held weakly, and detach drops even that
 * reference, so later replies reach no view.
 */
package cynenor.com.cynenor.helper;

import android.text.TextUtils;
import android.util.Log;

import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.bean.UserInfo;
import cynenor.com.cynenor.callback.ContactView;
import cynenor.com.cynenor.comparator.UserInfoComparator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import us.talnevel.sdk.HttpRequestListener;
import us.talnevel.sdk.HttpService;

public class ContactHelper {

    private WeakReference<ContactView> viewRef;
    /**
     * Static and stateless, so every helper shares this one instance.
     */
    private static UserInfoComparator contactComparator = new UserInfoComparator();

    public ContactHelper(ContactView view) {
        viewRef = new WeakReference<>(view);
    }

    public void refresh() {
        fetchContacts();
    }

    /**
     * Runs synchronously. An empty cache or a parse failure sends nothing to the view but still
     * calls loadUserNames with null.
     */
    public void loadCachedContacts() {
        String contactResult = AppPreferences.getContactResult();
        ArrayList<UserInfo> infoList = null;
        if (!TextUtils.isEmpty(contactResult)) {
            Log.d("ContactHelper", "setContactList - contactResult: " + contactResult);
            try {
                infoList = AppUtils.parseUserList(contactResult);
                if (infoList != null) {
                    // Sorting by display name happens only while the login's forceupgrade flag is set.
                    if (InfoCache.getInstance().isForceUpgrade()) {
                        Collections.sort(infoList, contactComparator);
                    }
                    notifyContacts(infoList);
                }
            }catch (com.google.gson.JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        // Reached on every path, so the name cache is updated, or given null, whether or not the
        // view was notified.
        InfoCache.getInstance().loadUserNames(infoList);
    }

    /**
     * Asynchronous. Each outcome ends in exactly one showContacts or showError attempt, and that
     * attempt reaches the view only if it is still attached and alive.
     */
    private void fetchContacts() {
        String actionUrl = AppUtils.buildActionUrl("contact");
        HttpService.getInstance().makeRequest(actionUrl, new HttpRequestListener() {
            @Override
            public void onRequestDone(int httpStatus, int curlResult, String response) {
                ArrayList<UserInfo> infoList = null;
                if (curlResult == 0 && response != null) {
                    try {
                        infoList = AppUtils.parseUserList(response);
                        if (infoList != null) {
                            // Saved after parsing, so an unparseable response keeps the cached one.
                            AppPreferences.saveContactResult(response);
                            if (InfoCache.getInstance().isForceUpgrade()) {
                                Collections.sort(infoList, contactComparator);
                            }
                            notifyContacts(infoList);
                        }
                        else {
                            Log.d("ContactHelper", "getContactList - infoList is null");
                            notifyError("msg is null");
                        }

                    } catch (com.google.gson.JsonSyntaxException e) {
                        e.printStackTrace();
                        notifyError("fail");
                    }

                } else {
                    Log.d("ContactHelper", "getContactList - " + curlResult);
                    notifyError("fail");
                }

                InfoCache.getInstance().loadUserNames(infoList);
            }
        });

    }

    private void notifyContacts(ArrayList<UserInfo> infoList) {
        // viewRef is null after detach, so this check is needed in addition to the check on the
        // referent.
        if (viewRef != null) {
            ContactView view = viewRef.get();
            if (view != null) {
                view.showContacts(infoList);
            }
        }
    }

    private void notifyError(String msg) {
        if (viewRef != null) {
            ContactView view = viewRef.get();
            if (view != null) {
                view.showError(msg);
            }
        }
    }

    /**
     * Call this when the view goes away. Pending requests still finish and update InfoCache, but
     * they reach no view.
     */
    public void detach() {
        viewRef = null;
    }
}

package cynenor.com.cynenor.callback;

import java.util.List;

/**
 * Hears the list of peers with unread messages, for the tab badge.
 */
public interface CallLogListener {
    void updateTab(List<String> peerDns);
}

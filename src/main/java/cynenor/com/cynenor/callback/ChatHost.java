package cynenor.com.cynenor.callback;

import java.util.List;

/**
 * Hears ImHistoryManager's news: peers with new messages, and a finished reload of the stored messages.
 */
public interface ChatHost {
    void onPeerListUpdated(List<String> peerDns);
    void onMessagesLoaded(boolean loaded);
}

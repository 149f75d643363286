package cynenor.com.cynenor.callback;

import java.util.Map;

/**
 * Hears the result of a message that MessageHelper sent.
 */
public interface MessageClickListener {
    /** @param result the reply's timeStamp, localID and serverID */
    void onSendSuccess(Map<String, String> result);
    void onSendFailed(String message, String localId);
}

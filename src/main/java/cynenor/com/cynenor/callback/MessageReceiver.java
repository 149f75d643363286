package cynenor.com.cynenor.callback;

/**
 * Receives the JSON of the messages that MessageHelper fetched.
 */
public interface MessageReceiver {
    void onMessagesReceived(String json);
}

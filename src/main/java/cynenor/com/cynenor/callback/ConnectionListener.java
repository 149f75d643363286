package cynenor.com.cynenor.callback;

/**
 * Hears the SIP core status that SipHelper passes on.
 */
public interface ConnectionListener {
    void onConnecting();
    void onConnected(String dest);
    void onDisconnected();
    /** Any status other than Connecting, Connected or Disconnected, e.g. Idle. */
    void onConnectFailed();
}

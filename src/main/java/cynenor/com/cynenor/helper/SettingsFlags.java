/*
 * Holds two process-wide flags, signed-in and reconnect-enabled, which stay false until set.
 * getInstance creates the instance lazily with a double check and locks on InfoCache.class for the
 * creation step. The flags themselves are plain fields with getters and setters.
 */
package cynenor.com.cynenor.helper;

public class SettingsFlags {
    private static SettingsFlags instance = null;

    private boolean signedIn = false;
    private boolean reconnectEnabled = false;

    public static SettingsFlags getInstance() {
        if (instance == null) {
            synchronized (InfoCache.class) {
                if (instance == null) { // 双重检查
                    instance = new SettingsFlags();
                }
            }
        }
        return instance;
    }

    public boolean isReconnectEnabled() {
        return reconnectEnabled;
    }

    public void setReconnectEnabled(boolean flag) {
        reconnectEnabled = flag;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void setSignedIn(boolean flag) {
        signedIn = flag;
    }
}

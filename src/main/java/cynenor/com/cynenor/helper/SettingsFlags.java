package cynenor.com.cynenor.helper;

/**
 * In-memory flags; both start false and are not persisted here.
 */
public class SettingsFlags {
    private static SettingsFlags instance = null;

    private boolean notifyEnabled = false;
    private boolean sortEnabled = false;

    /**
     * Lazy singleton; the lock is shared with InfoCache.class and taken only while instance is
     * still null.
     */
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

    public boolean isSortEnabled() {
        return sortEnabled;
    }

    public void setSortEnabled(boolean flag) {
        sortEnabled = flag;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotifyEnabled(boolean flag) {
        notifyEnabled = flag;
    }
}

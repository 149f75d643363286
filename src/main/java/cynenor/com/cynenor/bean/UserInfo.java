package cynenor.com.cynenor.bean;

import android.text.TextUtils;

/**
 * A contact or meeting room of the contact reply. Gson fills the fields by their JSON names.
 */
public class UserInfo {
    private String dn;
    private String name;
    private String nickname;
    private String type;

    public String getDn() {
        return dn;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getType() {
        return type;
    }

    /**
     * The nickname, else the name, else the dn, as AppUtils.getDisplayName shows it.
     */
    public String getDisplayName() {
        return !TextUtils.isEmpty(nickname) ? nickname
                : (!TextUtils.isEmpty(name) ? name : dn);
    }
}

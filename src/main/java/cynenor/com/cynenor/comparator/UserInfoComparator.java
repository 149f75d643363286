/*
 * Sorts UserInfo items in ascending order of display name using String.compareTo, which is
 * case-sensitive, so "Zed" sorts before "amy". A null user compares as 0, but a null display name
 * throws.
 */
package cynenor.com.cynenor.comparator;

import cynenor.com.cynenor.bean.UserInfo;

import java.util.Comparator;

public class UserInfoComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        UserInfo u1 = (UserInfo) o1;
        UserInfo u2 = (UserInfo) o2;
        return compareDisplayName(u1, u2);
    }

    public int compareDisplayName(UserInfo u1, UserInfo u2){
        if (u1 == null || u2 == null) {
            return 0;
        }

        return u1.getDisplayName().compareTo(u2.getDisplayName());
    }

}

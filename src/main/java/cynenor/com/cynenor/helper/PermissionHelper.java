/*
 * Reports whether any of a set of runtime permissions is denied to the app. It checks them through
 * the application context taken at construction.
 */
package cynenor.com.cynenor.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    String TAG = "PermissionHelper";
    private Context context;

    public PermissionHelper(Context context) {
        // Keeping the application context means the helper does not hold on to an activity passed
        // in.
        this.context = context.getApplicationContext();
    }

    public boolean isAnyPermissionMissing(String... permissions) {
        // Stays false when no permissions are passed. The loop stops at the first denied
        // permission.
        boolean result = false;
        for (String permission : permissions) {
            if (isPermissionMissing(permission)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isPermissionMissing(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }
}

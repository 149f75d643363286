/*
 * Refreshes SIP registration, clears the message notification and calls the registerBroadcast hook
 * on each resume, but only once every permission in PermissionsActivity.BASE_PERMISSIONS is
 * granted. onPause calls the matching unregisterBroadcast hook. Window focus and
 * saved-instance-state flags are kept for subclasses.
 */
package cynenor.com.cynenor.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.NotificationHelper;
import cynenor.com.cynenor.helper.PermissionHelper;
import cynenor.com.cynenor.helper.SipHelper;

public class BaseActivity extends AppCompatActivity {
    /**
     * Follows onWindowFocusChanged; CaptureActivity checks it before showing its loading dialog.
     */
    protected boolean windowFocused = false;

    /**
     * Set true by onSaveInstanceState and reset to false by refreshRegister on the next resume
     * that has all permissions.
     */
    protected boolean instanceStateSaved = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("BaseActivity", "onWindowFocusChanged: " + hasFocus);
        windowFocused = hasFocus;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshRegister();
    }

    private void refreshRegister() {
        PermissionHelper helper = new PermissionHelper(this);
        // With any base permission missing nothing is refreshed, and instanceStateSaved keeps its
        // value.
        if (helper.isAnyPermissionMissing(PermissionsActivity.BASE_PERMISSIONS)) {
            return;
        } else {
            instanceStateSaved = false;
            registerBroadcast();
            Log.d("BaseActivity", "refreshRegister");
            SipHelper.getInstance().refreshRegistration();

            // cancel the message notification
            NotificationHelper.cancelMessageNotification(this);
        }
    }

    /**
     * Hook paired with unregisterBroadcast in onPause; here it only logs.
     */
    protected void registerBroadcast() {
        Log.d("BaseActivity", "registerBroadcast");
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterBroadcast();
    }

    protected void unregisterBroadcast() {
        Log.d("BaseActivity", "unregisterBroadcast");
    }

    /**
     * Both parts must hold: a cached download link and a contact order above zero.
     */
    protected boolean isUpgradeRequired() {
        return !TextUtils.isEmpty(InfoCache.getInstance().getDownloadLink())
                && InfoCache.getInstance().getContactOrder() > 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        instanceStateSaved = true;
    }

}

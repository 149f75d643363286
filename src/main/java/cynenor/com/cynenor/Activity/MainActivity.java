package cynenor.com.cynenor.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.callback.ConnectionListener;
import cynenor.com.cynenor.callback.LoginListener;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.LoginHelper;
import cynenor.com.cynenor.helper.PermissionHelper;
import cynenor.com.cynenor.helper.SettingsFlags;
import cynenor.com.cynenor.helper.SipHelper;

import java.util.HashMap;
import java.util.Map;

import us.talnevel.sdk.CoreService;

/**
 *  主Activity
 */
public class MainActivity extends BaseActivity implements ConnectionListener,LoginListener{

    /**
     * Each tryAutoLogin call builds a new LoginHelper, so this always holds the helper from the
     * latest login attempt.
     */
    private LoginHelper loginHelper;
    /**
     * Counts onLoginFailed calls over the life of this activity. The first three retry after 2000
     * ms and the fourth shows the error dialog.
     */
    private int failCount;
    private int statusIdleCount;
    /**
     * Only checkPermissions sets this, and it runs only on a pad. While it is false, a pad waits
     * in onConnected and idle retries keep going past the count limit.
     */
    private boolean permissionsGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // started again from the launcher while the task is already running
        if(!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // Finishing here leaves the running task in front instead of stacking a second copy on
            // top of it.
            finish();
            return;
        }else {
            setContentView(R.layout.activity_main);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity","onResume");
        // Each resume schedules another refresh 2000 ms later, unless the screen has finished.
        App.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    tryAutoLogin();
                }
            }
        },2000);
    }

    /**
     * This has three outcomes. With no stored account it opens CaptureActivity. With auto-login
     * exactly "true" it logs in here, and the result arrives in onLoginSuccess or onLoginFailed.
     * Otherwise it opens LoginActivity. The failure and idle paths also call this as their retry.
     */
    private void tryAutoLogin(){
        Log.d("MainActivity","next");
        HashMap<String, String> map = AppPreferences.getLoginInfo(MainActivity.this);
        if (map.size() == 0 || TextUtils.isEmpty(map.get("ACCOUNT"))){
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, CaptureActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }else{
            if (AppPreferences.getAutoLogin(getApplicationContext()).equals("true")){
                String account = map.get("ACCOUNT");
                String password = map.get("PASSWORD");
                loginHelper = new LoginHelper(MainActivity.this);
                loginHelper.loginByAccount(account,password);
            }
        else {
                LoginActivity.start(this, true);
                finish();
            }
        }


    }

    @Override
    public void onRequestStart() {}

    /**
     * If an upgrade is required, only the upgrade dialog is shown. Otherwise the SIP layer starts with
     * this activity as its listener, so the onCoreStatus callbacks arrive here.
     */
    @Override
    public void onLoginSuccess(Map<String, String> info) {
        if (isUpgradeRequired()) {
            showUpgradeDialog();
        } else {
            SipHelper.getInstance().initialize("", "", getApplicationContext(), info, this);
            loginHelper.clearListener();
        }
        if (AppPreferences.isPad()){
            AppUtils.setUserId(AppPreferences.getLoginInfo(MainActivity.this).get("ACCOUNT"));
            // checkPermissions reads the logged-in flag before the line below sets it, so on
            // the first success it sees the earlier value.
            checkPermissions();
        }
        AppUtils.setLoggedIn(true);
    }

    /**
     * If neither READ_CONTACTS nor CALL_PHONE will show a rationale, asking again cannot help, so
     * it shows an error that finishes the activity. Otherwise it requests the permissions, and
     * onRequestPermissionsResult handles the answer.
     */
    private void checkPermissions() {
        PermissionHelper permissionHelper = new PermissionHelper(this);
        if (permissionHelper.isAnyPermissionMissing(PermissionsActivity.PHONE_CONTACT_PERMISSIONS)) {
            // if a required permission is missing
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                showErrorDialog(getString(R.string.lack_permission));
                if (AppUtils.isLoggedIn()) {
                    CoreService.getInstance().signOut();
                }
            }
            else {
                ActivityCompat.requestPermissions(this, PermissionsActivity.PHONE_CONTACT_PERMISSIONS, 0);
            }
            permissionsGranted = false;
        }
        else {
            // required permissions are allowed
            permissionsGranted = true;
        }
    }

    private void showUpgradeDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
        View dialogView = View.inflate(this, R.layout.upgrade_layout, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        TextView upgradeText = (TextView) dialogView.findViewById(R.id.upgrade_text);
        upgradeText.setText(getString(R.string.upgrade_format, InfoCache.getInstance().getVersionName()));
        TextView updateBtn = (TextView) dialogView.findViewById(R.id.update_btn);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                AppUtils.openDownloadPage(MainActivity.this);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        Window window=dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Makes the dialog window 80% opaque.
        lp.alpha=0.8f;
        window.setAttributes(lp);
        dialog.show();
    }


    @Override
    public void onLoginFailed(String error) {
        Log.d("MainActivity","get request fail");
        // The listener is cleared before a retry because the retry builds a new LoginHelper.
        loginHelper.clearListener();
        failCount++;
        if (failCount > 3) {
            showErrorDialog(getResources().getString(R.string.fail_connected));
        }
        else {
            App.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        tryAutoLogin();
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void onConnecting() {
        Log.d("MainActivity","coreStatusConnecting");
    }

    @Override
    public void onConnected(String dest) {
        Log.d("MainActivity","coreStatusConnected");
        SettingsFlags.getInstance().setSignedIn(true);
        SettingsFlags.getInstance().setReconnectEnabled(true);
        // After the first connect, later status changes no longer reach this activity.
        SipHelper.getInstance().removeStatusListener(this);
        if (!AppPreferences.isPad() || permissionsGranted) {
            openResultActivity();
        }
    }

    @Override
    public void onDisconnected() {
        Log.d("MainActivity","coreStatusDisConnected");
    }

    /**
     * On a pad, idle is ignored until permissions are granted.
     */
    @Override
    public void onConnectFailed() {
        Log.d("MainActivity","coreStatusIdle");
        if (permissionsGranted || !AppPreferences.isPad()) {
            statusIdleCount++;
            // The first idle after the flag was set signs out once and clears the flag, so later
            // idles only retry.
            if (AppUtils.isLoggedIn()) {
                CoreService.getInstance().signOut();
                AppUtils.setLoggedIn(false);
            }
            // This limit applies only when permissionsGranted is true. Otherwise idle retries
            // every 2000 ms with no limit.
            if (statusIdleCount > 3 && permissionsGranted) {
                showErrorDialog(getString(R.string.fail_connected));
            }
            else {
                App.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            tryAutoLogin();
                        }
                    }
                }, 2000);
            }
        }
    }

    private void openResultActivity() {
        Intent intent = new Intent(MainActivity.this, ResultActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Confirming always finishes this activity.
     */
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The arrays are empty when the permission request is interrupted.
        if (grantResults.length == 0) {
            return;
        }
        // Only the first result is checked. In PHONE_CONTACT_PERMISSIONS that is READ_CONTACTS.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openResultActivity();
        }
    }

}

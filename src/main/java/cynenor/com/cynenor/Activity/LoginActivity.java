/*
 * Runs the login screen, first filling in any saved account and password. The login button or the
 * keyboard's Go action checks both fields and starts LoginHelper.loginByAccount, with this
 * activity as LoginListener. After a successful login it either shows an upgrade dialog or saves
 * the credentials and starts SIP through SipHelper, registering itself as ConnectionListener. The
 * connection callbacks then close the loading dialog, set SettingsFlags and open ResultActivity.
 * Dialog changes made after onSaveInstanceState are dropped, except a loading dismissal, which
 * pendingDismiss defers to onResume.
 */
package cynenor.com.cynenor.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.Fragment.ConfirmDialogFragment;
import cynenor.com.cynenor.Fragment.StyledDialogFragment;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.callback.ConnectionListener;
import cynenor.com.cynenor.callback.LoginListener;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.LoginHelper;
import cynenor.com.cynenor.helper.SettingsFlags;
import cynenor.com.cynenor.helper.SipHelper;

import java.util.HashMap;
import java.util.Map;

import us.talnevel.sdk.Common;
import us.talnevel.sdk.CoreService;

public class LoginActivity extends PermissionsActivity implements View.OnClickListener, ConnectionListener, LoginListener {

    private AppCompatEditText accountEdit, passwordEdit;

    private Button loginButton;
    private CheckBox rememberCheck;
    private TextView scanText;

    private LoginHelper loginRequest;

    /**
     * Set when a loading dismissal arrives while instance state is saved; onResume then performs
     * it.
     */
    private boolean pendingDismiss = false;

    /**
     * A null activity is ignored; needNewTask adds FLAG_ACTIVITY_NEW_TASK for callers outside an
     * activity task.
     */
    public static void start(Activity activity, boolean needNewTask) {
        if (activity != null) {
            Intent loginIntent = new Intent(activity, LoginActivity.class);
            if (needNewTask) loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(loginIntent);
        }
    }

    @Override
    protected String[] getRequiredPermissions() {
        return PHONE_CONTACT_PERMISSIONS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        scanText = (TextView) findViewById(R.id.scanText);
        accountEdit = (AppCompatEditText) findViewById(R.id.edit_account);
        passwordEdit = (AppCompatEditText) findViewById(R.id.edit_password);
        rememberCheck = (CheckBox) findViewById(R.id.ck_remember_password);

        loginButton = (Button)findViewById(R.id.login_button);

        if (loginButton != null) {
            loginButton.setOnClickListener(this);
        }

        if (scanText != null) {
            scanText.setOnClickListener(this);
        }

        // Unchecking clears the stored password at once; checking stores nothing until a
        // successful login.
        rememberCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!rememberCheck.isChecked()) {
                    AppPreferences.clearPassword(LoginActivity.this);
                }
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor's default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    doLogin();
                }
                return false;
            }
        });

        fillSavedLogin();
    }

    private void fillSavedLogin() {
        HashMap<String, String> sharedInfo = AppPreferences.getLoginInfo(this);
        // Needs more than one stored entry. The box is checked and the password filled only when
        // PASSWORD is not "". ACCOUNT is expected to be non-null, since its length is taken.
        if (sharedInfo != null && sharedInfo.size() > 1) {
            if (!"".equals(sharedInfo.get("PASSWORD"))) {
                rememberCheck.setChecked(true);
                passwordEdit.setText(sharedInfo.get("PASSWORD"));
            }
            accountEdit.setText(sharedInfo.get("ACCOUNT"));
            accountEdit.setSelection(sharedInfo.get("ACCOUNT").length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanText:
                openScanner();
                break;
            case R.id.login_button:
                doLogin();
                break;
        }
    }

    private void doLogin() {
        Log.d(LoginActivity.class.getSimpleName(), "press login button");
        if (inputsFilled()) {
            String account = accountEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            // A fresh helper for each attempt, kept so the callbacks can clear its listener.
            loginRequest = new LoginHelper(this);
            loginRequest.loginByAccount(account, password);
        } else {
            showMessage(getString(R.string.empty_account_password));
        }
    }

    private boolean inputsFilled() {
        // Nothing is trimmed, so a field holding only a space counts as filled.
        return accountEdit.getText().length() > 0 && passwordEdit.getText().length() > 0;
    }

    private void showMessage(String message) {
        // Unlike dismissLoading, a message that arrives while instance state is saved is dropped,
        // not deferred.
        if (!instanceStateSaved) {
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstanceWithMessage(StyledDialogFragment.DialogType.singleButton, message);
            dialog.show(getFragmentManager(), "");
        }
    }

    @Override
    public void onRequestStart() {
        // The loading dialog is shown only while the window has focus.
        if (windowFocused) {
            AppUtils.showDialog(this, StyledDialogFragment.DialogType.loading);
        }
    }

    @Override
    public void onLoginSuccess(Map<String, String> userInfo) {
        // When isUpgradeRequired() is true, only the upgrade dialog is shown, and credentials are neither
        // saved nor is SIP started.
        if (isUpgradeRequired()) {
            AppUtils.dismissDialog(this);
            showUpgradeDialog();
        } else {
            String account = accountEdit.getText().toString().trim();
            // When not remembered, the account is stored with an empty password, which
            // fillSavedLogin later treats as no saved password.
            if (rememberCheck.isChecked()) {
                AppPreferences.saveLogin(this, account, passwordEdit.getText().toString());
                AppPreferences.saveAutoLogin(getApplicationContext(), true);
            } else {
                AppPreferences.saveLogin(this, account, "");
                AppPreferences.saveAutoLogin(getApplicationContext(), false);
            }

            // This activity becomes the SIP status listener, so the loading dialog stays up until
            // onConnected, onDisconnected or onConnectFailed.
            SipHelper.getInstance().initialize("", "", getApplicationContext(), userInfo, this);
            loginRequest.clearListener();

            if (AppPreferences.isPad()) {
                AppUtils.setUserId(account);
            }
        }

        // Runs on both branches, including when an upgrade is required.
        AppUtils.setLoggedIn(true);
    }

    /**
     * Touching outside does not close the dialog; the update button closes it and opens the
     * download page. An alpha of 0.8f makes the dialog window 80% opaque.
     */
    private void showUpgradeDialog() {
        final AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        final View dialogView = View.inflate(this, R.layout.upgrade_layout, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        TextView message = (TextView) dialogView.findViewById(R.id.upgrade_text);
        message.setText(getString(R.string.upgrade_format, InfoCache.getInstance().getVersionName()));

        (dialogView.findViewById(R.id.update_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                AppUtils.openDownloadPage(LoginActivity.this);
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.8f;
        window.setAttributes(lp);
        dialog.show();
    }

    @Override
    public void onLoginFailed(String errorMessage) {
        Log.d(LoginActivity.class.getSimpleName(), "get request fail");
        dismissLoading();
        loginRequest.clearListener();
        showMessage(errorMessage);
        // The password is cleared only when the message equals the wrong-password string exactly.
        if (errorMessage.equals(getString(R.string.account_password_wrong))) {
            passwordEdit.setText("");
        }
    }

    @Override
    public void onConnecting() {
        Log.d(LoginActivity.class.getSimpleName(), "coreStatusConnecting");
    }

    @Override
    public void onConnected(String dest) {
        Log.d(LoginActivity.class.getSimpleName(), "coreStatusConnected");
        dismissLoading();
        // This activity unregisters itself after opening ResultActivity, so later status changes
        // no longer reach it; the login screen itself is not finished here.
        SettingsFlags.getInstance().setSignedIn(true);
        SettingsFlags.getInstance().setReconnectEnabled(true);
        openResult();
        SipHelper.getInstance().removeStatusListener(this);
        if (!rememberCheck.isChecked()) {
            passwordEdit.setText("");
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(LoginActivity.class.getSimpleName(), "coreStatusDisConnected");
        dismissLoading();
    }

    @Override
    public void onConnectFailed() {
        Log.d(LoginActivity.class.getSimpleName(), "coreStatusIdle");
        dismissLoading();
        showMessage(getString(R.string.login_fail));
    }

    private void dismissLoading() {
        if (!instanceStateSaved) {
            AppUtils.dismissDialog(this);
        } else {
            pendingDismiss = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingDismiss) {
            pendingDismiss = false;
            dismissLoading();
        }
    }

    @Override
    protected void onPermissionsResolved(boolean success) {
        if (CoreService.getInstance().getCoreStatus() == Common.CoreStatus.CoreStatusConnected) {
            openResult();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void openScanner() {
        Log.d(LoginActivity.class.getSimpleName(), "press scan button");
        startActivity(new Intent(this, CaptureActivity.class));
        // The login screen closes as the scanner opens.
        finish();
    }

    private void openResult() {
        startActivity(new Intent(this, ResultActivity.class));
    }

}

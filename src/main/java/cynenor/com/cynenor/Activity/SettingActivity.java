/*
 * Shows settings: app and server versions, an auto-answer switch, a policy link, an upgrade row,
 * log out and password reset. onResume recomputes the visibility of log out, reset and upgrade
 * from SettingsFlags and InfoCache each time the screen returns. Log out opens a confirmation
 * dialog, and onConfirm clears login state and closes screens through ActivityStack. Password
 * reset shows a loading dialog, disables its button and turns it back on only when the request
 * fails.
 */
package cynenor.com.cynenor.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.Fragment.StyledDialogFragment;
import cynenor.com.cynenor.Log.ProblemReportingActivity;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.helper.ActivityStack;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.SettingsFlags;
import cynenor.com.cynenor.storage.CallLogFileManager;

import us.talnevel.sdk.CoreService;
import us.talnevel.sdk.HttpRequestListener;
import us.talnevel.sdk.HttpService;

/**
 * Settings screen: both version texts, log out, password reset, upgrade link, and a hidden
 * tap gesture on the background.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, StyledDialogFragment.OnDialogButtonListener  {
    private final static String TAG = "SettingActivity";
    private TextView versionText;
    private LinearLayout logOutButton;
    private RelativeLayout upgradeLayout;
    private TextView resetPasswordButton;
    /**
     * Number of taps that followed the previous one within 500 ms.
     */
    private int tapCount;
    /**
     * Time of the last background tap in milliseconds; 0 makes the next tap count as slow.
     */
    private long lastTapTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ActivityStack.getInstance().push(this);
        versionText = (TextView) findViewById(R.id.version);
        logOutButton = (LinearLayout) findViewById(R.id.log_out);
        resetPasswordButton = (TextView) findViewById(R.id.reset_password);

        // Taps on the background container feed the tap counter in countBackgroundTap.
        RelativeLayout root = (RelativeLayout) findViewById(R.id.setting_container);
        if (root != null) {
            root.setOnClickListener(this);
        }

        upgradeLayout = (RelativeLayout) findViewById(R.id.upgradeLayout);
        if (upgradeLayout != null) {
            upgradeLayout.setOnClickListener(this);
        }

        // Text is the app name plus the version from AppUtils; on NameNotFoundException it stays
        // as laid out.
        TextView version = (TextView)findViewById(R.id.versionName);
        if(version!=null){
            try {
                version.setText(getResources().getString(R.string.app_name)+" "+AppUtils.getVersionName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        TextView copyright = (TextView)findViewById(R.id.copyright_text);
        if(copyright!=null){
            copyright.setText(R.string.copyright);
        }

        TextView policy = (TextView)findViewById(R.id.text_policy);
        // LinkMovementMethod makes links in the policy text respond to taps.
        policy.setMovementMethod(LinkMovementMethod.getInstance());

        logOutButton.setOnClickListener(this);
        LinearLayout back = (LinearLayout) findViewById(R.id.back);
        if (back != null) {
            back.setOnClickListener(this);
        }
        if (resetPasswordButton != null) {
            resetPasswordButton.setOnClickListener(this);
        }
        // setChecked runs before the listener is attached, so loading the stored value does not
        // save it back.
        CompoundButton autoAnswer = (CompoundButton) findViewById(R.id.auto_answer);
        autoAnswer.setChecked(AppPreferences.isAutoAnswer(this));
        autoAnswer.setOnCheckedChangeListener(checkedChangeListener);

    }

    /**
     * Saves each change right away; there is no separate save step.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppPreferences.saveAutoAnswer(SettingActivity.this, isChecked);
        }
    };

    // eight quick taps open the problem reporting screen
    private void countBackgroundTap() {
        // The first tap only records the time. Each tap within 500 ms of the previous adds one, so
        // with all taps quick the count reaches 8 on the ninth tap. A slower tap restarts the
        // count at 0.
        if (System.currentTimeMillis() - lastTapTime < 500) {
            tapCount ++;
        } else {
            tapCount = 0;
        }
        lastTapTime = System.currentTimeMillis();
        if (tapCount >= 8) {
            tapCount = 0;
            // Clearing the time makes the tap after the launch start a new count.
            lastTapTime = 0;
            startActivity(new Intent(this, ProblemReportingActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");
        // Log out and password reset appear only while the signed-in flag is set. It is set by auto
        // login in ResultActivity and cleared on sign out.
        logOutButton.setVisibility(SettingsFlags.getInstance().isSignedIn() ? View.VISIBLE : View.GONE);
        resetPasswordButton.setVisibility(SettingsFlags.getInstance().isSignedIn() ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the upgrade row's space in the layout when no download link is cached.
        upgradeLayout.setVisibility(TextUtils.isEmpty(InfoCache.getInstance().getDownloadLink()) ? View.INVISIBLE : View.VISIBLE);
        // Shows the version held in InfoCache, separate from the installed app version set in
        // onCreate.
        versionText.setText(InfoCache.getInstance().getVersionName());
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        ActivityStack.getInstance().finishActivity(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_container:
                countBackgroundTap();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.upgradeLayout:
                AppUtils.openDownloadPage(this);
                break;
            case R.id.log_out:
                Log.d(TAG, "press log out button");
                // The logged-in flag, call-log entries and auto login are cleared once the user confirms.
                AppUtils.showDialog(this, StyledDialogFragment.DialogType.dialog);
                break;
            case R.id.reset_password:
                AppUtils.showDialog(this, StyledDialogFragment.DialogType.loading);
                // The button stays disabled until resetPassword's callback reports a failure.
                resetPasswordButton.setClickable(false);
                resetPassword();
                break;
            default:
                break;
        }
    }

    /**
     * Success needs result code 0 and non-null data; the button then stays unclickable and changes
     * colour. On any other result it shows the failure toast and can be pressed again. Both paths
     * dismiss the loading dialog first.
     */
    private void resetPassword() {
        String url = AppUtils.buildActionUrl("resetpwd");
        HttpService.getInstance().makeRequest(url, new HttpRequestListener() {

            @Override
            public void onRequestDone(int httpStatus, int resultCode, String data) {
                if (resultCode == 0 && data != null) {
                    AppUtils.dismissDialog(SettingActivity.this);
                    AppUtils.logAndToastWithDuration(App.getContext(), TAG,
                            Log.DEBUG,getResources().getString(R.string.reset_password_success), Toast.LENGTH_LONG);
                    resetPasswordButton.setTextColor(getResources().getColor(R.color.EC06));
                } else {
                    AppUtils.dismissDialog(SettingActivity.this);
                    AppUtils.logAndToastWithDuration(App.getContext(), TAG,
                            Log.DEBUG,getResources().getString(R.string.reset_password_failed), Toast.LENGTH_LONG);
                    resetPasswordButton.setClickable(true);
                }
            }
        });
    }

    @Override
    public void onConfirm() {
        AppUtils.dismissDialog(SettingActivity.this);
        AppUtils.setLoggedIn(false);
        CallLogFileManager.getInstance().clearEntries();
        AppPreferences.saveAutoLogin(getApplicationContext(), false);
        if (SettingsFlags.getInstance().isSignedIn()) {
            Log.d(TAG, "sign out");
            CoreService.getInstance().signOut();
            SettingsFlags.getInstance().setSignedIn(false);
            SettingsFlags.getInstance().setReconnectEnabled(false);
            ActivityStack.getInstance().finishActivities(2);
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            ActivityStack.getInstance().finishActivities(1);
        }
    }

    @Override
    public void onCancel() {

    }
}

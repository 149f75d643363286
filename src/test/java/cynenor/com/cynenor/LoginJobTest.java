/*
 * Drives LoginActivity through sign-in, its refusals and the forced upgrade, each test starting
 * from JobTests.freshProcess. The login helper grants the phone and contacts permissions, types
 * the credentials with remember-password checked, taps login and lets Engine run until the answer
 * is in. Results are read from four places: the saved preferences, the parameters Engine received,
 * the title of the last message dialog, and the next started activity. The order matters in the
 * first test: ResultActivity starts only after Engine.acceptSignIn and a further idle, never on
 * the first answer.
 */
package cynenor.com.cynenor;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import cynenor.com.cynenor.Activity.LoginActivity;
import cynenor.com.cynenor.Activity.PermissionsActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Log in with account and password on LoginActivity, its error paths, and the forced upgrade. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * Singletons and static flags outlive Robolectric's per-test reset, so they are cleared before
     * each test; otherwise a screen or session from an earlier test could change what this one
     * sees.
     */
    @Before
    public void forgetScreensOfEarlierTests() {
        JobTests.freshProcess();
    }

    private LoginActivity login(String account, String password) {
        // Granted before setup, so the activity finds them granted and does not start the
        // permission request that PermissionsJobTest answers by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsActivity.PHONE_CONTACT_PERMISSIONS);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_account)).setText(account);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.ck_remember_password)).setChecked(true);
        // The click only sends the request; Engine.idle runs the pending work so the answer,
        // dialog and saved values are in place when this returns.
        activity.findViewById(R.id.login_button).performClick();
        Engine.idle();
        return activity;
    }

    /** The title of the message dialog that the activity shows last, or null. */
    private static CharSequence message(LoginActivity activity) {
        // The tag is the one the activity gives its message dialogs; null means no dialog was
        // shown, which the callers compare against.
        DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
        return shown == null ? null : shadowOf((AlertDialog) shown.getDialog()).getTitle();
    }

    @Test
    public void goodCredentialsAreSavedSignInIsRefusedThenResultOpensWithItsTabs() {
        LoginActivity activity = login("2000001", "alice01");
        // Because the remember box was checked, the account, the password and the auto-login flag
        // are all saved.
        assertEquals("2000001", AppPreferences.getLoginInfo(activity).get("ACCOUNT"));
        assertEquals("alice01", AppPreferences.getLoginInfo(activity).get("PASSWORD"));
        assertEquals("true", AppPreferences.getAutoLogin(activity));
        // Engine keeps the parameters of the sign-in it was asked for; keyacc is the account
        // joined to the service host, so its presence shows the core sign-in was tried.
        assertEquals("2000001@www.service.example", Engine.param("keyacc"));
        // Until acceptSignIn is called, Engine refuses the sign-in, so login_fail shows and
        // nothing is started.
        assertEquals(activity.getString(R.string.login_fail), message(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once Engine accepts and runs, LoginActivity starts ResultActivity itself.
        Engine.acceptSignIn();
        Engine.idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        // Built from the started intent, so ResultActivity gets the extras LoginActivity put in
        // it.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        Engine.idle();
        TabLayout tabs = result.findViewById(R.id.tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals(result.getString(R.string.call_log), tabs.getTabAt(1).getText());
        assertEquals(result.getString(R.string.contact), ((TextView) result.findViewById(R.id.title)).getText());
    }

    @Test
    public void theSignInTakesTheEncryptFlagOfTheAnswerWhetherOrNotItHasAServerPort() {
        // The encrypt value of the answer is copied into the sign-in params: "true" in gives
        // "true" out, while an answer with only serverport adds no encrypt key at all.
        assertEquals("true", AppUtils.toRegisterParams(AppUtils.parseRequestInfo("{\"error\":0,\"encrypt\":\"true\"}"))
                .get("JSDKCoreServiceSignInParamEncrypt"));
        assertFalse(AppUtils.toRegisterParams(AppUtils.parseRequestInfo("{\"error\":0,\"serverport\":\"8443\"}"))
                .containsKey("JSDKCoreServiceSignInParamEncrypt"));
    }

    @Test
    public void emptyPasswordAsksForBothWithoutARequest() {
        // With the password empty, the check fails before any request is sent, so no login answer
        // is saved.
        LoginActivity activity = login("2000001", "");
        assertEquals(activity.getString(R.string.empty_account_password), message(activity));
        assertEquals("", AppPreferences.getLoginResult());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndClearsThePassword() {
        // A refused password clears the password field and never reaches the core sign-in, so
        // keyacc stays unset.
        LoginActivity activity = login("2000001", "alice02");
        assertEquals(activity.getString(R.string.account_password_wrong), message(activity));
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_password)).getText().toString());
        assertNull(Engine.param("keyacc"));
    }

    @Test
    public void unreachableServiceShowsConnectFail() {
        // withServiceDown stops the listening server for the whole lambda; the typed password is
        // kept here, unlike after a wrong password.
        JobTests.withServiceDown(() -> {
            LoginActivity activity = login("2000001", "alice01");
            assertEquals(activity.getString(R.string.connect_fail), message(activity));
            assertEquals("alice01", ((EditText) activity.findViewById(R.id.edit_password)).getText().toString());
        });
    }

    @Test
    public void forcedUpgradeShowsTheVersionAndItsButtonOpensTheLink() {
        // The answer for this account carries a forced upgrade: the dialog shows version 2.1.0,
        // and the core sign-in is never tried.
        LoginActivity activity = login("2000004", "dave04");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.upgrade_format, "2.1.0"),
                ((TextView) dialog.findViewById(R.id.upgrade_text)).getText().toString());
        assertNull(Engine.param("keyacc"));

        // The update button starts an implicit ACTION_VIEW for the download link taken from the
        // answer.
        dialog.findViewById(R.id.update_btn).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.service.example:8443/downloadservice?filename=cynenor.apk", browser.getDataString());
    }
}

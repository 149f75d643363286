package cynenor.com.cynenor;

import android.Manifest;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import cynenor.com.cynenor.Activity.CaptureActivity;
import cynenor.com.cynenor.Activity.InCallActivity;
import cynenor.com.cynenor.Activity.LoginActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.helper.ActivityStack;
import cynenor.com.cynenor.helper.DataBaseManager;
import cynenor.com.cynenor.helper.ImDatabaseHelper;
import cynenor.com.cynenor.helper.ImHistoryManager;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.SettingsFlags;
import cynenor.com.cynenor.helper.SipHelper;
import cynenor.com.cynenor.storage.CallLogFileManager;
import standin.Engine;
import standin.Service;
import us.talnevel.sdk.ClientCall;
import us.talnevel.sdk.CoreService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: a fresh process, logging and signing in as the app does, calls, the service down. */
final class JobTests {
    private JobTests() {
    }

    /**
     * Robolectric resets Android between tests, not the app's process-wide singletons and flags:
     * this forgets them as a new process would, so screens of earlier tests stop following the
     * core status and call log, and no cache, session, call or keep-alive start of theirs is left.
     */
    static void freshProcess() {
        ReflectionHelpers.<List<?>>getField(SipHelper.getInstance(), "statusListeners").clear();
        ReflectionHelpers.setField(SipHelper.getInstance(), "keepAliveStarted", false);
        CallLogFileManager.getInstance().clearEntries();
        ReflectionHelpers.<List<?>>getField(CallLogFileManager.getInstance(), "listeners").clear();
        for (Class<?> c : new Class<?>[] {InfoCache.class, ImHistoryManager.class, DataBaseManager.class,
                ImDatabaseHelper.class, ActivityStack.class, SettingsFlags.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(CaptureActivity.class, "signOutPending", false);
        AppUtils.setLoggedIn(false);
        AppUtils.setInConference(false);
        AppUtils.setClientCall(null);
        // FileProvider keeps the storage roots of an earlier test, which this one doesn't have.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The permissions that calls use, granted. */
    static void grantCallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
    }

    /** Types the account and password on a new LoginActivity and taps login, until the answer is in. */
    static LoginActivity logIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edit_account)).setText(account);
        ((TextView) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Engine.idle();
        return login;
    }

    /** Logs in on LoginActivity, passes the licence check and opens ResultActivity as the app does. */
    static ActivityController<ResultActivity> signIn(String account, String password) {
        LoginActivity login = logIn(account, password);
        Engine.acceptSignIn();
        Engine.idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ResultActivity> main = Robolectric.buildActivity(ResultActivity.class, next).setup();
        Engine.idle();
        return main;
    }

    /** Opens the InCallActivity that the app started last. */
    static InCallActivity inCall() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), intent.getComponent().getClassName());
        InCallActivity call = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
        Engine.idle();
        return call;
    }

    /** Taps the contact in this row of the contact tab, and opens the InCallActivity that starts. */
    static InCallActivity callContact(ResultActivity result, int row) {
        shadowOf((ListView) result.findViewById(R.id.contact_list)).performItemClick(row);
        return inCall();
    }

    /**
     * The far end rings in. SipHelper registers for incoming calls once per process, when its class
     * loads (maybe in a test before this one, whose engine is gone): registered again here.
     */
    static ClientCall ringIn(String user) {
        CoreService.getInstance().getPhoneService().setIncomingCallListener(SipHelper.getInstance());
        ClientCall call = Engine.ringIn(user);
        Engine.idle();
        return call;
    }

    /**
     * Runs the action with the service down: nothing listens at its address until the action is
     * done, and the next request then starts it anew.
     */
    static void withServiceDown(Runnable action) {
        Service.start();
        ((HttpServer) System.getProperties().remove("standin.service.server")).stop(0);
        try {
            action.run();
        } finally {
            System.getProperties().remove("standin.service.handler");
        }
    }
}

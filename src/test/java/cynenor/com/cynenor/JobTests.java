package cynenor.com.cynenor;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import cynenor.com.cynenor.Activity.CaptureActivity;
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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: a fresh process, and signing in as the app does. */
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
        AppUtils.setForceUpgrade(false);
        AppUtils.setLoggedIn(false);
        AppUtils.setClientCall(null);
        // FileProvider keeps the storage roots of an earlier test, which this one doesn't have.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Logs in on LoginActivity, passes the licence check and opens ResultActivity as the app does. */
    static ActivityController<ResultActivity> signIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edit_account)).setText(account);
        ((TextView) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Engine.idle();
        Engine.acceptSignIn();
        Engine.idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ResultActivity> main = Robolectric.buildActivity(ResultActivity.class, next).setup();
        Engine.idle();
        return main;
    }
}

/*
 * Covers the start with a saved account and auto-login set to true. launch() writes both
 * preferences and builds MainActivity from the launcher intent, and each test then steps the
 * looper through Engine. One test has the engine's licence check refuse the sign-in and lets the
 * retry pass once acceptSignIn is called. Another presses back before the delayed sign-in, and the
 * last lets a changed password fail until the failure dialog closes the screen.
 */
package cynenor.com.cynenor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cynenor.com.cynenor.Activity.MainActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import standin.Engine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start with a saved account and auto-login "true" (StartApp has the other two starts). */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void forgetScreensOfEarlierTests() {
        // Runs before every test so that screens and state from an earlier test don't leak in.
        JobTests.freshProcess();
    }

    private static MainActivity launch(String account, String password) {
        AppPreferences.saveLogin(RuntimeEnvironment.getApplication(), account, password);
        AppPreferences.saveAutoLogin(RuntimeEnvironment.getApplication(), true);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void autoLoginSignsInWithTheAnswerRetriesWhileRefusedThenOpensResult() {
        MainActivity main = launch("2000001", "alice01");
        // keyacc is only set when Engine.signIn copies the pending params, so this waits for the
        // engine sign-in itself.
        Engine.idleUntil(() -> Engine.param("keyacc") != null);
        assertEquals("2000001@www.service.example", Engine.param("keyacc"));
        Engine.idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Refused: it signs out and tries again 2 s later; only a new sign-in can pass now.
        Engine.acceptSignIn();
        // idleUntil moves 100 ms a step, so the retry two seconds later falls within the wait.
        Engine.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ResultActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // MainActivity finishes once it has handed over to ResultActivity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWithinTheFirstTwoSecondsStartsNothingMore() {
        MainActivity main = launch("2000001", "alice01");
        main.onBackPressed();
        // Three seconds take the clock past the two-second delay, so a sign-in would have started
        // by now if back had not stopped it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Engine.idle();
        // keyacc is still null, so Engine.signIn was never reached.
        assertNull(Engine.param("keyacc"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void autoLoginThatTheServiceRefusesFourTimesEndsInTheFailureDialog() {
        // Under Robolectric this clock is the looper's and only moves as idle steps advance it.
        long start = SystemClock.uptimeMillis();
        MainActivity main = launch("2000001", "changed");
        Engine.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // the first try 2 s after the start, then three more 2 s apart
        assertTrue(SystemClock.uptimeMillis() - start >= 8000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.fail_connected), shadowOf(dialog).getMessage());
        // The engine never saw a sign-in, so the refusals came before the engine step.
        assertNull(Engine.param("keyacc"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The dialog's only shown button closes the start screen.
        assertTrue(main.isFinishing());
    }
}

/*
 * Checks how ResultActivity reacts to the core status and to a missing session. Before each test
 * the process state is reset and the session key is cleared. The first test saves a login answer
 * through JobTests.logIn, clears the session again and opens ResultActivity. It then records a
 * snapshot of the screen from a status listener at each connection event. The second test shows
 * that with neither a session nor a saved answer the activity finishes at once.
 */
package cynenor.com.cynenor;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cynenor.com.cynenor.Activity.LoginActivity;
import cynenor.com.cynenor.Activity.PermissionsActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.callback.ConnectionListener;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.SipHelper;
import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ResultActivity's title, progress bar and red bar follow the core status; its auto-login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    @Before
    public void noSession() {
        JobTests.freshProcess();
        // Blanking the session key makes ResultActivity find no session and fall back to the saved
        // answer.
        InfoCache.getInstance().setSessionKey("");
    }

    /** The title, then "+progress" and "+red" for the progress bar and the disconnected bar shown. */
    private static String screen(ResultActivity result) {
        // Turns the screen into one string so that a list of them can be compared in a single
        // assertion; a title alone means that neither bar is shown.
        return ((TextView) result.findViewById(R.id.title)).getText()
                + (result.findViewById(R.id.connection_loading).getVisibility() == View.VISIBLE ? " +progress" : "")
                + (result.findViewById(R.id.disconnected_text).getVisibility() == View.VISIBLE ? " +red" : "");
    }

    @Test
    public void withoutSessionItSignsInFromTheSavedAnswerAndFollowsTheStatus() {
        // An earlier login saved its answer; the app has since lost its session.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsActivity.PHONE_CONTACT_PERMISSIONS);
        LoginActivity login = JobTests.logIn("2000002", "bob02");
        // LoginActivity stops listening, and the session key its login set is cleared again, so
        // only ResultActivity reacts and it must sign in from the saved answer.
        SipHelper.getInstance().removeStatusListener(login);
        InfoCache.getInstance().setSessionKey("");

        final ResultActivity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
        final List<String> seen = new ArrayList<>();
        // Registered after ResultActivity's setup, each callback records the screen as it stands
        // when that status is reported.
        SipHelper.getInstance().addStatusListener(new ConnectionListener() {
            public void onConnecting() { seen.add(screen(result)); }
            public void onConnected(String dest) { seen.add(screen(result)); }
            public void onDisconnected() { seen.add(screen(result)); }
            public void onConnectFailed() { seen.add(screen(result)); }
        });
        Engine.idle();
        Engine.acceptSignIn();
        Engine.idle();
        assertEquals("2000002@www.service.example", Engine.param("keyacc"));
        String contacts = result.getString(R.string.contact);
        // Three snapshots are expected: connecting shows the progress bar; Engine's first refusal
        // gives the contact title marked disconnected with the red bar; after acceptSignIn, the
        // plain contact title.
        assertEquals(List.of(result.getString(R.string.connecting) + " +progress",
                contacts + "(" + result.getString(R.string.disconnected) + ") +red", contacts), seen);
    }

    @Test
    public void withoutSessionOrSavedAnswerItCloses() {
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
        assertTrue(result.isFinishing());
    }
}

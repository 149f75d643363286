package cynenor.com.cynenor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cynenor.com.cynenor.Activity.LoginActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.Activity.SettingActivity;
import cynenor.com.cynenor.Log.ProblemReportingActivity;
import cynenor.com.cynenor.helper.SettingsFlags;
import standin.Engine;
import us.talnevel.sdk.Common.CoreStatus;
import us.talnevel.sdk.CoreService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18, J20, J23, J24: the settings screen, log out, password reset and problem report. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * The Robolectric application, used for strings, colours, preferences and the popup window
     * lookup.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by signedInSettings; tests that build the settings with a null intent leave it
     * null.
     */
    private ActivityController<ResultActivity> main;

    @Before
    public void setUp() {
        JobTests.freshProcess();
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Winds the main screen down in lifecycle order; the null check covers tests that
            // never signed in.
            main.pause().stop().destroy();
        }
    }

    /** Signs in and opens the settings from the main screen's plus menu, as the app stacks them. */
    private SettingActivity signedInSettings(String account, String password) {
        main = JobTests.signIn(account, password);
        // The settings item is not in the activity's views but in the popup the plus button opens,
        // so it is looked up through the latest popup window.
        main.get().findViewById(R.id.plus_result_activity).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.plus_setting_result_activity).performClick();
        // Robolectric only records the started intent, so it is replayed into a new
        // SettingActivity, which then sees the extras the main screen sent.
        return settings(shadowOf(main.get()).getNextStartedActivity());
    }

    private static SettingActivity settings(Intent intent) {
        // setup() runs create, start and resume before the screen is handed back.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the id names a view that isn't a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheVersionsAndThePolicyLinkAndBackCloses() {
        SettingActivity screen = signedInSettings("2000001", "alice01");
        assertEquals(app.getString(R.string.app_name) + " 1.0", text(screen, R.id.versionName));
        assertEquals("2.1.0", text(screen, R.id.version));
        // No download link: the upgrade row keeps its space but doesn't show.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.upgradeLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.log_out).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reset_password).getVisibility());
        // The range 0 to 100 only needs to overlap the link span; links[0] fails with an index
        // error if the policy text holds no URLSpan.
        URLSpan[] links = ((Spanned) ((TextView) screen.findViewById(R.id.text_policy)).getText())
                .getSpans(0, 100, URLSpan.class);
        assertEquals("https://www.service.example/privacy", links[0].getURL());

        screen.findViewById(R.id.back).performClick();
        // Back only finishes this screen; nothing else is started.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aKnownDownloadLinkShowsTheUpgradeRowThatOpensIt() {
        // The forced upgrade stops the sign-in, which leaves the download link and no log out.
        JobTests.logIn("2000004", "dave04");
        SettingActivity screen = settings(null);
        // GONE, unlike the upgrade row's INVISIBLE in the first test, gives up the row's space
        // too.
        assertEquals(View.GONE, screen.findViewById(R.id.log_out).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.reset_password).getVisibility());

        screen.findViewById(R.id.upgradeLayout).performClick();
        // The upgrade row starts a plain ACTION_VIEW on the download link, with no chooser around
        // it.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.service.example:8443/downloadservice?filename=cynenor.apk", browser.getDataString());
    }

    @Test
    public void logOutSignsOutClosesTheStackedScreensAndOpensLogin() {
        SettingActivity screen = signedInSettings("2000001", "alice01");
        screen.findViewById(R.id.log_out).performClick();
        Engine.idle();
        assertEquals("false", AppPreferences.getAutoLogin(app));
        // The confirmation is a fragment tagged "dialog" in the framework fragment manager; its
        // right button confirms, and the left one cancels, as the next test shows.
        View dialog = screen.getFragmentManager().findFragmentByTag("dialog").getView();
        dialog.findViewById(R.id.right).performClick();
        // Lets the engine deliver the Disconnected status that the sign-out queues.
        Engine.idle();

        assertEquals(CoreStatus.CoreStatusDisconnected, CoreService.getInstance().getCoreStatus());
        assertFalse(SettingsFlags.getInstance().isSignedIn());
        assertTrue(screen.isFinishing());
        // The ResultActivity underneath finishes too, so no signed-in screen is left on the stack.
        assertTrue(main.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A settings screen opened afterwards still hides log out, so the signed-out state
        // outlasts the closed screens.
        assertEquals(View.GONE, settings(null).findViewById(R.id.log_out).getVisibility());
    }

    @Test
    public void logOutCancelledKeepsAutoLoginAndTheLoggedInFlag() {
        SettingActivity screen = signedInSettings("2000001", "alice01");
        // Set after sign-in so that the cancel can be shown to leave a true value untouched.
        AppPreferences.saveAutoLogin(app, true);
        screen.findViewById(R.id.log_out).performClick();
        Engine.idle();
        View dialog = screen.getFragmentManager().findFragmentByTag("dialog").getView();
        dialog.findViewById(R.id.left).performClick();
        Engine.idle();
        assertEquals("true", AppPreferences.getAutoLogin(app));
        assertTrue(AppUtils.isLoggedIn());
        assertTrue(SettingsFlags.getInstance().isSignedIn());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void resetPasswordGreysTheButtonOnSuccessAndReenablesItOnFailure() {
        SettingActivity screen = signedInSettings("2000001", "alice01");
        TextView reset = screen.findViewById(R.id.reset_password);
        reset.performClick();
        // The button is disabled inside the click itself, before any answer comes back.
        assertFalse(reset.isClickable());
        Engine.idle();
        assertEquals(app.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isClickable());
        // On success the button stays disabled and takes the greyed colour EC06.
        assertEquals(app.getColor(R.color.EC06), reset.getCurrentTextColor());

        JobTests.withServiceDown(() -> {
            // performClick calls the listener even on a view that isn't clickable, so this second
            // request is sent although a real tap would not reach it.
            reset.performClick();
            Engine.idle();
        });
        assertEquals(app.getString(R.string.reset_password_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(reset.isClickable());
    }

    @Test
    public void nineQuickTapsOpenTheProblemReportThatMailsTheZippedLogs() throws Exception {
        SettingActivity screen = settings(null);
        View background = screen.findViewById(R.id.setting_container);
        // A pause of 500 ms (the app reads the wall clock) breaks the run of quick taps.
        for (int i = 0; i < 17; i++) {
            if (i == 8) {
                Thread.sleep(500);
            }
            background.performClick();
            // peek leaves the intent queued, so every tap checks that nothing was started before
            // the seventeenth.
            assertEquals(i == 16, shadowOf(screen).peekNextStartedActivity() != null);
        }
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProblemReportingActivity.class.getName(), report.getComponent().getClassName());

        // Mounted storage lets the report find the crash folder written next.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File crashes = new File(Environment.getExternalStorageDirectory(), "cynenorException");
        crashes.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(crashes, "crash-1.txt"))) {
            out.write("NullPointerException".getBytes());
        }
        ProblemReportingActivity reporting = Robolectric.buildActivity(ProblemReportingActivity.class, report).setup().get();
        reporting.findViewById(R.id.button_emailreport).performClick();
        // Waits until the report has been put together and the mail intent started, which takes
        // more than one looper pass.
        Engine.idleUntil(() -> shadowOf(reporting).peekNextStartedActivity() != null);

        // What was started is a chooser; the ACTION_SEND mail rides inside it as EXTRA_INTENT.
        Intent mail = shadowOf(reporting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("logs@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        List<String> entries = new ArrayList<>();
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is shared as a content Uri, so it is read back through the content resolver and
        // not as a file path.
        assertEquals("content", zip.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(zip);
             ZipInputStream entriesIn = new ZipInputStream(in)) {
            for (ZipEntry e; (e = entriesIn.getNextEntry()) != null; ) {
                entries.add(e.getName());
            }
        }
        // The app log and device info come first, then each crash file from the folder.
        assertEquals(List.of("cynenor.txt", "deviceinfo.txt", "crash-1.txt"), entries);
    }
}

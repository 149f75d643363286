/*
 * Tests the permission request LoginActivity makes at setup and what follows each answer, playing
 * the system prompt by hand. The shared screen field holds the activity under test, and answer()
 * delivers a result for its pending request. The steps run in a set order: read the prompt intent,
 * grant the permissions if the answer is a grant, pause the screen, deliver the result, then
 * resume it. With READ_CONTACTS set to need a rationale, a refusal brings up the rationale dialog,
 * whose buttons either ask again or close the screen. The last test signs in first and resets the
 * process both before and after.
 */
package cynenor.com.cynenor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import cynenor.com.cynenor.Activity.LoginActivity;
import cynenor.com.cynenor.Activity.PermissionsActivity;
import cynenor.com.cynenor.Activity.ResultActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity asks for the contacts and phone permissions; the rationale dialog after a refusal. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsJobTest {
    private static final String[] ASKED = PermissionsActivity.PHONE_CONTACT_PERMISSIONS;

    private ActivityController<LoginActivity> screen;

    /** The system prompt (paused behind it) answers the screen's request with result, and goes. */
    private void answer(int result) {
        // Setup started the request as an activity for result; its intent is needed to address the
        // result back to it.
        Intent prompt = shadowOf(screen.get()).getNextStartedActivity();
        // The result extras alone don't change the permission state, so a grant is also recorded
        // in the shadow application, where later checks look.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        }
        // The prompt covers the screen, so the activity is paused before the result arrives and
        // resumed after it, as on a device; the result is handled around the resume.
        screen.pause();
        // These extra keys carry the requested names and their results, the way the platform
        // returns them from the permission prompt.
        shadowOf(screen.get()).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ASKED)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result}));
        screen.resume();
    }

    /** The first start asks; the user refuses and may be asked again about the contacts only. */
    private Dialog rationaleAfterRefusal() {
        screen = Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(Arrays.asList(ASKED),
                Arrays.asList(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions));
        // Only READ_CONTACTS asks for a rationale, so the dialog gives the contact reason alone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        answer(PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.get().getString(R.string.permission_contact),
                ((TextView) dialog.findViewById(R.id.text_msg)).getText().toString());
        // A ViewStub stays in the hierarchy until it is inflated, so finding it shows the second
        // reason was never filled in.
        assertNotNull(dialog.findViewById(R.id.view_stub_2)); // no second reason: phone isn't listed
        return dialog;
    }

    @Test
    public void grantingAfterTheRationaleResumesTheScreen() {
        Dialog dialog = rationaleAfterRefusal();
        // The request button dismisses the dialog and asks again; a grant then starts nothing
        // more, and the screen stays open.
        dialog.findViewById(R.id.text_request).performClick();
        assertFalse(dialog.isShowing());

        answer(PackageManager.PERMISSION_GRANTED);
        // Still one dialog in total, so the grant brought up no second rationale.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(screen.get()).getNextStartedActivity()); // nothing more is asked
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void exitAtTheRationaleClosesTheScreen() {
        // The exit button on the rationale finishes LoginActivity.
        rationaleAfterRefusal().findViewById(R.id.text_exit).performClick();
        assertTrue(screen.get().isFinishing());
    }

    /** Confirming to grant by hand opens this app's own page of the system settings. */
    @Test
    public void grantingByHandOpensTheAppsDetailsPage() {
        screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // The initial permission prompt is taken off the queue, so the next started activity read
        // is the one onConfirm opens.
        shadowOf(screen.get()).getNextStartedActivity();
        screen.get().onConfirm();
        Intent details = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + screen.get().getPackageName(), details.getDataString());
        // No component is set: the intent is implicit, addressed by its action and package URI,
        // for the system to resolve.
        assertNull(details.getComponent());
    }

    /** With the core connected, an interrupted request (no results) doesn't count as granted. */
    @Test
    public void anInterruptedRequestGrantsNothing() {
        JobTests.freshProcess();
        JobTests.grantCallPermissions();
        // signIn leaves the core connected, the condition this test is about, and denyPermissions
        // then revokes the asked permissions so the new screen requests them again.
        ActivityController<ResultActivity> main = JobTests.signIn("2000001", "alice01");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ASKED);
        screen = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent prompt = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause();
        // A canceled result with no data has no permission results at all, and nothing further is
        // started in response.
        shadowOf(screen.get()).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        // ResultActivity is torn down and the process is reset again, so its status listening and
        // session don't reach later tests.
        main.pause().stop().destroy();
        JobTests.freshProcess();
    }
}

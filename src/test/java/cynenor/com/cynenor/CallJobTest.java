package cynenor.com.cynenor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cynenor.com.cynenor.Activity.InCallActivity;
import cynenor.com.cynenor.Activity.LoginActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.bean.CallLogEntity;
import cynenor.com.cynenor.helper.SipHelper;
import cynenor.com.cynenor.storage.CallLogFileManager;
import standin.Engine;
import us.talnevel.sdk.ClientCall;
import us.talnevel.sdk.Common.CallDirection;
import us.talnevel.sdk.Common.CallLogStatus;
import us.talnevel.sdk.Common.CallStatus;
import us.talnevel.sdk.CoreService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts, outgoing and incoming calls, in-call controls, dial pad and call log (jobs J5-J10),
 * behind the licence check, on the engine and service stand-ins. NATIVE graphics: the call timer
 * (a Chronometer) ticks only in a window that is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallJobTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        // The process-wide call log outlives the test before this one; the app empties it as at
        // log out.
        CallLogFileManager.getInstance().clearEntries();
    }

    /** Logs in on LoginActivity, passes the licence check and opens ResultActivity as the app does. */
    private ResultActivity signIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edit_account)).setText(account);
        ((TextView) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Engine.idle();
        Engine.acceptSignIn();
        Engine.idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        Engine.idle();
        return result;
    }

    /** Opens the InCallActivity that the app started last. */
    private InCallActivity inCall() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), intent.getComponent().getClassName());
        InCallActivity call = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
        Engine.idle();
        return call;
    }

    /** The far end rings in; SipHelper hears it (it registered itself once per process, which a test before may have used). */
    private ClientCall ringIn(String user) {
        CoreService.getInstance().getPhoneService().setIncomingCallListener(SipHelper.getInstance());
        ClientCall call = Engine.ringIn(user);
        Engine.idle();
        return call;
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void wait(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private CallLogEntity lastLog() {
        return CallLogFileManager.getInstance().getEntries().getLast();
    }

    @Test
    public void contactsListTheServiceContactsAndRoomsByDisplayName() {
        ResultActivity result = signIn("2000002", "bob02");
        // The service's order (the code sorts only when the login answer's forceupgrade is set).
        assertEquals(List.of("Alice", "Carol Wang", "Dave Zhao", "Alice's room", "Board room"),
                rows(result.findViewById(R.id.contact_list), R.id.contact_user));
        assertEquals(result.getString(R.string.my_phone) + "2000002", text(result, R.id.phoneNumber));
    }

    @Test
    public void tapOnAContactCallsItUntilHangUp() {
        ResultActivity result = signIn("2000001", "alice01");
        shadowOf((ListView) result.findViewById(R.id.contact_list)).performItemClick(0);
        InCallActivity screen = inCall();
        ClientCall call = Engine.calls().get(0);
        assertEquals("2000002", call.getRemoteName());
        assertEquals("Bob Li", text(screen, R.id.callee_text));
        assertEquals(screen.getString(R.string.call_status_dialling), text(screen, R.id.status_text));

        Engine.answer(call);
        Engine.idle();
        wait(5);
        assertEquals(View.GONE, screen.findViewById(R.id.status_text).getVisibility());
        assertEquals("00:05", text(screen, R.id.chronometer));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.keypad_button_zone).getVisibility());
        assertEquals(call, AppUtils.getClientCall());

        screen.findViewById(R.id.end_call_btn).performClick();
        Engine.idle();
        assertTrue(Engine.calls().isEmpty());
        assertTrue(screen.isFinishing());
        assertEquals(CallDirection.CallDirectionOutgoing, lastLog().getCallDirection());
        assertEquals("2000002", lastLog().getTo());
        assertEquals(CallLogStatus.CallLogStatusSuccess, lastLog().getCallLogStatus());
        assertEquals("00:05", lastLog().getDuration());
    }

    @Test
    public void aBusyFarEndPlaysTheBusyToneThenTheScreenCloses() {
        ResultActivity result = signIn("2000001", "alice01");
        shadowOf((ListView) result.findViewById(R.id.contact_list)).performItemClick(1);
        InCallActivity screen = inCall();
        shadowOf(app).clearStartedServices();
        Engine.busy(Engine.calls().get(0));
        Engine.idle();
        assertEquals("cynenor.com.cynenor.service.RingbackBackgroundService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(screen.isFinishing());
        wait(3);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noCallWhileTheCoreIsNotConnected() {
        ResultActivity result = signIn("2000001", "alice01");
        CoreService.getInstance().signOut();
        Engine.idle();
        shadowOf(app).clearNextStartedActivities();
        shadowOf((ListView) result.findViewById(R.id.contact_list)).performItemClick(0);
        assertEquals(app.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Engine.calls().isEmpty());
    }

    @Test
    public void anIncomingCallIsAnsweredOnItsPopup() {
        signIn("2000001", "alice01");
        ClientCall call = ringIn("2000002");
        InCallActivity screen = inCall();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_popup).getVisibility());
        assertEquals("Bob Li", text(screen, R.id.incoming_number));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(CallDirection.CallDirectionIncoming, lastLog().getCallDirection());

        screen.findViewById(R.id.answer_btn).performClick();
        Engine.idle();
        assertEquals(CallStatus.CallStatusConnected, call.getCallStatus());
        assertEquals(View.GONE, screen.findViewById(R.id.incoming_popup).getVisibility());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        Engine.hangUp(call);
        Engine.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedIncomingCallEnds() {
        signIn("2000001", "alice01");
        ClientCall call = ringIn("2000002");
        InCallActivity screen = inCall();
        screen.findViewById(R.id.refuse_btn).performClick();
        Engine.idle();
        assertEquals(CallStatus.CallStatusEnded, call.getCallStatus());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoAnswerAnswersAfterItsDelay() {
        signIn("2000001", "alice01");
        AppPreferences.saveAutoAnswer(app, true);
        ClientCall call = ringIn("2000002");
        inCall();
        // The app's own 4 s timer runs in real time.
        Engine.idleUntil(() -> call.getCallStatus() == CallStatus.CallStatusConnected);
    }
}

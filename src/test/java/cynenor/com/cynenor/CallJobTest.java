/*
 * Tests the calling screens: contact lists, outgoing and incoming calls, in-call controls, the
 * dial pad and the call log. Each test grants call permissions, resets the process and signs in,
 * and the account picks the case. A mobile-number account gets the device address book as its
 * contacts and a dial pad that resolves mobiles to DNs. Calls are driven through the engine, which
 * answers, rings busy, hangs up, and idles until callbacks arrive. Timed behaviour, such as the
 * call timer and the busy-tone delay, is driven by advancing the main looper's clock. Results are
 * read from views, started intents, shadows of system services and the newest entry of
 * CallLogFileManager.
 */
package cynenor.com.cynenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cynenor.com.cynenor.Activity.InCallActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.Activity.SettingActivity;
import cynenor.com.cynenor.Fragment.ContactFragment;
import cynenor.com.cynenor.bean.CallLogEntity;
import cynenor.com.cynenor.bean.CheckInfo;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.helper.SipHelper;
import cynenor.com.cynenor.helper.ZoomGestureListener;
import cynenor.com.cynenor.storage.CallLogFileManager;
import cynenor.com.cynenor.storage.StoragePaths;
import standin.Engine;
import us.talnevel.sdk.ClientCall;
import us.talnevel.sdk.Common.CallDirection;
import us.talnevel.sdk.Common.CallLogStatus;
import us.talnevel.sdk.Common.CallStatus;
import us.talnevel.sdk.Common.MediaType;
import us.talnevel.sdk.CoreService;

import org.linphone.mediastream.video.capture.AndroidVideoApi9JniWrapper;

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
    /**
     * Stays null in a test that never signs in, which is why tearDown checks it.
     */
    private ActivityController<ResultActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the reset, so the reset process starts with them.
        JobTests.grantCallPermissions();
        JobTests.freshProcess();
    }

    private ResultActivity signIn(String account, String password) {
        // Stored so tearDown can close this screen, even when the test fails.
        main = JobTests.signIn(account, password);
        return main.get();
    }

    /** Closes the main screen, so it stops following the process-wide core status and call log. */
    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        // The camera field is static, so clearing it keeps a camera opened in one test from
        // reaching the next.
        AndroidVideoApi9JniWrapper.mCamera = null;
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no view to reuse, so every row is read,
            // including rows that were never laid out.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void passSeconds(int seconds) {
        // Runs every main-looper task due within the given seconds while advancing the clock,
        // which is what makes the call timer tick.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private CallLogEntity lastLog() {
        // The newest entry, since the log appends calls in the order they happen.
        return CallLogFileManager.getInstance().getEntries().getLast();
    }

    @Test
    public void contactsListTheServiceContactsAndRoomsByDisplayName() {
        ResultActivity result = signIn("2000002", "bob02");
        // The service's order (the code sorts only when the login answer's forceupgrade is set).
        assertEquals(List.of("Alice", "Carol Wang", "Dave Zhao", "Alice's room", "Board room"),
                rows(result.findViewById(R.id.contact_list), R.id.contact_user));
        // The header shows the signed-in account's own number after the my_phone label.
        assertEquals(result.getString(R.string.my_phone) + "2000002", text(result, R.id.phoneNumber));
    }

    @Test
    public void tapOnAContactCallsItUntilHangUp() {
        ResultActivity result = signIn("2000001", "alice01");
        InCallActivity screen = JobTests.callContact(result, 0);
        ClientCall call = Engine.calls().get(0);
        assertEquals("2000002", call.getRemoteName());
        // The call screen names the callee by the contact's display name, not by the number
        // dialled.
        assertEquals("Bob Li", text(screen, R.id.callee_text));
        assertEquals(screen.getString(R.string.call_status_dialling), text(screen, R.id.status_text));

        Engine.answer(call);
        Engine.idle();
        // Five seconds after the answer, the timer reads 00:05 and the status line is gone.
        passSeconds(5);
        assertEquals(View.GONE, screen.findViewById(R.id.status_text).getVisibility());
        assertEquals("00:05", text(screen, R.id.chronometer));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.keypad_button_zone).getVisibility());
        // While connected, the current call is held where other code can reach it.
        assertEquals(call, AppUtils.getClientCall());

        screen.findViewById(R.id.end_call_btn).performClick();
        Engine.idle();
        assertTrue(Engine.calls().isEmpty());
        assertTrue(screen.isFinishing());
        assertEquals(CallDirection.CallDirectionOutgoing, lastLog().getCallDirection());
        assertEquals("2000002", lastLog().getTo());
        assertEquals(CallLogStatus.CallLogStatusSuccess, lastLog().getCallLogStatus());
        // The duration written to the log equals the timer's text at hang-up.
        assertEquals("00:05", lastLog().getDuration());
    }

    @Test
    public void aCallScreenWithoutAnAddressPausesResumesAndEnds() {
        signIn("2000001", "alice01");
        // An outgoing screen with an empty address must still survive pause and resume and close
        // on end, with no call made.
        ActivityController<InCallActivity> screen = Robolectric.buildActivity(InCallActivity.class,
                new Intent(app, InCallActivity.class).putExtra("_outgoing_call", true).putExtra("_address", "")).setup();
        screen.pause().resume();
        screen.get().findViewById(R.id.end_call_btn).performClick();
        assertTrue(screen.get().isFinishing());
        assertTrue(Engine.calls().isEmpty());
        screen.pause().stop().destroy();
    }

    @Test
    public void withoutSignInOptionsACallGoesOutAsVoice() {
        ResultActivity result = signIn("2000001", "alice01");
        // The helper as a new process makes it, started with no param map.
        SipHelper helper = ReflectionHelpers.callConstructor(SipHelper.class);
        // A null param map is the case tested: with no sign-in options, the call falls back to
        // voice.
        helper.initialize("", "", app, null, result);
        Engine.idle();
        shadowOf(app).clearNextStartedActivities();
        helper.makeCall("2000002");
        // The default of true means false proves the screen was told to start without video.
        assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra("_use_video", true));
    }

    @Test
    public void aBusyFarEndPlaysTheBusyToneThenTheScreenCloses() {
        ResultActivity result = signIn("2000001", "alice01");
        InCallActivity screen = JobTests.callContact(result, 1);
        // Drops earlier starts, so the next start read is the one the busy signal causes.
        shadowOf(app).clearStartedServices();
        Engine.busy(Engine.calls().get(0));
        Engine.idle();
        assertEquals("cynenor.com.cynenor.service.RingbackBackgroundService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The screen stays open while the busy tone plays, then closes three seconds later.
        assertFalse(screen.isFinishing());
        passSeconds(3);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noCallWhileTheCoreIsNotConnected() {
        ResultActivity result = signIn("2000001", "alice01");
        CoreService.getInstance().signOut();
        Engine.idle();
        shadowOf(app).clearNextStartedActivities();
        // A tap on the first contact while signed out must show the connect-failure toast and
        // start nothing.
        shadowOf((ListView) result.findViewById(R.id.contact_list)).performItemClick(0);
        assertEquals(app.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(Engine.calls().isEmpty());
    }

    @Test
    public void anIncomingCallIsAnsweredOnItsPopup() {
        signIn("2000001", "alice01");
        ClientCall call = JobTests.ringIn("2000002");
        InCallActivity screen = JobTests.inCall();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_popup).getVisibility());
        assertEquals("Bob Li", text(screen, R.id.incoming_number));
        // One notification for the ringing call, which must be gone once the call is answered.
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
    public void anIncomingCallOnAPadLogsTheCallersMobileAndDialsNothing() {
        // A mobile-number account: the incoming call opens no further screen, and the log records
        // the caller's mobile instead of the DN.
        signIn("13900000003", "carol03");
        JobTests.ringIn("2000002");
        JobTests.inCall();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("13900000002", lastLog().getFrom());
    }

    @Test
    public void aRefusedIncomingCallEnds() {
        signIn("2000001", "alice01");
        ClientCall call = JobTests.ringIn("2000002");
        InCallActivity screen = JobTests.inCall();
        // Refusing must end the call and close the screen.
        screen.findViewById(R.id.refuse_btn).performClick();
        Engine.idle();
        assertEquals(CallStatus.CallStatusEnded, call.getCallStatus());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autoAnswerSwitchedOnInTheSettingsAnswersAfterItsDelay() {
        signIn("2000001", "alice01");
        CompoundButton autoAnswer = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.auto_answer);
        assertFalse(autoAnswer.isChecked());
        // The click saves the new value, which the settings show when they are built again.
        autoAnswer.performClick();
        // The switch shows the saved value when the settings open again.
        autoAnswer = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.auto_answer);
        assertTrue(autoAnswer.isChecked());
        ClientCall call = JobTests.ringIn("2000002");
        JobTests.inCall();
        // The app's own 4 s timer runs in real time.
        Engine.idleUntil(() -> call.getCallStatus() == CallStatus.CallStatusConnected);
    }

    @Test
    public void aCallRefusedBeforeTheAutoAnswerDelayStaysRefused() throws Exception {
        signIn("2000001", "alice01");
        // Saved directly, so the auto-answer delay starts with the incoming call.
        AppPreferences.saveAutoAnswer(app, true);
        ClientCall call = JobTests.ringIn("2000002");
        ActivityController<InCallActivity> screen = Robolectric.buildActivity(InCallActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        Engine.idle();
        screen.get().findViewById(R.id.refuse_btn).performClick();
        Engine.idle();
        screen.pause().stop().destroy();
        // 4.5 s is longer than the 4 s delay, so a pending auto-answer would have run by now; the
        // idle delivers whatever it posted, and the call must stay ended.
        Thread.sleep(4500);
        shadowOf(getMainLooper()).idle();
        assertEquals(CallStatus.CallStatusEnded, call.getCallStatus());
    }

    @Test
    public void inCallControlsReachTheVideoCall() {
        // This account's first contact is called with video, as the media type check shows.
        ResultActivity result = signIn("2000002", "bob02");
        InCallActivity screen = JobTests.callContact(result, 0);
        ClientCall call = Engine.calls().get(0);
        assertEquals(MediaType.MediaTypeVideo, call.getMediaType());
        Engine.answer(call);
        Engine.idle();

        // The mute zone mutes the call's audio, and the speaker button turns on the device
        // speakerphone.
        screen.findViewById(R.id.audio_mute_zone).performClick();
        assertTrue(call.isAudioMuted());
        screen.findViewById(R.id.speaker_btn).performClick();
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        screen.findViewById(R.id.video_mute_zone).performClick();
        Engine.idle();
        assertFalse(call.isVideoMuted());
        // The back camera, whose flash the engine's video capture offers.
        AndroidVideoApi9JniWrapper.mCamera = Camera.open(0);
        screen.findViewById(R.id.camera_btn).performClick();
        screen.findViewById(R.id.light_image).performClick();
        assertEquals("torch", AndroidVideoApi9JniWrapper.mCamera.getParameters().getFlashMode());

        screen.findViewById(R.id.keypad_button_zone).performClick();
        GridView keys = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gv_keypad);
        for (int key : new int[] {0, 9, 10, 11}) {
            // Pad positions map to keys: 0 gives 1, 9 gives *, 10 gives 0 and 11 gives #, so the
            // engine receives the DTMF string 1*0#.
            keys.performItemClick(null, key, key);
        }
        assertEquals("1*0#", Engine.dtmf(call));

        // A cellular call goes off-hook: the call is held until the user resumes it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Engine.idle();
        assertEquals(CallStatus.CallStatusPaused, call.getCallStatus());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.resume_btn).getVisibility());
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        screen.findViewById(R.id.resume_btn).performClick();
        Engine.idle();
        assertEquals(CallStatus.CallStatusConnected, call.getCallStatus());

        // Seven quick taps on mute open the statistics panel.
        for (int i = 0; i < 7; i++) {
            screen.findViewById(R.id.audio_mute_zone).performClick();
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.speed_layout).getVisibility());
        // Waits until the statistics refresh writes the upload rate of the call's video.
        Engine.idleUntil(() -> text(screen, R.id.video_upload_speed).equals("512.0 Kbit/s"));

        screen.findViewById(R.id.end_call_btn).performClick();
        Engine.idle();
        assertTrue(Engine.calls().isEmpty());
    }

    @Test
    public void aCoveredProximitySensorDarkensTheCallScreen() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        InCallActivity screen = JobTests.callContact(signIn("2000001", "alice01"), 0);
        Engine.answer(Engine.calls().get(0));
        Engine.idle();
        // A proximity reading of 0 means the sensor is covered, so the screen's brightness must
        // drop to 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
        assertEquals(0f, screen.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void aPinchThatEnlargesTheVideoKeepsItsShape() {
        View video = new View(app);
        video.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        // The view is laid out at 100 × 100, giving the listener a size to scale from.
        video.layout(0, 0, 100, 100);
        ZoomGestureListener zoom = new ZoomGestureListener();
        zoom.setTargetView(video);
        ScaleGestureDetector detector = new ScaleGestureDetector(app, zoom);
        shadowOf(detector).setScaleFactor(2f);
        zoom.onScaleBegin(detector);
        zoom.onScaleEnd(detector);
        // A factor of 2 makes 100 × 100 into 200 × 200, so the width and height stay equal.
        assertEquals(200, video.getWidth());
        assertEquals(200, video.getHeight());
    }

    @Test
    public void turningTheVideoOnRaisesTheCallVolumeOneStepAndTheEndLowersItAgain() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The voice-call volume starts at 3: video on must make it 4, and ending the call must
        // bring it back to 3.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        InCallActivity screen = JobTests.callContact(signIn("2000002", "bob02"), 0);
        Engine.answer(Engine.calls().get(0));
        Engine.idle();
        screen.findViewById(R.id.video_mute_zone).performClick();
        Engine.idle();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        screen.findViewById(R.id.end_call_btn).performClick();
        Engine.idle();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    private void dial(ResultActivity result, String number) {
        for (char c : number.toCharArray()) {
            // * and # have their own button id names, so *12# presses btn_num_xing, btn_num_1,
            // btn_num_2 and btn_num_jing.
            String key = c == '*' ? "xing" : c == '#' ? "jing" : String.valueOf(c);
            // The id is looked up by name at runtime, so a renamed button fails here as an unknown
            // id.
            result.findViewById(result.getResources().getIdentifier("btn_num_" + key, "id", result.getPackageName())).performClick();
        }
    }

    @Test
    public void theDialPadCallsTheNumberItBuilds() {
        ResultActivity result = signIn("13900000003", "carol03");
        dial(result, "1390000000112");
        // Each tap on this view drops the last character: 13 digits less 2 leave the 11-digit
        // 13900000001.
        result.findViewById(R.id.tv_num_well).performClick();
        result.findViewById(R.id.tv_num_well).performClick();
        assertEquals("13900000001", text(result, R.id.tv_callnumber));
        result.findViewById(R.id.btn_call).performClick();
        Engine.idle();
        // The mobile's DN, from the service's lookup.
        assertEquals("2000001", JobTests.inCall().getIntent().getStringExtra("_address"));
        assertEquals("2000001", Engine.calls().get(0).getRemoteName());
    }

    @Test
    public void theDialPadCallsARecordedNumberWithoutALookupPastABrokenRecordLine() throws Exception {
        ResultActivity result = signIn("13900000003", "carol03");
        // The record holds a line with no = before a mobile = DN line, so reading must get past
        // the first line to reach the second.
        Files.write(Paths.get(StoragePaths.getFilesPath() + "mobile_dn_record"), "13900000001\n13900000002 = 2000002\n".getBytes());
        // With the service down, only the record can supply the DN that the call goes to.
        JobTests.withServiceDown(() -> {
            dial(result, "13900000002");
            result.findViewById(R.id.btn_call).performClick();
            Engine.idle();
        });
        assertEquals("2000002", JobTests.inCall().getIntent().getStringExtra("_address"));
    }

    @Test
    public void theDialPadRefusesEmptyAndStarHashNumbersAndOffersUnknownOnesAPhoneCall() {
        ResultActivity result = signIn("13900000003", "carol03");
        result.findViewById(R.id.btn_call).performClick();
        // An empty number is refused with a toast before anything is dialled.
        assertEquals(app.getString(R.string.number_no_null), ShadowToast.getTextOfLatestToast());
        dial(result, "*12#");
        result.findViewById(R.id.btn_call).performClick();
        // A number built only from * and # plus digits, such as *12#, is refused as an error.
        assertEquals(app.getString(R.string.number_error), ShadowToast.getTextOfLatestToast());

        // Four taps clear the four characters of *12#, leaving an empty number.
        for (int i = 0; i < 4; i++) {
            result.findViewById(R.id.tv_num_well).performClick();
        }
        dial(result, "13900000099");
        result.findViewById(R.id.btn_call).performClick();
        Engine.idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // A number the service doesn't know is offered as a phone call; confirming starts
        // ACTION_CALL on its tel: Uri and makes no app call.
        assertEquals(app.getString(R.string.unregistered_user), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent phoneCall = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, phoneCall.getAction());
        assertEquals("tel:13900000099", phoneCall.getDataString());
        assertTrue(Engine.calls().isEmpty());
    }

    /** The device address book, as the contacts provider answers the phone-number query. */
    private static void addressBook(String... numbersAndNames) {
        MatrixCursor rows = new MatrixCursor(new String[] {Phone.NUMBER, Phone.DISPLAY_NAME});
        // Arguments come in pairs, a number then a name, so an odd count would go past the end of
        // the array.
        for (int i = 0; i < numbersAndNames.length; i += 2) {
            rows.addRow(new Object[] {numbersAndNames[i], numbersAndNames[i + 1]});
        }
        // Only the cursor methods that the contact load calls are passed through; the rows are
        // returned for the phone content Uri.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, new BaseCursor() {
            @Override public int getCount() { return rows.getCount(); }
            @Override public boolean moveToNext() { return rows.moveToNext(); }
            @Override public int getColumnIndex(String column) { return rows.getColumnIndex(column); }
            @Override public String getString(int column) { return rows.getString(column); }
            @Override public void close() { rows.close(); }
        });
    }

    @Test
    public void padContactsAreTheAddressBookByPinyinLetter() {
        // The numbers are written with spaces, a +86 prefix and hyphens, and each must still
        // match; the expected order puts names by letter and the all-digit name last.
        addressBook("139 0000 0010", "王前台", "+86 139-0000-0001", "陈丽", "13900000002", "Bob", "10086", "10086");
        ResultActivity result = signIn("13900000003", "carol03");
        ListView list = result.findViewById(R.id.contact_list);
        // The list fills asynchronously, so the test waits for the four address-book entries.
        Engine.idleUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals(List.of("Bob", "陈丽", "王前台", "10086"), rows(list, R.id.contact_user));
        assertEquals(result.getString(R.string.my_phone) + "13900000003", text(result, R.id.phoneNumber));

        // The second row's number, +86 139-0000-0001, must be stored as 13900000001 and call its
        // DN.
        shadowOf(list).performItemClick(1);
        Engine.idle();
        assertEquals("2000001", JobTests.inCall().getIntent().getStringExtra("_address"));
        // The check list keeps the rows' order, so index 1 is the entry for the tapped row.
        CheckInfo chen = InfoCache.getInstance().getCheckList().get(1);
        assertEquals("13900000001", chen.getMobile());
        assertEquals("2000001", chen.getDn());

        addressBook("13900000002", "Bob", "13900000004", "Dave");
        // onRefresh on the contact fragment reloads from the address book, which now holds two
        // entries.
        for (Fragment f : result.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactFragment) {
                ((ContactFragment) f).onRefresh();
            }
        }
        Engine.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Bob", "Dave"), rows(list, R.id.contact_user));
    }

    @Test
    public void theCallLogListsCallsNewestFirstRedialsAndDeletes() {
        ResultActivity result = signIn("2000001", "alice01");
        InCallActivity first = JobTests.callContact(result, 0);
        Engine.answer(Engine.calls().get(0));
        Engine.idle();
        first.findViewById(R.id.end_call_btn).performClick();
        // The second call rings in and is hung up from the far end before it is answered, so it is
        // logged as missed.
        ClientCall missed = JobTests.ringIn("2000010");
        JobTests.inCall();
        Engine.hangUp(missed);
        Engine.idle();

        ((TabLayout) result.findViewById(R.id.tab)).getTabAt(1).select();
        ListView log = result.findViewById(R.id.call_log_list);
        // Newest first: the missed call is above the earlier outgoing call, which shows the
        // contact's name.
        assertEquals(List.of("2000010", "Bob Li"), rows(log, R.id.callNumber));
        assertEquals(List.of(app.getString(R.string.missingCall), app.getString(R.string.outComingCall)),
                rows(log, R.id.callDirection));

        shadowOf(log).performItemClick(1);
        // Tapping the outgoing entry calls the number that was called before.
        assertEquals("2000002", shadowOf(app).getNextStartedActivity().getStringExtra("_address"));
        // A caller who is no contact can't be called back.
        shadowOf(log).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        assertEquals("无法拨打匿名账号", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        // Nothing is started for a caller who can't be called back.
        assertNull(shadowOf(app).getNextStartedActivity());

        log.getOnItemLongClickListener().onItemLongClick(log, null, 1, 0);
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("2000010"), rows(log, R.id.callNumber));
    }
}

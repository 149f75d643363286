/*
 * Robolectric tests drive the plus menu of a call: transfer to a picked contact, a conference that
 * fills the account's own meeting room and moves the call there, a photo uploaded and announced to
 * the far end, and files announced by the far end being shown, saved or opened. setUp prepares
 * call permissions, process state and free storage, and most tests then sign in as 2000001 and
 * place a call to 2000002 that is answered, through aliceCallsBob. Tests move queued work forward
 * with Engine.idle or idleUntil before each assert, and check results through the Engine and
 * Service helpers. The main and call screens stay in fields shared across the helpers, and
 * tearDown closes only the main one.
 */
package cynenor.com.cynenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cynenor.com.cynenor.Activity.InCallActivity;
import cynenor.com.cynenor.Activity.PhotographActivity;
import cynenor.com.cynenor.Activity.PlusContactActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import standin.Engine;
import standin.Service;
import us.talnevel.sdk.ClientCall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plus menu of a call (jobs J15-J17): transfer, conference in the own meeting room, and photos
 * shared with the far end, behind the licence check, on the engine and service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallPlusJobTest {
    /**
     * Application whose shadow gives the started activities, the latest popup window and the
     * strings the tests compare against.
     */
    private Application app;
    /**
     * Controller of the main screen after sign-in; it stays null until signIn runs, which is why
     * tearDown checks it first.
     */
    private ActivityController<ResultActivity> main;
    /**
     * Controller of the call screen, kept so a test can read its views later or hand it a new
     * intent while it is running.
     */
    private ActivityController<InCallActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        JobTests.grantCallPermissions();
        JobTests.freshProcess();
        // The device has room for downloads (see FavoritesJobTest).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
    }

    @After
    public void tearDown() {
        // Only the main screen is torn down here; a call screen built by a test is left as it is.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private ResultActivity signIn(String account, String password) {
        // The controller is stored in main so tearDown can close it, and only its activity is
        // returned.
        main = JobTests.signIn(account, password);
        return main.get();
    }

    /** Alice calls Bob (her first contact), who answers. */
    private ClientCall aliceCallsBob() {
        ResultActivity result = signIn("2000001", "alice01");
        // Clicking row 0 of the contact list, the first contact, starts the call screen;
        // Robolectric only records that start.
        shadowOf((ListView) result.findViewById(R.id.contact_list)).performItemClick(0);
        // The recorded intent is built into a real activity by hand, since nothing creates it
        // otherwise.
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The first idle lets the outgoing call reach the engine so that calls() holds it at index
        // 0; the second idle, after answer, lets the screen handle the answered call.
        Engine.idle();
        ClientCall call = Engine.calls().get(0);
        Engine.answer(call);
        Engine.idle();
        return call;
    }

    /** Taps this item of the call's plus menu; the intent of the screen it starts, or null. */
    private Intent tapPlus(int item) {
        // Opens the plus popup, then clicks the item inside the latest popup window's content
        // view.
        screen.get().findViewById(R.id.plus).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        // getNextStartedActivity consumes the recorded start, so it is null when the item started
        // nothing, as with transfer during a conference.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps this item of the call's plus menu and opens the screen it starts. */
    private <T extends Activity> T plus(int item, Class<T> next) {
        Intent intent = tapPlus(item);
        // Checks the target class before building it, so a wrong target fails here rather than
        // later on a missing view.
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Asks the adapter for a fresh view per position, so every row is read, including rows
            // that a laid-out list would not show.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static String dialogMessage() {
        // Message of the most recent alert dialog; a test that reaches here without any dialog
        // fails on the missing dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The transfer picker lists four rows, two contacts and then two rooms; row 0 is 2000003.
     * Picking it finishes the picker at once, and after idle the call has been handed to 2000003,
     * no call remains and the call screen closes.
     */
    @Test
    public void transferHandsTheCallToThePickedContactAndCloses() {
        ClientCall call = aliceCallsBob();
        PlusContactActivity picker = plus(R.id.plus_transfer_call, PlusContactActivity.class);
        ListView list = picker.findViewById(R.id.plus_contact_list);
        assertEquals(List.of("Carol Wang", "Dave Zhao", "Alice's room", "Board room"), rows(list, R.id.contact_user));

        shadowOf(list).performItemClick(0);
        assertTrue(picker.isFinishing());
        Engine.idle();
        assertEquals("2000003", Engine.transferredTo(call));
        assertTrue(Engine.calls().isEmpty());
        assertTrue(screen.get().isFinishing());
    }

    /** Picks these rows of the conference picker and taps OK. */
    private void pick(PlusContactActivity picker, int... rows) {
        ListView list = picker.findViewById(R.id.plus_contact_list);
        // Clicks each given row in turn before OK, so one call can pick several contacts; the idle
        // lets the room request to the service finish.
        for (int row : rows) {
            shadowOf(list).performItemClick(row);
        }
        picker.findViewById(R.id.plus_ok).performClick();
        Engine.idle();
    }

    /**
     * The conference picker leaves out the rooms and the contact already on the call. Picking rows
     * 0 and 1 fills room 32000001 with itself first, then 2000003 and 2000004, in pick order.
     */
    @Test
    public void aConferenceMovesTheCallToTheOwnRoomWithThePickedContacts() {
        ClientCall call = aliceCallsBob();
        PlusContactActivity picker = plus(R.id.plus_conference, PlusContactActivity.class);
        assertEquals(List.of("Carol Wang", "Dave Zhao"),
                rows(picker.findViewById(R.id.plus_contact_list), R.id.tv_contact_user));
        pick(picker, 0, 1);
        assertEquals(List.of("32000001", "2000003", "2000004"), Service.room("32000001"));
        assertTrue(picker.isFinishing());

        // InCallActivity is singleTask: the running screen gets the conference intent.
        Intent conference = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), conference.getComponent().getClassName());
        // This pause, stop, newIntent, restart, start and resume sequence delivers the intent to
        // the running instance; building a second activity would not reflect the singleTask
        // screen.
        screen.pause().stop().newIntent(conference).restart().start().resume();
        Engine.idle();
        // The existing call is transferred into room 32000001, and a new call to the room appears
        // at index 0 and must be answered before room commands apply.
        assertEquals("32000001", Engine.transferredTo(call));
        assertTrue(AppUtils.isInConference());
        ClientCall room = Engine.calls().get(0);
        assertEquals("32000001", room.getRemoteName());
        Engine.answer(room);
        Engine.idle();
        // In a conference the transfer item does nothing.
        assertNull(tapPlus(R.id.plus_transfer_call));

        // A member joins (answered with INCONFERENCE); the room makes this client master and
        // cancels it (DTMF A, B); a master command for another DN is not for it.
        Engine.messageIn("32000001", "CYNENOR::COMMAND::JOINCONFERENCE::2000003");
        Engine.messageIn("32000001", "CYNENOR::COMMAND::SETASMASTER::2000001");
        Engine.messageIn("32000001", "CYNENOR::COMMAND::CANCELMASTER::2000001");
        Engine.messageIn("32000001", "CYNENOR::COMMAND::SETASMASTER::2000004");
        Engine.idle();
        // dtmf gives the tones sent on the room call in order: A for SETASMASTER naming 2000001, B
        // for CANCELMASTER naming 2000001, nothing for the command naming 2000004.
        assertEquals("AB", Engine.dtmf(room));
        // Hanging up sends LEAVECONFERENCE to the room last; the earlier entries are the
        // LEAVECONFERENCE to 2000002 at transfer, JOINCONFERENCE on answering the room and the
        // INCONFERENCE reply to the joining member.
        screen.get().findViewById(R.id.end_call_btn).performClick();
        Engine.idle();
        // The transferred call to Bob ended as a conference call does, then the room call.
        assertEquals(List.of("2000002: CYNENOR::COMMAND::LEAVECONFERENCE::2000001",
                "32000001: CYNENOR::COMMAND::JOINCONFERENCE::2000001",
                "32000001: CYNENOR::COMMAND::INCONFERENCE::2000001",
                "32000001: CYNENOR::COMMAND::LEAVECONFERENCE::2000001"), Engine.sentMessages());
        assertTrue(screen.get().isFinishing());
        assertFalse(AppUtils.isInConference());
    }

    /**
     * With no call running, the picker from the main screen also lists 2000002; row 1 is 2000003,
     * so the room holds 32000001 and 2000003, and answering the room call sends a single
     * JOINCONFERENCE.
     */
    @Test
    public void aConferenceFromTheMainScreenCallsTheOwnRoom() {
        ResultActivity result = signIn("2000001", "alice01");
        result.findViewById(R.id.plus_result_activity).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.plus_conference_room_result_activity).performClick();
        PlusContactActivity picker = Robolectric.buildActivity(PlusContactActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(List.of("Bob Li", "Carol Wang", "Dave Zhao"),
                rows(picker.findViewById(R.id.plus_contact_list), R.id.tv_contact_user));
        pick(picker, 1);
        assertEquals(List.of("32000001", "2000003"), Service.room("32000001"));
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Engine.idle();
        ClientCall room = Engine.calls().get(0);
        assertEquals("32000001", room.getRemoteName());
        Engine.answer(room);
        Engine.idle();
        assertEquals(List.of("32000001: CYNENOR::COMMAND::JOINCONFERENCE::2000001"), Engine.sentMessages());
    }

    /**
     * Opening the picker directly with conference_type set to the plus_meetingroom string takes
     * the same path: room filled, picker finished and a call to 32000001 started.
     */
    @Test
    public void aMeetingRoomPickerCallsTheOwnRoomWithThePickedContacts() {
        signIn("2000001", "alice01");
        PlusContactActivity picker = Robolectric.buildActivity(PlusContactActivity.class, new Intent(app,
                PlusContactActivity.class).putExtra("conference_type", app.getString(R.string.plus_meetingroom))).setup().get();
        pick(picker, 1);
        assertEquals(List.of("32000001", "2000003"), Service.room("32000001"));
        assertTrue(picker.isFinishing());
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Engine.idle();
        assertEquals("32000001", Engine.calls().get(0).getRemoteName());
    }

    /**
     * pick runs inside withServiceDown, so the room request fails and the dialog shows
     * fail_to_start_conference_text. Its positive button closes the picker once the main looper
     * idles, and the call to 2000002 stays the only call.
     */
    @Test
    public void aConferenceThatCannotClearTheRoomTellsSo() {
        aliceCallsBob();
        PlusContactActivity picker = plus(R.id.plus_conference, PlusContactActivity.class);
        JobTests.withServiceDown(() -> pick(picker, 0));
        assertEquals(app.getString(R.string.fail_to_start_conference_text), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        assertEquals(1, Engine.calls().size());
    }

    /** A small JPEG picture. */
    private static byte[] jpeg() {
        // A 64x48 red bitmap compressed as JPEG at quality 90; later checks decode the bytes and
        // expect width 64 to show that the picture came through whole.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Opens the camera screen from the call's plus menu and picks a picture from the album there. */
    private PhotographActivity pickFromAlbum() {
        PhotographActivity camera = plus(R.id.plus_take_picture, PhotographActivity.class);
        // The album button starts a picker activity. The test registers JPEG bytes for a content
        // URI and returns that URI as its result, so the screen reads the picture through the
        // content resolver.
        camera.findViewById(R.id.camera_album).performClick();
        Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg()));
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picture));
        return camera;
    }

    /**
     * After upload the dialog hides and the first sent message goes to 2000002 as DOWNLOADFILE
     * with two fields split on "::". Field 0 is the service key, and Service.file with that key
     * gives bytes that decode to width 64. Field 1 is the file name in Base64, which decodes to
     * tempFile.jpg.
     */
    @Test
    public void aPhotoFromTheCallsCameraScreenGoesToTheFarEnd() {
        aliceCallsBob();
        PhotographActivity camera = pickFromAlbum();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.image_picture).getVisibility());
        camera.findViewById(R.id.upload_picture).performClick();
        Engine.idleUntil(() -> camera.findViewById(R.id.upload_dialog).getVisibility() == View.GONE);
        String prefix = "2000002: CYNENOR::COMMAND::DOWNLOADFILE::";
        String sent = Engine.sentMessages().get(0);
        assertTrue(sent, sent.startsWith(prefix));
        String[] fields = sent.substring(prefix.length()).split("::");
        assertEquals("tempFile.jpg", new String(Base64.decode(fields[1], 0), StandardCharsets.UTF_8));
        byte[] uploaded = Service.file(fields[0]);
        assertEquals(64, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
        assertEquals(app.getString(R.string.upload_success), dialogMessage());
    }

    @Test
    public void aStaleUploadKeyIsRefused() {
        aliceCallsBob();
        PhotographActivity camera = pickFromAlbum();
        String key = AppUtils.parseRequestInfo(AppPreferences.getLoginResult()).getUploadkey();
        // Prefixing "0" to the upload key in the saved login result makes it one the service
        // refuses, so upload_file_fail is shown and nothing is sent to the far end.
        AppPreferences.saveLoginResult(AppPreferences.getLoginResult().replace(key, "0" + key));
        camera.findViewById(R.id.upload_picture).performClick();
        Engine.idleUntil(() -> camera.findViewById(R.id.upload_dialog).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.upload_file_fail), dialogMessage());
        assertTrue(Engine.sentMessages().isEmpty());
    }

    /**
     * The qualifiers give 360x640 dp at xxhdpi, three pixels per dp, so 1080x1920 pixels. The
     * preview starts at 320x240, and after setup its width is 640, the larger of the two listed
     * sizes.
     */
    @Test
    public void theCallsCameraFitsItsPreviewToALargerScreenLetsTheCameraGoWhilePausedAndHidesTheFrontFlash() {
        // A 1080x1920 screen, larger than each preview size of the camera (320x240, 640x480).
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        Camera.open(0).getParameters().setPreviewSize(320, 240);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        ActivityController<PhotographActivity> screen = Robolectric.buildActivity(PhotographActivity.class).setup();
        PhotographActivity camera = screen.get();
        assertEquals(640, ReflectionHelpers.<Camera>getField(camera, "camera").getParameters().getPreviewSize().width);

        // With the front camera, the album's picker pauses the screen: the camera is free
        // meanwhile, and the front camera opens again on return.
        camera.findViewById(R.id.mCamera_btn).performClick();
        Camera frontCamera = ReflectionHelpers.getField(camera, "camera");
        camera.findViewById(R.id.camera_album).performClick();
        screen.pause();
        assertTrue(shadowOf(frontCamera).isReleased());
        Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg()));
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picture));
        // On resume the picked picture is shown, while camera id 1 is opened again and its preview
        // runs.
        screen.resume();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.image_picture).getVisibility());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(camera, "camera")).isPreviewing());
        // Back from the picture to the front camera's preview: it has no flash to switch.
        camera.findViewById(R.id.back_pgh).performClick();
        assertEquals(View.GONE, camera.findViewById(R.id.flash_light).getVisibility());
    }

    /** The far end shares a file it put on the service as Bob: its DOWNLOADFILE command comes in. */
    private void farEndShares(String name, byte[] bytes) {
        // Service.fileFrom stores the bytes as sent from 2000002 to 2000004. The body of the last
        // message queued for 2000004 then becomes the payload of the DOWNLOADFILE command that the
        // call receives.
        Service.fileFrom("2000002", "2000004", name, bytes);
        List<Service.Message> sent = Service.messagesFor("2000004");
        String body = sent.get(sent.size() - 1).body;
        Engine.messageIn("2000002", "CYNENOR::COMMAND::DOWNLOADFILE::" + body);
    }

    /**
     * A JPEG from the far end shows in priture_view; a long click and the positive button save it
     * as cup.jpg into DCIM/Camera, which the test creates first. After close_view, a text file
     * instead starts an ACTION_VIEW intent of type text/plain.
     */
    @Test
    public void filesFromTheFarEndShowInTheCallOrOpenInAViewer() {
        aliceCallsBob();
        InCallActivity call = screen.get();
        farEndShares("cup.jpg", jpeg());
        Engine.idleUntil(() -> call.findViewById(R.id.priture_view).getVisibility() == View.VISIBLE);
        File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        album.mkdirs();
        call.findViewById(R.id.priture_view).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(new File(album, "cup.jpg").exists());

        call.findViewById(R.id.close_view).performClick();
        farEndShares("notes.txt", "tea at five".getBytes(StandardCharsets.UTF_8));
        Engine.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
    }

    /**
     * The key uploads/404 is not on the service, while the name is valid Base64, so the download
     * fails with the download_file_fail toast and the download dialog hidden.
     */
    @Test
    public void aFileTheServiceLacksIsReportedAsNotDownloaded() {
        aliceCallsBob();
        Engine.messageIn("2000002", "CYNENOR::COMMAND::DOWNLOADFILE::uploads/404::" + Base64.encodeToString(
                "gone.jpg".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // Shown as a toast: the call screen has no window focus here.
        Engine.idleUntil(() -> app.getString(R.string.download_file_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.get().findViewById(R.id.download_dialog).getVisibility());
    }

    /**
     * Nothing follows the DOWNLOADFILE prefix, so there are no fields to parse; the download
     * dialog stays hidden and the call screen keeps running.
     */
    @Test
    public void aDownloadCommandWithoutItsFieldsIsIgnored() {
        aliceCallsBob();
        Engine.messageIn("2000002", "CYNENOR::COMMAND::DOWNLOADFILE::");
        Engine.idle();
        assertEquals(View.GONE, screen.get().findViewById(R.id.download_dialog).getVisibility());
        assertFalse(screen.get().isFinishing());
    }
}

/*
 * Robolectric tests of the instant-messaging features, run as the account logged in by logIn():
 * text, voice, picture and file messages, the conversation list with its unread marks and badge,
 * history paging, notifications and the chat camera. Every test first logs in through the real
 * login screen, with a stub contacts provider in place, and keeps the main screen's controller in
 * main so it can be closed and rebuilt. Peer messages and files are injected through Service, and
 * Engine.idleUntil waits on a condition such as a list count or a file length before asserting.
 * The freshProcess hook runs before and after each test, so singletons such as ImHistoryManager
 * never carry state from one test into the next.
 */
package cynenor.com.cynenor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import cynenor.com.cynenor.Activity.ImCameraActivity;
import cynenor.com.cynenor.Activity.ImChatActivity;
import cynenor.com.cynenor.Activity.LoginActivity;
import cynenor.com.cynenor.Activity.PermissionsActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.bean.MessageInfo;
import cynenor.com.cynenor.helper.ImHistoryManager;
import cynenor.com.cynenor.view.BadgeView;
import standin.Engine;
import standin.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IM in pad mode (carol, 13900000003, DN 2000003): chat, conversations, receiving. */
@RunWith(RobolectricTestRunner.class)
public class ImJobTest {

    /** The device's address book: Alice and Bob of the service's accounts, the front desk of its directory. */
    public static class AddressBook extends ContentProvider {
        /**
         * Every query gets the same three rows, whatever the URI, projection or selection.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            // The first number carries a country code, spaces and dashes, while the other two are
            // bare digits.
            cursor.addRow(new Object[] {"+86 139-0000-0001", "Alice Chen"});
            cursor.addRow(new Object[] {"13900000002", "Bob Li"});
            // A directory entry that has no IM account; the status-400 test chats with it as DN
            // 2000010.
            cursor.addRow(new Object[] {"13900000010", "Front desk"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A documents provider: one document, report.pdf, with a display name and no file path. */
    public static class Documents extends AddressBook {
        /**
         * Backing file served by openFile; a test must set it before registering this provider.
         */
        static File document;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection but adds one value per row, so only a
            // single-column query fits it.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The display name is given only when the first requested column is DISPLAY_NAME; any
            // other column reads null, so no file path is ever exposed.
            cursor.addRow(new Object[] {OpenableColumns.DISPLAY_NAME.equals(projection[0]) ? "report.pdf" : null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same file, read-only.
            return ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** A fresh process: the IM singletons and screens of an earlier test are gone, and this test's go too. */
    @Before
    @After
    public void freshProcess() {
        JobTests.freshProcess();
    }

    /**
     * Controller of the main screen from the latest login, kept so tests can pause, destroy or
     * rebuild it.
     */
    private ActivityController<ResultActivity> main;

    /** Logs carol in as the app does, behind the licence check, until the conversation list is set up. */
    private ResultActivity logIn() {
        // Registers AddressBook under the contacts authority, so the app's contact lookups read
        // its three rows.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // Both permission sets are granted before the login screen is built, so the test never
        // goes through a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsActivity.BASE_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsActivity.PHONE_CONTACT_PERMISSIONS);
        Engine.acceptSignIn();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.edit_account)).setText("13900000003");
        ((EditText) login.findViewById(R.id.edit_password)).setText("carol03");
        login.findViewById(R.id.login_button).performClick();
        Engine.idle();
        // The main screen is built from the intent that the login actually started, and next()
        // checks that the intent targets ResultActivity.
        main = Robolectric.buildActivity(ResultActivity.class, next(ResultActivity.class)).setup();
        // The login screen goes to the background, as it would once the main screen covers it.
        controller.pause().stop();
        ResultActivity result = main.get();
        // Waits until a receiver whose class is named NetworkChangeReceiver has been registered,
        // which this helper takes as the end of the main screen's setup.
        Engine.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver.getClass().getSimpleName().equals("NetworkChangeReceiver")));
        return result;
    }

    private static Intent next(Class<?> activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails at once if the app started some other screen, instead of building the wrong
        // activity.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the chat with Alice from her IM icon in the contact list. */
    private ImChatActivity chatWithAlice(ResultActivity result) {
        ListView contacts = result.findViewById(R.id.contact_list);
        // Row 0 of the contact list is the chat partner at DN 2000001 in the tests that follow.
        contacts.getChildAt(0).findViewById(R.id.contact_im).performClick();
        Engine.idle();
        return Robolectric.buildActivity(ImChatActivity.class, next(ImChatActivity.class)).setup().get();
    }

    private static void send(ImChatActivity chat, String text) throws InterruptedException {
        EditText input = chat.findViewById(R.id.im_chat_message);
        input.setText(text);
        // Sends closer than 500 ms (of the wall clock) are dropped.
        Thread.sleep(501);
        // Goes through the keyboard's send action rather than a button, so the editor-action path
        // is the one under test.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Engine.idle();
    }

    private static List<MessageInfo> shown(ImChatActivity chat) {
        // The messages that the history manager holds for the chat's peer, read by the "dn" extra
        // of the chat's intent.
        return ImHistoryManager.getInstance().getMessages(chat.getIntent().getStringExtra("dn"), true);
    }

    @Test
    public void chatSendsTextAndKeepsTheAnswer() throws Exception {
        ImChatActivity chat = chatWithAlice(logIn());
        assertEquals("Alice Chen", ((TextView) chat.findViewById(R.id.im_title)).getText().toString());
        send(chat, "hello alice");
        // The first message that the service holds for DN 2000001 must carry the sender's mobile
        // number and the text as typed.
        Service.Message sent = Service.messagesFor("2000001").get(0);
        assertEquals("13900000003", sent.senderMobile);
        assertEquals("hello alice", sent.body);
        MessageInfo kept = shown(chat).get(0);
        // The kept copy takes over the server's ID and send time, and status 200 marks it as
        // delivered.
        assertEquals(sent.serverID, kept.getServerID());
        assertEquals(sent.sendTime, kept.getSendTime());
        assertEquals(200, kept.getSendStatus());
        ListView list = chat.findViewById(R.id.im_chat_list);
        assertEquals(1, list.getAdapter().getCount());
        // A successful send clears the input field.
        assertEquals("", ((EditText) chat.findViewById(R.id.im_chat_message)).getText().toString());
    }

    @Test
    public void conversationsShowTheLatestMessageUnreadMarkAndBadge() {
        ResultActivity result = logIn();
        Service.messageFrom("2000001", "2000003", "are you there?");
        ListView conversations = result.findViewById(R.id.conversation_list);
        // The injected message arrives asynchronously, so the test waits until the conversation
        // list holds one row.
        Engine.idleUntil(() -> conversations.getAdapter().getCount() == 1);
        View row = conversations.getAdapter().getView(0, null, conversations);
        assertEquals("Alice Chen", ((TextView) row.findViewById(R.id.conversation_user)).getText().toString());
        assertEquals("are you there?", ((TextView) row.findViewById(R.id.conversation_content)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.conversation_notification).getVisibility());
        // The tab's view is read through its private field "view"; the badge is child 1 of that
        // view's parent, and tab 2 is the one that holds the conversations.
        View tab = ReflectionHelpers.getField(((TabLayout) result.findViewById(R.id.tab)).getTabAt(2), "view");
        BadgeView badge = (BadgeView) ((ViewGroup) tab.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Opening the conversation marks it read: the unread marker turns INVISIBLE and the badge
        // turns GONE.
        conversations.performItemClick(row, 0, 0);
        ActivityController<ImChatActivity> chat = Robolectric.buildActivity(ImChatActivity.class, next(ImChatActivity.class)).setup();
        Engine.idle();
        assertEquals(1, ((ListView) chat.get().findViewById(R.id.im_chat_list)).getAdapter().getCount());
        row = conversations.getAdapter().getView(0, null, conversations);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.conversation_notification).getVisibility());
        assertEquals(View.GONE, badge.getVisibility());

        // Closing the chat leaves the list hearing new messages.
        chat.pause().stop().destroy();
        Service.messageFrom("2000002", "2000003", "lunch?");
        Engine.idleUntil(() -> conversations.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void aMessageWithoutAPeerIsSkippedAndAReleasedManagerHearsNoPush() {
        logIn();
        // The pushed batch has two entries: the first has an empty peerDn and is skipped, so the
        // second becomes message 0 of DN 2000001.
        ImHistoryManager.getInstance().onMessagesReceived("[{\"senderMobile\":\"13900000010\",\"peerDn\":\"\",\"sendTime\":1,"
                + "\"type\":\"1\",\"body\":\"?\"},{\"senderMobile\":\"13900000001\",\"peerDn\":\"2000001\",\"sendTime\":2,"
                + "\"type\":\"1\",\"body\":\"are you there?\"}]");
        assertEquals("are you there?", ImHistoryManager.getInstance().getMessages("2000001", false).get(0).getBody());
        Engine.idle();

        // Once the manager is released, the message pushed next is not picked up, and the service
        // still holds only its own single record for DN 2000003.
        ImHistoryManager.getInstance().release();
        Service.messageFrom("2000002", "2000003", "lunch?");
        Engine.idle();
        assertEquals(1, Service.messagesFor("2000003").size());
    }

    @Test
    public void aConversationWhoseNumberCheckFailedShowsItsNextMessage() {
        logIn();
        // Dave is not in the address book.
        Service.messageFrom("2000004", "2000003", "are you there?");
        // DN 2000004 has no row in AddressBook, so its conversation is not tied to any contact.
        Engine.idleUntil(() -> ((ListView) main.get().findViewById(R.id.conversation_list)).getAdapter().getCount() == 1);
        main.pause().stop().destroy();
        // The main screen opens again from history while the service is down: the check of Dave's DN fails.
        JobTests.withServiceDown(() -> {
            // Built with no intent, as when the screen is reopened from history rather than
            // through login.
            main = Robolectric.buildActivity(ResultActivity.class).setup();
            Engine.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                    .anyMatch(w -> w.broadcastReceiver.getClass().getSimpleName().equals("NetworkChangeReceiver")));
            Engine.idle();
        });
        ListView conversations = main.get().findViewById(R.id.conversation_list);
        Service.messageFrom("2000004", "2000003", "hello?");
        // The next message from the same peer must still update that conversation's row rather
        // than being dropped.
        Engine.idleUntil(() -> conversations.getAdapter().getCount() == 1);
        View row = conversations.getAdapter().getView(0, null, conversations);
        assertEquals("hello?", ((TextView) row.findViewById(R.id.conversation_content)).getText().toString());
    }

    /** The last message of the chat once the service's answer to its upload is in. */
    private static MessageInfo uploaded(ImChatActivity chat) {
        // Waits until the history holds at least one message, so get() below cannot fail on an
        // empty or null list.
        Engine.idleUntil(() -> shown(chat) != null && shown(chat).size() > 0);
        return shown(chat).get(shown(chat).size() - 1);
    }

    private static void tap(ImChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.im_chat_list);
        // A fresh row view is built from the adapter and its background is clicked, so the row
        // does not have to be laid out in the list.
        list.getAdapter().getView(position, null, list).findViewById(R.id.im_item_bg).performClick();
    }

    @Test
    public void voiceNoteIsRecordedSentAndPlayed() throws Exception {
        ImChatActivity chat = chatWithAlice(logIn());
        chat.findViewById(R.id.im_transfer).performClick();
        View hold = chat.findViewById(R.id.im_hold_talk);
        assertEquals(View.VISIBLE, hold.getVisibility());
        // Pressing down on the hold-to-talk button starts the recorder, whose output path is read
        // through its private field.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The microphone: what the recorder writes.
        MediaRecorder recorder = ReflectionHelpers.getField(chat, "recorder");
        String path = shadowOf(recorder).getOutputPath();
        // Writes the recording's bytes directly to the recorder's output path, because no real
        // audio is captured.
        Files.write(Paths.get(path), "#!AMR voice".getBytes());
        // Holds the button for over a second; the input test presses and releases at once and gets
        // the too-short toast instead.
        Thread.sleep(1100);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        MessageInfo voice = uploaded(chat);
        assertEquals("2", voice.getType());
        String name = new File(path).getName();
        // A voice message's body is the file name, "::", and the Base64 of that name, using the
        // same AppUtils encoder.
        assertEquals(name + "::" + AppUtils.base64Encode(name), voice.getBody());
        String served = Service.messagesFor("2000001").get(0).body;
        // The part before "::" in the served body names the uploaded file, whose bytes must match
        // what was written.
        assertEquals("#!AMR voice", new String(Service.file(served.split("::")[0])));

        // Gives the media player a 1000 ms clip for this path, so playback can reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(chat, 0);
        MediaPlayer player = ReflectionHelpers.getField(chat, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void aClipThatCannotBeReadIsNotPlayedAndANoteReleasedAboveTheButtonIsCancelled() throws Exception {
        ResultActivity result = logIn();
        Service.fileFrom("2000002", "2000003", "hello.amr", "#!AMR hello".getBytes());
        String voice = ImFileConfig.imFileDir + "hello.amr";
        // Waits for all 11 bytes of the clip, not just for the file to exist, so the download has
        // finished.
        Engine.idleUntil(() -> new File(voice).length() == 11);
        ListView conversations = result.findViewById(R.id.conversation_list);
        Engine.idleUntil(() -> conversations.getAdapter().getCount() == 1);
        conversations.performItemClick(conversations.getAdapter().getView(0, null, conversations), 0, 0);
        ImChatActivity chat = Robolectric.buildActivity(ImChatActivity.class, next(ImChatActivity.class)).setup().get();
        Engine.idle();
        // The player refuses start() before prepare, as the device's does.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // Setting this path as the data source throws an IOException, so the tap below must leave
        // mediaPlayer null rather than reach start().
        ShadowMediaPlayer.addException(DataSource.toDataSource(voice), new IOException("unreadable"));
        tap(chat, 0);
        assertNull(ReflectionHelpers.getField(chat, "mediaPlayer"));

        chat.findViewById(R.id.im_transfer).performClick();
        View hold = chat.findViewById(R.id.im_hold_talk);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        File note = new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(chat, "recorder")).getOutputPath());
        Files.write(note.toPath(), "#!AMR voice".getBytes());
        Thread.sleep(1100);
        // The finger slides above the button and is lifted there.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, -40, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, -40, 0));
        Engine.idle();
        // A cancelled note deletes its file, sends nothing to DN 2000002, and leaves only the
        // received clip in the chat.
        assertFalse(note.exists());
        assertTrue(Service.messagesFor("2000002").isEmpty());
        assertEquals(1, ((ListView) chat.findViewById(R.id.im_chat_list)).getAdapter().getCount());
    }

    @Test
    public void pictureFromTheAlbumAndCameraPhotoAreSentAndShownFullScreen() throws Exception {
        ImChatActivity chat = chatWithAlice(logIn());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tea.jpg");
        // Content is 2048 zero bytes, which is under the size limit; the file does not have to be
        // a valid JPEG.
        Files.write(picture.toPath(), new byte[2048]);
        chat.findViewById(R.id.im_send_pic).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // A picture's body is its name, "::", and the Base64 of that name, the same form as a
        // voice note's.
        assertEquals("tea.jpg::" + AppUtils.base64Encode("tea.jpg"), uploaded(chat).getBody());
        tap(chat, 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.im_show_pic).getVisibility());
        // Back closes the full-screen picture before it would leave the chat.
        chat.onBackPressed();
        assertEquals(View.GONE, chat.findViewById(R.id.im_show_pic).getVisibility());

        chat.findViewById(R.id.im_take_photos).performClick();
        Intent take = shadowOf(chat).getNextStartedActivityForResult().intent;
        ImCameraActivity camera = Robolectric.buildActivity(ImCameraActivity.class, take).setup().get();
        camera.findViewById(R.id.take_photos).performClick();
        camera.findViewById(R.id.im_send_ok).performClick();
        assertTrue(camera.isFinishing());
        // The camera screen's result code and intent are passed to the chat, as the system would
        // do once that screen finishes.
        shadowOf(chat).receiveResult(take, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Engine.idleUntil(() -> shown(chat).size() == 2);
        // The photo's file name is not fixed, so only its extension and the "::" separator are
        // checked.
        assertTrue(shown(chat).get(1).getBody().contains(".jpg::"));
    }

    @Test
    public void theChatCameraFitsItsPreviewToALargerScreenAndLetsTheCameraGoWhilePaused() {
        // A 1080x1920 screen, larger than each preview size of the camera (320x240, 640x480).
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        // Starts the default camera at 320x240; the screen must switch it to 640x480, the larger
        // of the two sizes.
        Camera.open(0).getParameters().setPreviewSize(320, 240);
        ActivityController<ImCameraActivity> screen = Robolectric.buildActivity(ImCameraActivity.class).setup();
        Camera camera = ReflectionHelpers.getField(screen.get(), "camera");
        assertEquals(640, camera.getParameters().getPreviewSize().width);

        // Paused, the camera is free for other apps; on return the camera in use opens again.
        screen.pause();
        // Pausing releases the camera, and resuming opens it again and starts the preview.
        assertTrue(shadowOf(camera).isReleased());
        screen.resume();
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(screen.get(), "camera")).isPreviewing());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps the default facing, which is back, and camera 1 faces front.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        screen.get().findViewById(R.id.mCamera_btn).performClick();
        // After a switch to the other camera, a pause and resume must reopen camera 1 rather than
        // camera 0.
        screen.pause().resume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(screen.get(), "camera")).isPreviewing());
    }

    @Test
    public void anyFileIsSentAndOpensThroughTheFileProvider() throws Exception {
        ImChatActivity chat = chatWithAlice(logIn());
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "menu.pdf");
        Files.write(file.toPath(), "%PDF-1.4".getBytes());
        chat.findViewById(R.id.im_send_file).performClick();
        Intent choose = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // For a general file, the body is the file's full path, unlike the name-and-Base64 form
        // used for pictures and voice.
        assertEquals(file.getPath(), uploaded(chat).getBody());
        String served = Service.messagesFor("2000001").get(0).body;
        assertEquals("%PDF-1.4", new String(Service.file(served.split("::")[0])));

        tap(chat, 0);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The receiving app gets a content URI under the app's FileProvider authority, never a
        // file URI.
        assertEquals("content", view.getData().getScheme());
        assertEquals("cynenor.com.cynenor.fileprovider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void aDocumentPickedFromAProviderIsSentAndOpensThroughTheFileProvider() throws Exception {
        ImChatActivity chat = chatWithAlice(logIn());
        // The document lives in the app's private files folder; the chat reaches it only through
        // Documents.openFile.
        Documents.document = new File(RuntimeEnvironment.getApplication().getFilesDir(), "document");
        Files.write(Documents.document.toPath(), "%PDF-1.4 report".getBytes());
        Robolectric.setupContentProvider(Documents.class, "documents.example");
        chat.findViewById(R.id.im_send_file).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents.example/document/7")));
        // The sent copy takes its name from the provider's DISPLAY_NAME, because the content URI
        // gives no file path.
        assertTrue(uploaded(chat).getBody().endsWith("/report.pdf"));

        tap(chat, 0);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void chatRefusesEmptyLongAndOversizedInput() throws Exception {
        ImChatActivity chat = chatWithAlice(logIn());
        // Text that is only spaces counts as empty.
        send(chat, "   ");
        assertEquals(chat.getString(R.string.news_null), ShadowToast.getTextOfLatestToast());
        // 499 characters is already past the text limit, so a toast is shown and nothing is sent.
        send(chat, new String(new char[499]).replace("\0", "x"));
        assertEquals("字数超过限制", ShadowToast.getTextOfLatestToast());

        File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        // 3 * 1024 * 1024 + 1 = 3145729 bytes, one byte past the 3 MB picture limit.
        Files.write(big.toPath(), new byte[3 * 1024 * 1024 + 1]);
        chat.findViewById(R.id.im_send_pic).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        assertEquals("文件大小不超过3M", ShadowToast.getTextOfLatestToast());
        chat.findViewById(R.id.im_send_file).performClick();
        // A null result intent, one with no URI, must end in the failure toast rather than an
        // error.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("文件发送失败, 请重新选择!", ShadowToast.getTextOfLatestToast());

        chat.findViewById(R.id.im_transfer).performClick();
        View hold = chat.findViewById(R.id.im_hold_talk);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A release right after the press gives a recording too short to send.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("录音时间过短", ShadowToast.getTextOfLatestToast());
        Engine.idle();
        // None of the refused inputs reached the service or added a row to the chat.
        assertTrue(Service.messagesFor("2000001").isEmpty());
        assertEquals(0, ((ListView) chat.findViewById(R.id.im_chat_list)).getAdapter().getCount());
    }

    @Test
    public void sendsTheServiceRefusesAreKeptWithStatus400() throws Exception {
        ResultActivity result = logIn();
        // The front desk is in the directory but has no IM account.
        ((ListView) result.findViewById(R.id.contact_list)).getChildAt(2).findViewById(R.id.contact_im).performClick();
        Engine.idle();
        ImChatActivity chat = Robolectric.buildActivity(ImChatActivity.class, next(ImChatActivity.class)).setup().get();
        assertEquals("2000010", chat.getIntent().getStringExtra("dn"));
        send(chat, "a table for two");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "menu.pdf");
        Files.write(file.toPath(), "%PDF-1.4".getBytes());
        chat.findViewById(R.id.im_send_file).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        Engine.idleUntil(() -> shown(chat).size() == 2);
        // The service refuses both the text and the file, yet both stay in the history with status
        // 400 and show as rows.
        assertEquals(400, shown(chat).get(0).getSendStatus());
        assertEquals(400, shown(chat).get(1).getSendStatus());
        assertEquals(2, ((ListView) chat.findViewById(R.id.im_chat_list)).getAdapter().getCount());
    }

    @Test
    public void historyPagesInFromTheStoreOnPullToRefresh() throws Exception {
        ImChatActivity chat = chatWithAlice(logIn());
        send(chat, "see you at noon");
        Intent again = chat.getIntent();
        // The main screen closes; the messages stay in the store only.
        main.pause().stop().destroy();
        ImChatActivity reopened = Robolectric.buildActivity(ImChatActivity.class, again).setup().get();
        ListView list = reopened.findViewById(R.id.im_chat_list);
        assertEquals(0, list.getAdapter().getCount());
        SwipeRefreshLayout refresh = reopened.findViewById(R.id.refresh_history);
        // The refresh indicator is switched on first, so its going off again marks the end of the
        // page load.
        refresh.setRefreshing(true);
        reopened.onRefresh();
        Engine.idleUntil(() -> !refresh.isRefreshing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("see you at noon", ((MessageInfo) list.getAdapter().getItem(0)).getBody());
    }

    @Test
    public void aFileMessageIsFetchedAndDownloadedIntoTheImFolder() throws Exception {
        ResultActivity result = logIn();
        Service.fileFrom("2000002", "2000003", "price list.pdf", "%PDF-1.4 prices".getBytes());
        File saved = new File(ImFileConfig.imFileDir, "price list.pdf");
        Engine.idleUntil(saved::exists);
        // Waits for all 15 bytes of the PDF, because the file can exist before its download has
        // finished.
        Engine.idleUntil(() -> saved.length() == 15);
        assertEquals("%PDF-1.4 prices", new String(Files.readAllBytes(saved.toPath())));
        ListView conversations = result.findViewById(R.id.conversation_list);
        Engine.idleUntil(() -> conversations.getAdapter().getCount() == 1);
        View row = conversations.getAdapter().getView(0, null, conversations);
        assertEquals("Bob Li", ((TextView) row.findViewById(R.id.conversation_user)).getText().toString());
        // A file message is summed up in the conversation row by a fixed label rather than by its
        // body.
        assertEquals("[文件]", ((TextView) row.findViewById(R.id.conversation_content)).getText().toString());
    }

    @Test
    public void aReceivedPictureAndVoiceNoteShowAsSuchAndOpenInTheChat() throws Exception {
        ResultActivity result = logIn();
        Service.fileFrom("2000002", "2000003", "menu.png", new byte[64]);
        Service.fileFrom("2000002", "2000003", "hello.amr", "#!AMR hello".getBytes());
        String voice = ImFileConfig.imFileDir + "hello.amr";
        Engine.idleUntil(() -> new File(voice).length() == 11 && new File(ImFileConfig.imFileDir, "menu.png").length() == 64);
        ListView conversations = result.findViewById(R.id.conversation_list);
        Engine.idleUntil(() -> conversations.getAdapter().getCount() == 1);
        conversations.performItemClick(conversations.getAdapter().getView(0, null, conversations), 0, 0);
        ImChatActivity chat = Robolectric.buildActivity(ImChatActivity.class, next(ImChatActivity.class)).setup().get();
        Engine.idle();
        ListView list = chat.findViewById(R.id.im_chat_list);
        assertEquals(2, list.getAdapter().getCount());
        // The two files can arrive in either order, so the picture's row is found by the ".png::"
        // in its body, and the voice note is the other row.
        int picture = ((MessageInfo) list.getAdapter().getItem(0)).getBody().contains(".png::") ? 0 : 1;
        assertNotNull(list.getAdapter().getView(picture, null, list).findViewById(R.id.list_chat_picture));
        assertNotNull(list.getAdapter().getView(1 - picture, null, list).findViewById(R.id.list_chat_voice));

        tap(chat, picture);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.im_show_pic).getVisibility());
        // Tapping a picture shows it inside the chat and starts no other activity.
        assertNull(shadowOf(chat).getNextStartedActivity());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(chat, 1 - picture);
        MediaPlayer player = ReflectionHelpers.getField(chat, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void messagesInTheBackgroundNotifyAndOpenTheirChatOrTheMainScreen() {
        logIn();
        // Stopping the main screen puts the app in the background, so an incoming message produces
        // a notification.
        main.pause().stop();
        Service.messageFrom("2000001", "2000003", "call me");
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        Engine.idleUntil(() -> notifications.getNotification(11124) != null);
        Notification one = notifications.getNotification(11124);
        assertEquals("call me", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's pending intent opens the chat with the sender's DN.
        Intent open = shadowOf(one.contentIntent).getSavedIntent();
        assertEquals(ImChatActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ImChatActivity> chat = Robolectric.buildActivity(ImChatActivity.class, open).setup();
        assertEquals("2000001", chat.get().getIntent().getStringExtra("dn"));
        assertEquals(1, ((ListView) chat.get().findViewById(R.id.im_chat_list)).getAdapter().getCount());
        // Opening the chat removes the notification that has the same id.
        assertEquals(null, notifications.getNotification(11124));

        chat.pause().stop();
        Service.messageFrom("2000001", "2000003", "are you coming?");
        Service.messageFrom("2000002", "2000003", "lunch?");
        // Once messages from two different peers are unread, the notification opens the main
        // screen instead of a single chat.
        Engine.idleUntil(() -> notifications.getNotification(11124) != null
                && ResultActivity.class.getName().equals(shadowOf(notifications.getNotification(11124).contentIntent)
                .getSavedIntent().getComponent().getClassName()));
    }
}

package cynenor.com.cynenor;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import cynenor.com.cynenor.Activity.ImChatActivity;
import cynenor.com.cynenor.Activity.LoginActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.bean.MessageInfo;
import cynenor.com.cynenor.helper.DataBaseManager;
import cynenor.com.cynenor.helper.ImDatabaseHelper;
import cynenor.com.cynenor.helper.ImHistoryManager;
import standin.Engine;
import standin.Service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** IM in pad mode (carol, 13900000003, DN 2000003): chat, conversations, receiving. */
@RunWith(RobolectricTestRunner.class)
public class ImJobTest {

    /** The device's address book: Alice and Bob of the service's accounts. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            cursor.addRow(new Object[] {"+86 139-0000-0001", "Alice Chen"});
            cursor.addRow(new Object[] {"13900000002", "Bob Li"});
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

    /** A fresh process: the app's IM singletons of an earlier test are gone. */
    @Before
    public void freshProcess() {
        for (Class<?> c : new Class<?>[] {ImHistoryManager.class, DataBaseManager.class, ImDatabaseHelper.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    /** Logs carol in as the app does, behind the licence check, until the conversation list is set up. */
    private ResultActivity logIn() {
        ShadowLog.stream = System.out;
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        Engine.acceptSignIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_account)).setText("13900000003");
        ((EditText) login.findViewById(R.id.edit_password)).setText("carol03");
        login.findViewById(R.id.login_button).performClick();
        Engine.idle();
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next(ResultActivity.class)).setup().get();
        Engine.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver.getClass().getSimpleName().equals("NetworkChangeReceiver")));
        return result;
    }

    private static Intent next(Class<?> activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the chat with Alice from her IM icon in the contact list. */
    private ImChatActivity chatWithAlice(ResultActivity result) {
        ListView contacts = result.findViewById(R.id.contact_list);
        contacts.getChildAt(0).findViewById(R.id.contact_im).performClick();
        Engine.idle();
        return Robolectric.buildActivity(ImChatActivity.class, next(ImChatActivity.class)).setup().get();
    }

    private static void send(ImChatActivity chat, String text) {
        EditText input = chat.findViewById(R.id.im_chat_message);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Engine.idle();
    }

    private static List<MessageInfo> shown(ImChatActivity chat) {
        return ImHistoryManager.getInstance().getMessages(chat.getIntent().getStringExtra("dn"), true);
    }

    @Test
    public void chatSendsTextAndKeepsTheAnswer() {
        ImChatActivity chat = chatWithAlice(logIn());
        assertEquals("Alice Chen", ((TextView) chat.findViewById(R.id.im_title)).getText().toString());
        send(chat, "hello alice");
        Service.Message sent = Service.messagesFor("2000001").get(0);
        assertEquals("13900000003", sent.senderMobile);
        assertEquals("hello alice", sent.body);
        MessageInfo kept = shown(chat).get(0);
        assertEquals(sent.serverID, kept.getServerID());
        assertEquals(sent.sendTime, kept.getSendTime());
        assertEquals(200, kept.getSendStatus());
        ListView list = chat.findViewById(R.id.im_chat_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("", ((EditText) chat.findViewById(R.id.im_chat_message)).getText().toString());
    }

    @Test
    public void conversationsShowTheLatestMessageUnreadMarkAndBadge() {
        ResultActivity result = logIn();
        Service.messageFrom("2000001", "2000003", "are you there?");
        ListView conversations = result.findViewById(R.id.conversation_list);
        Engine.idleUntil(() -> conversations.getAdapter().getCount() == 1);
        View row = conversations.getAdapter().getView(0, null, conversations);
        assertEquals("Alice Chen", ((TextView) row.findViewById(R.id.conversation_user)).getText().toString());
        assertEquals("are you there?", ((TextView) row.findViewById(R.id.conversation_content)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.conversation_notification).getVisibility());
        View tab = org.robolectric.util.ReflectionHelpers.getField(((android.support.design.widget.TabLayout) result.findViewById(R.id.tab)).getTabAt(2), "view");
        View badge = ((android.view.ViewGroup) tab.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());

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
}

/*
 * Drives a one-to-one chat screen with a single contact, identified by the "dn" and "mobile"
 * intent extras. Typed text goes out through MessageHelper. Voice clips, picked pictures, camera
 * photos and other files are read into bytes and sent through UploadTask. Both kinds of result
 * come back through callbacks that end in addOutgoingMessage, which stores the message in
 * ImHistoryManager, reloads the adapter and notifies the static ChatListener. History comes from
 * the manager on creation and is widened from the database on each pull-to-refresh, with
 * onMessagesLoaded keeping the scroll position. Tapping a file message plays, shows or opens it,
 * after checking that the path stays inside saveDir.
 */
package cynenor.com.cynenor.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.Fragment.ConfirmDialogFragment;
import cynenor.com.cynenor.Fragment.StyledDialogFragment;
import cynenor.com.cynenor.adapter.ChatMessageAdapter;
import cynenor.com.cynenor.callback.ChatHost;
import cynenor.com.cynenor.callback.MessageClickListener;
import cynenor.com.cynenor.callback.UploadCallback;
import cynenor.com.cynenor.bean.MessageInfo;
import cynenor.com.cynenor.bean.RespondSendInfo;
import cynenor.com.cynenor.ImFileConfig;
import cynenor.com.cynenor.helper.DateFormatter;
import cynenor.com.cynenor.helper.ImHistoryManager;
import cynenor.com.cynenor.helper.MessageHelper;
import cynenor.com.cynenor.helper.UploadTask;
import cynenor.com.cynenor.storage.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.linphone.mediastream.video.capture.AndroidVideoApi5JniWrapper;

/**
 * Serves as its own listener for clicks, editor actions, refresh, message taps, history-manager
 * events and upload results, so every callback shares the fields below.
 */
public class ImChatActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, TextView.OnEditorActionListener, ChatMessageAdapter.MessageClickCallback,
        ChatHost, MessageClickListener, UploadCallback {
    // UI
    private TextView titleView;
    private TextView backContactView;
    private TextView transferView;
    private TextView attachmentView;
    private TextView holdTalkView;
    private ImageView backTagView;
    private EditText inputEdit;
    private ListView chatList;
    private LinearLayout attachmentLayout;

    private LinearLayout sendPicLayout;
    private LinearLayout takePhotoLayout;
    private LinearLayout sendFileLayout;
    private ImageView showPicView;

    // chat
    private ChatMessageAdapter chatAdapter;
    private SwipeRefreshLayout refreshLayout;
    private ImHistoryManager dataManager;
    private MessageHelper messageSender;

    /**
     * Set once from the launching intent in onCreate. onNewIntent compares the new "dn" and
     * "mobile" with these to decide whether the same conversation can stay open.
     */
    private String displayName;
    private String contactDn;
    private String mobile;
    private String userId;
    private InputMethodManager inputMethodManager;
    /**
     * Set to true in onCreate and cleared only after a refresh reports refreshed data.
     */
    private boolean firstLoad;
    /**
     * Adapter row count just before a refresh starts. onMessagesLoaded subtracts it from the new
     * count to find how many older rows were added at the top.
     */
    private int countBeforeRefresh = 0;

    // 上次发送消息的时间
    private long lastSendTime;

    /**
     * Directory that holds recorded clips and copied pictures. Message bodies store only a file
     * name, so every lookup rebuilds the path as saveDir plus that name.
     */
    private String saveDir;

    // Record
    private MediaRecorder recorder;
    private LinearLayout recordDialog;
    /**
     * Non-null only while the record button is held. The ACTION_UP branch uses it to finish and
     * then drops it.
     */
    private CountDownRecordTimer countDownTimer;
    /**
     * Name of the clip being recorded, relative to saveDir. onFinish uses it both as the upload
     * name and to rebuild the path.
     */
    private String audioFileName;
    private TextView recordingHint;
    private ImageView micImage;
    /**
     * Wall-clock start of the current recording. stopRecordingAndGetDuration subtracts it to get
     * whole seconds.
     */
    private long recordStartTime;
    /**
     * Seconds left, reset to 30 on each press and lowered by onTick only in the last ten seconds.
     */
    private int countdownSeconds = 30;

    // picture
    private Bitmap currentBitmap;
    /**
     * The clip file being recorded. cancelRecording deletes it when the user slides away before
     * releasing.
     */
    private File audioFile;

    // audio
    private MediaPlayer mediaPlayer;
    /**
     * True only between a successful start and completion, so playAudio knows whether an old
     * player must be stopped first.
     */
    private boolean playing = false;

    public ImChatActivity() {
    }

    /**
     * The order matters here: the listener registration and MessageHelper must exist before any
     * callback arrives, and initViews must create the adapter and list before loadHistory and
     * scrollToBottom use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im);

        Intent intent = getIntent();
        displayName = intent.getStringExtra("displayName");
        contactDn = intent.getStringExtra("dn");
        mobile = intent.getStringExtra("mobile");
        userId = AppUtils.getUserId();

        dataManager = ImHistoryManager.getInstance();
        // Registers this screen for manager callbacks such as onPeerListUpdated and
        // onMessagesLoaded. onDestroy removes it.
        dataManager.addNewMessageListener(this);

        messageSender = new MessageHelper(this);

        firstLoad = true;

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Keeps the keyboard closed on entry. It also resizes the layout when the keyboard opens,
        // so the input row stays visible.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Views first: loadHistory fills chatAdapter and scrollToBottom reads chatList, and
        // initViews creates both.
        initViews();
        loadHistory();
        scrollToBottom();
    }

    /**
     * Runs on every return to the screen, including the first. Only when the peer list still names
     * this contact are the peer entry and flags cleared and the listener told.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // While the app was in the background, onPeerListUpdated left this contact in the peer list.
        // Coming back to the screen clears it and its flags.
        if (dataManager.getPeerDnList().contains(contactDn)) {
            dataManager.removePeer(contactDn);
            dataManager.updateNewFlag(contactDn, 20);
            dataManager.updateLatestNewFlag(contactDn, 20);
            listener.onContactUpdated(contactDn, false);
        }

        // Resets the manager's new-message count each time the screen comes to the front, whether
        // or not this contact was in the peer list.
        dataManager.resetNewCount();
    }

    /**
     * Reuses this screen only when the new intent names the same dn and mobile. Any other contact
     * closes this one and starts a fresh screen with the new intent, so each instance holds a
     * single conversation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String dn = intent.getStringExtra("dn");
        String newMobile = intent.getStringExtra("mobile");
        if (contactDn.equals(dn) && mobile.equals(newMobile)) {
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }

    /**
     * Looks up the views, creates the adapter bound to chatList, makes sure saveDir exists, and
     * wires every listener. The touch and focus listeners together switch between reading mode and
     * typing mode.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.im_title);
        backContactView = (TextView) findViewById(R.id.backContactText);
        backTagView = (ImageView) findViewById(R.id.back_tag);
        chatList = (ListView) findViewById(R.id.im_chat_list);
        inputEdit = (EditText) findViewById(R.id.im_chat_message);
        chatAdapter = new ChatMessageAdapter(this, this, chatList);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_history);
        transferView = (TextView) findViewById(R.id.im_transfer);
        holdTalkView = (TextView) findViewById(R.id.im_hold_talk);
        recordDialog = (LinearLayout) findViewById(R.id.im_record_dialog);
        recordingHint = (TextView) findViewById(R.id.recording_hint);

        micImage = (ImageView) findViewById(R.id.mic_image);
        attachmentView = (TextView) findViewById(R.id.im_attachment);
        attachmentLayout = (LinearLayout) findViewById(R.id.im_layout_attachment);

        sendPicLayout = (LinearLayout) findViewById(R.id.im_send_pic);
        takePhotoLayout = (LinearLayout) findViewById(R.id.im_take_photos);
        sendFileLayout = (LinearLayout) findViewById(R.id.im_send_file);

        showPicView = (ImageView) findViewById(R.id.im_show_pic);

        saveDir = ImFileConfig.imFileDir;

        // Created here once, so the recorder, copyFileToDir and messageClick can assume the
        // directory is present. The result of mkdirs is not checked.
        File dirFile = new File(saveDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        titleView.setText(displayName);

        backContactView.setOnClickListener(this);
        backTagView.setOnClickListener(this);
        chatList.setAdapter(chatAdapter);
        // Lets long text wrap inside the box, up to three visible lines, instead of scrolling
        // sideways.
        inputEdit.setHorizontallyScrolling(false);
        inputEdit.setMaxLines(3);
        inputEdit.setOnEditorActionListener(this);
        refreshLayout.setOnRefreshListener(this);
        transferView.setOnClickListener(this);
        holdTalkView.setOnTouchListener(new RecordTouchListener());
        attachmentView.setOnClickListener(this);
        sendPicLayout.setOnClickListener(this);
        takePhotoLayout.setOnClickListener(this);
        sendFileLayout.setOnClickListener(this);
        showPicView.setOnClickListener(this);
        // Touching the history leaves typing mode. The box loses focus, the keyboard and
        // attachment panel close, and the list stops auto-scrolling, so reading older messages is
        // not interrupted.
        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputEdit.setFocusable(false);
                inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                setAttachmentVisible(false);
                // Returning false leaves the event to the ListView, so the same touch still
                // scrolls the list.
                return false;
            }
        });

        // Focus is turned off by the list touch handler, so a tap on the box must turn it back on
        // before requestFocus can succeed.
        inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEdit.setFocusableInTouchMode(true);
                inputEdit.requestFocus();
                setAttachmentVisible(false);
            }
        });

        // When the box gains focus, the keyboard opens and the list switches to always-scroll, so
        // new rows stay in view while typing.
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputMethodManager.showSoftInput(inputEdit, 0);

                    chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                    setAttachmentVisible(false);
                }
            }
        });
    }

    /**
     * Messages fetched with the false flag are moved over first, so the later fetch with true and
     * the adapter load include them. The adapter is filled only when that second list is
     * non-empty.
     */
    private void loadHistory() {
        Log.d("ImChatActivity", "init history");

        ArrayList<MessageInfo> unreadList = dataManager.getMessages(contactDn, false);
        if (unreadList != null && unreadList.size() > 0) {
            dataManager.moveUnreadToRead(contactDn);
        }

        ArrayList<MessageInfo> messages = dataManager.getMessages(contactDn, true);
        if (messages != null && messages.size() > 0) {
            chatAdapter.loadMessages(contactDn, true);
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Routes taps by view id. Back controls close the screen, the toggle switches between typing
     * and hold-to-talk, and the three attachment rows launch pickers whose results arrive in
     * onActivityResult under the matching request code.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backContactText:
            case R.id.back_tag:
                finish();
                break;

            case R.id.im_transfer: {
                // The toggle's selected state stands for talk mode, so each tap flips it.
                setTalkMode(!transferView.isSelected());
                break;
            }

            case R.id.im_attachment: {
                // The panel opens only from GONE. Any other state hides it.
                if (attachmentLayout.getVisibility() == View.GONE) {
                    if (inputMethodManager.isActive(inputEdit)) {
                        inputMethodManager.hideSoftInputFromWindow(
                                inputEdit.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // 稍微延迟一下再显示附件选项框
                    attachmentLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Shown 150 ms after the keyboard is asked to hide, so the keyboard
                            // has started to close before the panel appears.
                            attachmentLayout.setVisibility(View.VISIBLE);
                        }
                    }, 150L);

                } else {
                    attachmentLayout.setVisibility(View.GONE);
                }

                break;
            }

            // Opens the system image picker. Its result is handled together with SEND_FILE, since
            // both return a content Uri.
            case R.id.im_send_pic: {
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, PHOTO_PICKED_WITH_DATA);

                break;
            }

            // The camera screen returns the picture bytes and a file name as extras rather than a
            // Uri. See the TAKE_PHOTO branch.
            case R.id.im_take_photos: {
                Intent intent = new Intent(this, ImCameraActivity.class);
                startActivityForResult(intent, TAKE_PHOTO);

                break;
            }

            // Any openable file of any type. Pictures chosen here are still sent as pictures,
            // because onActivityResult decides by file extension.
            case R.id.im_send_file: {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, SEND_FILE);
                break;
            }

            // Tapping the full-screen picture closes it and drops the bitmap reference, so the
            // decoded image can be collected.
            case R.id.im_show_pic:
                showPicView.setVisibility(View.GONE);
                currentBitmap = null;
                System.gc();
                break;
        }
    }

    /**
     * Talk mode hides the text box and shows the hold-to-talk button. It also closes the keyboard
     * and attachment panel. Typing mode does the reverse and reopens the keyboard. INVISIBLE
     * rather than GONE keeps the row layout from shifting.
     */
    private void setTalkMode(boolean isTalk) {
        if (isTalk) {
            inputEdit.setVisibility(View.INVISIBLE);
            holdTalkView.setVisibility(View.VISIBLE);

            inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            setAttachmentVisible(false);
        } else {
            inputEdit.setVisibility(View.VISIBLE);
            holdTalkView.setVisibility(View.INVISIBLE);

            inputEdit.setFocusable(true);
            inputEdit.setFocusableInTouchMode(true);
            inputEdit.requestFocus();

            inputMethodManager.showSoftInput(inputEdit, 0);
        }

        // Stored on the toggle view, which onClick reads to know the current mode.
        transferView.setSelected(isTalk);
    }

    /**
     * Opening first closes the keyboard so the two don't stack. Closing only hides the panel.
     */
    private void setAttachmentVisible(boolean visible) {
        if (visible) {
            if (inputMethodManager.isActive(inputEdit)) {
                inputMethodManager.hideSoftInputFromWindow(
                        inputEdit.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            attachmentLayout.setVisibility(View.VISIBLE);
        } else {
            attachmentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends on the keyboard's Send action. It returns true for every action, so the IME does not
     * run its default handling. It returns false only for rejected sends, so the keyboard can
     * still handle those.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            long time = System.currentTimeMillis();
            // Ignores a second Send within 500 ms of the last accepted one, so a double press
            // sends one message. A rejected press does not move lastSendTime.
            if (time - lastSendTime < 500) {
                return false;
            }

            lastSendTime = time;

            String message = inputEdit.getText().toString();

            // The limit counts encoded bytes, not characters. With the platform's UTF-8, 166
            // three-byte characters make 498 bytes and pass, while 167 make 501 and are refused.
            if (message.getBytes().length > 498) {
                Toast.makeText(this, "字数超过限制", Toast.LENGTH_SHORT).show();
                return false;
            }

            // The same millisecond value seeds the random id. onSendFailed later reads a timestamp
            // back out of that id.
            long timeStamp = DateFormatter.currentTimeMillis();

            // Whitespace-only input is not sent. The box is cleared only by addOutgoingMessage, once a
            // send result arrives.
            if (!"".equals(message.trim())) {
                // The box is not cleared here. It stays filled until addOutgoingMessage runs for
                // the success or failure callback.
                String randomID = AppUtils.generateRandomId(this.mobile, timeStamp);
                messageSender.sendMessage(contactDn, mobile, userId, message, randomID);
            } else {
                Toast.makeText(this, getResources().getString(R.string.news_null), Toast.LENGTH_SHORT)
                        .show();
            }

        }

        return true;
    }

    /**
     * Manager callback carrying the peers with new messages. If this contact is among them, its
     * messages are marked read, the list reloads and the listener is told. Otherwise only the
     * listener is told about the other peers.
     */
    @Override
    public void onPeerListUpdated(List<String> peers) {
        if (peers != null) {
            if (peers.contains(contactDn)) {
                // 当前在这个contactDn的界面
                dataManager.moveUnreadToRead(contactDn);

                // While the app is in the background the peer entry stays, so onResume can find it
                // and clear it on return.
                if (!App.getInstance().isInBackground()) {
                    dataManager.removePeer(contactDn);
                }

                dataManager.updateNewFlag(contactDn, 20);
                dataManager.updateLatestNewFlag(contactDn, 20);

                if (chatAdapter != null) {
                    chatAdapter.loadMessages(contactDn, true);
                    chatAdapter.notifyDataSetChanged();
                    scrollToBottom();
                }

                // The listener is called without a null check. Someone must call setChatListener
                // before messages arrive.
                listener.onContactUpdated(contactDn, false);
            } else {
                listener.onPeerListChanged(dataManager.getPeerDnList());
            }
        }
    }

    /**
     * setSelection on the last index puts the newest message in view. An empty list is skipped,
     * because index -1 would be invalid.
     */
    private void scrollToBottom() {
        if (chatList.getCount() > 0) {
            chatList.setSelection(chatList.getCount() - 1);
        }
    }

    /**
     * Success result. The map carries the send time, the local id and the server id, so the stored
     * message gets the server's timestamp and id.
     */
    @Override
    public void onSendSuccess(Map<String,String> map) {
        long timeStamp = Long.parseLong(map.get("timeStamp"));
        String localId = map.get("localID");
        String serverId = map.get("serverID");
        String message = map.get("message");
        addOutgoingMessage(message, timeStamp, "1", 200, localId, serverId);
    }

    /**
     * Failure result for a text message. Status 400 marks it as failed, and no server id exists.
     */
    @Override
    public void onSendFailed(String message, String randomID) {
        // Reads the 13 characters at indexes 11 to 23 of the random id as a millisecond timestamp.
        // An id shorter than 24 characters throws here.
        long timeStamp = Long.parseLong(randomID.substring(11, 24));
        addOutgoingMessage(message, timeStamp, "1", 400, randomID, null);
    }

    /**
     * Common end point for every outgoing text or file result. Status 200 marks success and 400
     * failure. Type "1" is used for typed text and "2" for uploads. The message is stored, shown,
     * and passed to the listener.
     */
    private void addOutgoingMessage(String message, long timeStamp, String type,
                                    int status, String localId, String serverId) {
        MessageInfo messageInfo = new MessageInfo(message, timeStamp, 0,
                contactDn, type, 20, status, localId, serverId);

        // Written to the stored history and also to the in-memory read list. The adapter reload
        // that follows then includes the new row.
        dataManager.insertMessage(contactDn, messageInfo);
        dataManager.addReadMessage(contactDn, messageInfo);
        chatAdapter.loadMessages(contactDn, true);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();

        // Clears the input box after every send result, including a file upload's. Any text typed
        // while a file was uploading is cleared too.
        inputEdit.setText("");

        // Called without a null check, like the other listener calls.
        listener.onMessageSent(displayName, mobile, messageInfo);
    }

    /**
     * Each pull-to-refresh widens the query rather than paging. The table suffix is the last
     * character of contactDn. The stored count is 0 on the first refresh and grows by one each
     * time, so the row limit is nCount * 15 + the inserted count. With 4 inserted rows the limits
     * run 4, 19, 34. The arithmetic is evaluated before the + "" turns it into a string.
     */
    @Override
    public void onRefresh() {
        // The widened row limit is passed to loadMessagesFromDb. Results come back through
        // onMessagesLoaded, which only acts while the spinner is showing.
        Log.d("ImChatActivity", "start refresh");
        // Remember the row count before reloading so onMessagesLoaded can tell how many older
        // rows were prepended.
        countBeforeRefresh = this.chatAdapter.getCount();
        // Example: a contactDn ending in "7" gives table "table_im_7". Every contact whose dn ends
        // in the same character shares that table and that inserted count.
        String tableName = contactDn.substring(contactDn.length() - 1);
        Map<String, Integer> insertedCounts = dataManager.getInsertedCounts();
        int formerCount = insertedCounts.get(tableName) == null ? 0 : insertedCounts.get(tableName).intValue();
        Map<String, Integer> refreshCounts = dataManager.getCounts();
        // A missing entry becomes 0, and each later refresh adds one to the stored value, so the
        // first refresh asks only for the inserted rows.
        int nCount = refreshCounts.get(contactDn) == null ? 0 : refreshCounts.get(contactDn) + 1;
        refreshCounts.put(contactDn, nCount);
        dataManager.loadMessagesFromDb("table_im_" + tableName, contactDn,
                nCount * 15 + formerCount + "");
    }

    /**
     * Manager callback after a database load. It reloads the adapter and keeps the row that was on
     * top before the refresh at the top, so older messages appear above it instead of jumping the
     * view.
     */
    @Override
    public void onMessagesLoaded(boolean refreshed) {
        // Loads not started by a pull gesture are ignored here. The spinner is the only sign that
        // a refresh is pending.
        if (refreshLayout == null || !refreshLayout.isRefreshing()) {
            return;
        }

        if (chatAdapter != null) {
            refreshLayout.setRefreshing(false);

            chatAdapter.loadMessages(contactDn, true);
            chatAdapter.notifyDataSetChanged();

            int totalCount = chatAdapter.getCount();
            // Example: 20 rows before and 35 after means 15 older rows were added. Row 15 is the
            // one the user was looking at.
            int addedCount = totalCount - countBeforeRefresh;

            if (addedCount > 0) {
                // The first visible child is measured to place row addedCount just below where the
                // date header sits, using the header's height, top padding and bottom margin.
                View view = chatList.getChildAt(0);
                if (view != null) {
                    View dateView = view.findViewById(R.id.list_chat_time);
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) dateView.getLayoutParams();

                    int txtHeight = dateView.getHeight();
                    int paddingTop = dateView.getPaddingTop();
                    int bottomMargin = param.bottomMargin;

                    // Offsets the old top row by the header height, top padding and bottom margin.
                    // This assumes the row's date view has RelativeLayout parameters.
                    chatList.setSelectionFromTop(addedCount, txtHeight + paddingTop + bottomMargin);
                } else {
                    chatList.setSelection(addedCount);
                }
            } else {
                // No older rows came back, so the list simply jumps to the top.
                chatList.setSelection(0);
            }

            if (refreshed) {
                firstLoad = false;
            }
        }
    }

    /**
     * Handles taps on file messages, whose type is "2". The body has the form "something::encoded
     * name", and the part after "::" is the Base64 file name, which is decoded and resolved under
     * saveDir. Voice clips play, pictures open full-screen, and anything else goes to an external
     * viewer.
     */
    @Override
    public void messageClick(View view) {
        // The adapter stores the row position in the tapped view's tag. Without it the cast
        // throws.
        int position = (Integer) view.getTag();
        MessageInfo messageInfo = chatAdapter.getMessage(position);
        int viewType = chatAdapter.getItemViewType(position);

        String body = messageInfo.getBody();
        if ("2".equals(messageInfo.getType())) {
            if (body.contains(".amr")) {
                // Only index 1 is used. A body without "::" throws ArrayIndexOutOfBoundsException
                // here.
                String fileName = body.split("::")[1];
                fileName = AppUtils.base64Decode(fileName);
                // Rejects a decoded name such as "../x" that resolves outside saveDir, before
                // anything reads the file.
                if (!isInSaveDir(saveDir + fileName)) {
                    Log.e("ImChatActivity", "invalid file name: " + fileName);
                    return;
                }
                // Passes only the name. playAudio adds saveDir itself.
                playAudio(fileName);
            } else if (body.contains(".jpg") || body.contains(".png")
                    || body.contains(".JPG") || body.contains(".PNG")) {

                String fileName = body.split("::")[1];
                fileName = AppUtils.base64Decode(fileName);
                fileName = saveDir + fileName;
                if (!isInSaveDir(fileName)) {
                    Log.e("ImChatActivity", "invalid file name: " + fileName);
                    return;
                }
                // Decodes the whole file at full size into currentBitmap, which stays referenced
                // until the viewer is closed. A failed decode is logged, and the viewer is still
                // shown.
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(fileName);
                    currentBitmap = BitmapFactory.decodeStream(fis);
                    showPicView.setImageBitmap(currentBitmap);
                    fis.close();
                } catch (Exception e) {
                    Log.e("ImChatActivity", e.toString() + ": " + e.getMessage());
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                    }
                }

                // Shown even when decoding failed. Tapping it or pressing back hides it again.
                showPicView.setVisibility(View.VISIBLE);
            } else {
                String fileName;
                boolean validPath = true;

                // messages of view type 7 carry the full local path as their body
                if (viewType == 7) {
                    fileName = body;
                } else {
                    // The same "::" body format as pictures and clips. Only these derived paths go
                    // through the saveDir check.
                    fileName = saveDir + AppUtils.base64Decode(body.split("::")[1]);
                    validPath = isInSaveDir(fileName);
                }

                // A rejected path and a missing file get the same toast.
                if (!validPath || !fileExists(fileName)) {
                    Toast.makeText(this, "文件已过期或被清理", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String type = FileUtils.getMimeType(fileName);

                        if (type == "*/*") {
                            showMessage(getResources().getString(R.string.unsupport_type));
                        } else {
                            File f = new File(fileName);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                //Android 7.0以上要使用FileProvider
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The authority is the package name plus ".fileprovider", and it
                                // must match the provider declared in the manifest, or
                                // getUriForFile throws. That exception is caught below.
                                Uri contentUri = FileProvider.getUriForFile(
                                        this,
                                        App.getInstance().getPackageName() + ".fileprovider", f);
                                intent.setDataAndType(contentUri, type);
                            } else {
                                intent.setDataAndType(Uri.fromFile(f), type);
                            }

                            // Fails with ActivityNotFoundException when no app handles the type.
                            // The catch below turns that into a dialog.
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        showMessage(getResources().getString(R.string.no_open_file));
                        Log.d("ImChatActivity", "" + e);
                    }
                }
            }
        }
    }

    /**
     * Plain existence check, true for directories as well as files.
     */
    private boolean fileExists(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Both paths are made canonical, which resolves "..", "." and symbolic links, before the
     * prefix test. An I/O error counts as outside.
     */
    private boolean isInSaveDir(String path) {
        try {
            String base = new File(saveDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator stops a sibling such as "/data/im2/x" from matching the base
            // "/data/im". The directory itself also fails, because it has no trailing separator.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 播放语音
    private void playAudio(String fileName) {
        // A clip already playing is stopped and released first, so two taps never overlap and no
        // player is leaked.
        if (mediaPlayer != null && playing) {
            playing = false;
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Switches audio to normal mode with the speaker on, so clips play aloud rather than
        // through the earpiece.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(saveDir + fileName);
            mediaPlayer.prepare();
            // Releases the player when the clip ends. It clears the field so the next tap builds a
            // fresh one.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playing = false;
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            });
        } catch (Exception e) {
            Log.d("ImChatActivity", "Exception: " + e.getMessage());
            // A clip that can't be prepared is not played.
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        // Only reached after a successful prepare. A failed prepare has already released the
        // player and returned.
        playing = true;
        mediaPlayer.start();
    }

    /**
     * Unregisters from the manager so it stops calling back into a destroyed screen. The static
     * listener is left as it is.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataManager.removeNewMessageListener(this);
    }

    /**
     * Back first closes the full-screen picture if it is showing. Only when it is not showing does
     * back close the screen.
     */
    @Override
    public void onBackPressed() {
        if (showPicView.getVisibility() == View.VISIBLE) {
            showPicView.setVisibility(View.GONE);
            currentBitmap = null;
            System.gc();
        } else {
            finish();
        }
    }

    /**
     * Static and shared by every instance of this screen. It is set through setChatListener and
     * must be set before send results or peer updates arrive.
     */
    private static ChatListener listener;

    public static void setChatListener(ChatListener chatListener) {
        listener = chatListener;
    }

    public static void clearChatListener() {
        listener = null;
    }

    /**
     * Receives sent messages, a contact's cleared-news state, and the changed peer list.
     * onContactUpdated is always called with false here.
     */
    public interface ChatListener {
        void onMessageSent(String displayName, String mobile, MessageInfo messageInfo);

        void onContactUpdated(String contactDn, boolean showNews);

        void onPeerListChanged(List<String> peerDnList);
    }

    /**
     * Hold-to-talk gesture. Press starts recording and a 30-second timer. Moving above the button
     * switches the hint to cancel. Release finishes through the timer's onFinish, which cancels or
     * sends depending on where the finger was.
     */
    class RecordTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Each press starts a new recording and timer. The previous timer is replaced
                // without being cancelled.
                case MotionEvent.ACTION_DOWN:
                    Log.d("ImChatActivity", "start record audio");
                    countdownSeconds = 30;
                    holdTalkView.setText("松开 结束");
                    holdTalkView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_btn_bg));
                    startRecording();

                    // A 30 s limit with 1 s ticks. The DOWN event is kept so onFinish can check
                    // where the touch was; the release replaces it.
                    countDownTimer = new CountDownRecordTimer(
                            30000L, 1000L, event);
                    countDownTimer.start();
                    break;

                // onFinish runs before cancel, so a release is handled the same way as the timer
                // running out, only earlier.
                case MotionEvent.ACTION_UP:
                    Log.d("ImChatActivity", "停止录音");
                    if (countDownTimer != null) {
                        // onFinish checks where the finger was released.
                        countDownTimer.touchEvent = event;
                        // Called directly with the release event. onFinish returns early if the
                        // recorder has already gone.
                        countDownTimer.onFinish();
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    break;

                // Event coordinates are relative to the button, so a negative Y means the finger
                // is above its top edge and a release there cancels.
                case MotionEvent.ACTION_MOVE:
                    Log.d("ImChatActivity", "滑动手指");
                    if (event.getY() < 0) {
                        showReleaseHint();
                    } else {
                        showSlideUpHint();
                    }
                    break;
            }
            // Consuming DOWN is what makes the view receive the MOVE and UP events that follow.
            return true;
        }
    }

    /**
     * Shows the recording panel and starts an AMR-NB recording into a new file under saveDir. Any
     * earlier recorder is released first.
     */
    private void startRecording() {
        recordDialog.setVisibility(View.VISIBLE);

        try {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // A timestamp to the second plus ".amr". Two recordings within the same second use the
            // same name.
            audioFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".amr";
            audioFile = new File(saveDir, audioFileName);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            // Set to true just before start and back to false in stopRecording.
            AndroidVideoApi5JniWrapper.isRecording = true;
            recorder.start();
        } catch (Exception e) {
            Log.d("ImChatActivity", "Exception: " + e.getMessage());
            // A recorder that failed to start is stopped and released at once, with the button and
            // hint reset, so releasing the button finds nothing to stop.
            if (recorder != null) {
                // Clears the recorder field. The later onFinish then sees null and returns without
                // uploading.
                stopRecording();
            }
        }

        // The start time is taken even when setup threw.
        recordStartTime = new Date().getTime();
    }

    private void showReleaseHint() {
        recordingHint.setText("松开手指, 取消发送");
        holdTalkView.setText("松开手指 取消发送");
    }

    private void showSlideUpHint() {
        recordingHint.setText("手指上滑, 取消发送");
        holdTalkView.setText("松开 结束");
    }

    /**
     * Restores the idle button and hides the panel before stopping, so the UI resets even when
     * stop fails. It expects a non-null recorder.
     */
    private void stopRecording() {
        AndroidVideoApi5JniWrapper.isRecording = false;
        holdTalkView.setText("按住 说话");
        holdTalkView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_bound));
        recordDialog.setVisibility(View.INVISIBLE);
        try {
            // The recorder is released whether or not stop succeeded.
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured yet, as on a quick tap.
            Log.d("ImChatActivity", "Exception: " + e.getMessage());
        }
        recorder.release();
        recorder = null;
    }

    /**
     * Example: the cast applies to the difference before the division, so 1800 ms gives 1 second
     * and 900 ms gives 0, which onFinish rejects as too short. This stops the recording before
     * reading the clock.
     */
    private int stopRecordingAndGetDuration() {
        stopRecording();
        long current = new Date().getTime();
        return (int) (current - recordStartTime) / 1000;
    }

    /**
     * Stops recording, then removes the partial clip, so a cancelled press leaves no file in
     * saveDir.
     */
    private void cancelRecording() {
        stopRecording();
        if (audioFile != null && audioFile.exists() && !audioFile.isDirectory()) {
            audioFile.delete();
        }
    }

    // 显示10秒的录音计时
    public class CountDownRecordTimer extends CountDownTimer {
        /**
         * Starts as the press event. The release handler swaps in the release event, so onFinish
         * judges the finger's final position.
         */
        private MotionEvent touchEvent;

        public CountDownRecordTimer(long millisInFuture, long countDownInterval, MotionEvent event) {
            super(millisInFuture, countDownInterval);
            touchEvent = event;
        }

        /**
         * Runs either when the 30 s run out or from the release handler. A recorder that is
         * already null means an earlier call or a failed start has handled everything.
         */
        @Override
        public void onFinish() {
            // Resets the counter to 30 each time onFinish runs, whether by release or by timeout.
            countdownSeconds = 30;

            Log.d("ImChatActivity", "onFinish");

            // the recording was already stopped when the timer ran out
            if (recorder == null) {
                return;
            }

            // A release above the button deletes the clip. Otherwise the clip is stopped and
            // uploaded if it lasted at least one whole second.
            if (touchEvent.getY() < 0) {
                cancelRecording();
            } else {
                int realDuration = stopRecordingAndGetDuration();

                // Zero seconds shows the too-short toast. The file is kept on disk but never sent.
                if (realDuration > 0) {
                    String filePath = saveDir + audioFileName;
                    uploadFile(audioFileName, filePath, null, false);
                } else {
                    Toast.makeText(ImChatActivity.this, "录音时间过短", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Updates the hint only for the last ten seconds. Example: 10999 ms left shows 10, then 9,
         * and so on, so the first twenty ticks leave the hint unchanged.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (millisUntilFinished / 1000 < 11) {
                countdownSeconds = (int) (millisUntilFinished / 1000);

                recordingHint.setText("还可以说 " + (millisUntilFinished / 1000) + " 秒");
            }
        }
    }

    /**
     * Request codes matched in onActivityResult. PHOTO_PICKED_WITH_DATA and SEND_FILE share one
     * branch.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 16;
    private static final int TAKE_PHOTO = 32;
    private static final int SEND_FILE = 48;


    /**
     * Only RESULT_OK is handled. A cancelled picker does nothing, while an OK result without data
     * shows the retry toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (data == null) {
                Toast.makeText(this, "文件发送失败, 请重新选择!", Toast.LENGTH_SHORT).show();
            } else {
                switch (requestCode) {
                    case PHOTO_PICKED_WITH_DATA:
                    case SEND_FILE: {
                        attachmentLayout.setVisibility(View.GONE);

                        Uri uri = data.getData();
                        // Turns the picked content Uri into a file path and takes the text after
                        // the last "/" as the name sent with the upload.
                        String filePath = FileUtils.getPathFromUri(ImChatActivity.this, uri);
                        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());

                        File selectedFile = new File(filePath);
                        long fileSize = selectedFile.length();

                        // Example: 3145728 is 3 × 1024 × 1024, so a 3 MB file passes and one byte
                        // more is refused. A missing file has length 0 and passes this check.
                        if (fileSize > 3145728L) {
                            Toast.makeText(this, "文件大小不超过3M", Toast.LENGTH_SHORT).show();
                        } else {
                            // A name containing .jpg or .png in either all-lower or all-upper case
                            // counts as a picture. Pictures are copied into saveDir so
                            // messageClick can show them later, and other files keep their
                            // original location.
                            if (fileName.contains(".jpg") || fileName.contains(".png")
                                    || fileName.contains(".JPG") || fileName.contains(".PNG")) {
                                copyFileToDir(filePath, fileName);
                                uploadFile(fileName, filePath, null, false);
                            } else {
                                // Only non-picture files are uploaded as attachments, which adds
                                // their local path to the upload.
                                uploadFile(fileName, filePath, null, true);
                            }
                        }
                        break;
                    }

                    // The camera screen returns the bytes directly, so the path is empty and
                    // uploadFile uses the byte array instead of reading a file.
                    case TAKE_PHOTO: {
                        attachmentLayout.setVisibility(View.GONE);
                        Bundle bundle = data.getExtras();
                        byte[] imgBuffer = bundle.getByteArray("photos_bmp");
                        String fileName = bundle.getString("fileName");
                        uploadFile(fileName, "", imgBuffer, false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Copies the picked picture into saveDir under the same name, overwriting any file already
     * there. A missing source does nothing, and I/O errors are only logged.
     */
    private void copyFileToDir(String sourcePath, String fileName) {
        try {
            int byteSum = 0;
            int byteRead = 0;
            String finalFileName = saveDir + fileName;

            File file = new File(sourcePath);
            if (file.exists()) { //文件存在时
                try (InputStream inStream = new FileInputStream(sourcePath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(finalFileName)) {
                    byte[] buffer = new byte[1024];

                    while ((byteRead = inStream.read(buffer)) != -1) {
                        byteSum += byteRead; //字节数 文件大小
                        System.out.println(byteSum);
                        fs.write(buffer, 0, byteRead);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ImChatActivity", e.toString() + ": " + e.getMessage());
        }
    }

    /**
     * Builds the "putmessage" URL with the Base64 then URL-encoded name, the contact, the user and
     * a fresh random id, and starts an UploadTask whose result returns through this screen's
     * upload callbacks.
     */
    private void uploadFile(String fileName, String filePath, byte[] imageBytes, boolean isAttachment) {
        UploadTask uploadTask = new UploadTask(null, this);
        long currentTime = DateFormatter.currentTimeMillis();
        String encodedFileName = "";

        try {
            // Base64 output can hold "+", "/" and "=", which URL-encoding escapes. If encoding
            // fails, the name in the URL is empty.
            encodedFileName = URLEncoder.encode(AppUtils.base64Encode(fileName), "utf-8");
        } catch (Exception e) {
            Log.e("ImChatActivity", "Encoder - " + e.getMessage());
        }

        // The failure callbacks read a timestamp back out of this id's characters 11 to 23.
        String randomId = AppUtils.generateRandomId(mobile, currentTime);
        String url = AppUtils
                .buildFileUrl(encodedFileName, contactDn, mobile, userId,
                        randomId, "2", "putmessage");

        Log.d("ImChatActivity", url);

        // Camera photos arrive as bytes. Everything else is read from disk here, and readFileBytes
        // returns null for a missing or unreadable file.
        if (imageBytes == null) {
            File file = new File(filePath);

            if (isAttachment) {
                // The extra fourth argument, the local path, is passed only for attachments.
                uploadTask.execute(url, fileName, readFileBytes(file), filePath);
            } else {
                uploadTask.execute(url, fileName, readFileBytes(file));
            }
        } else {
            uploadTask.execute(url, fileName, imageBytes);
        }
    }

    /**
     * Reads the whole file into memory in 1 KB chunks. It returns null when the file is missing or
     * a read fails.
     */
    private byte[] readFileBytes(File file) {
        byte[] bytes = null;

        if (file.exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int length;

                while ((length = fileInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }

                bytes = outputStream.toByteArray();
            } catch (Exception e) {
                Log.d("ImChatActivity", "Exception: " + e.getMessage());
            }
        }

        return bytes;
    }

    /**
     * Decodes the response with the platform default charset. It returns null for a null stream or
     * a read error, which the upload callbacks treat as no result.
     */
    private String readStreamAsString(InputStream is) {
        String result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int len = 0;

        if (is != null) {
            try {
                while ((len = is.read(buff)) != -1) {
                    baos.write(buff, 0, len);
                }

                result = new String(baos.toByteArray());
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Result of a picture or voice-clip upload. The JSON is parsed for err, local id, server id
     * and timestamp, and the message body is rebuilt as decoded name, "::", then the name as
     * received, the format messageClick splits on.
     */
    @Override
    public void onFileUploaded(InputStream is, String fileName) {
        Log.d("ImChatActivity", "上传成功！");
        String data = readStreamAsString(is);
        Log.d("ImChatActivity", "上传结果 - " + data);

        if (data != null) {
            RespondSendInfo respondSendInfo = AppUtils.parseRespondSendInfo(data);
            final String localId = respondSendInfo.getLocalID();
            // Example: for a received "YS5hbXI=" the body becomes "a.amr::YS5hbXI=", so the ".amr"
            // check and index 1 both work.
            final String messageName = AppUtils.base64Decode(fileName) + "::" + fileName;
            Log.d("ImChatActivity", "文件名 - " + messageName);

            // Upload callbacks are handled off the UI thread. addOutgoingMessage touches views, so both
            // outcomes are posted with runOnUiThread.
            if (respondSendInfo.getErr() == 0) {
                final long timeStamp = respondSendInfo.getTimeStamp();
                final String serverId = respondSendInfo.getServerID();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addOutgoingMessage(messageName, timeStamp, "2", 200, localId, serverId);
                    }
                });
            } else {
                // A failed upload has no server timestamp, so the time is read from characters 11
                // to 23 of the local id, as in onSendFailed.
                final long timeStamp = Long.parseLong(localId.substring(11, 24));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addOutgoingMessage(messageName, timeStamp, "2", 400, localId, null);
                    }
                });
            }
        }
    }

    /**
     * Result of an attachment upload. Unlike onFileUploaded, the stored body is the file's local
     * path, not the "name::encoded" form.
     */
    @Override
    public void onAttachmentUploaded(InputStream is, String filePath) {
        Log.d("ImChatActivity", "上传文件成功！");
        String data = readStreamAsString(is);
        Log.d("ImChatActivity", "上传结果 - " + data);

        if (data != null) {
            RespondSendInfo respondSendInfo = AppUtils.parseRespondSendInfo(data);
            final String localId = respondSendInfo.getLocalID();

            Log.d("ImChatActivity", "文件路径 - " + filePath);
            if (respondSendInfo.getErr() == 0) {
                final long timeStamp = respondSendInfo.getTimeStamp();
                final String serverId = respondSendInfo.getServerID();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The full path becomes the message body.
                        addOutgoingMessage(filePath, timeStamp, "2", 200, localId, serverId);
                    }
                });
            } else {
                final long timeStamp = Long.parseLong(localId.substring(11, 24));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addOutgoingMessage(filePath, timeStamp, "2", 400, localId, null);
                    }
                });
            }
        }
    }

    /**
     * Connection errors are ignored. No message is added, and the input box keeps its text.
     */
    @Override
    public void onConnectionError() {
        // DO NOTHING
    }

    /**
     * A dialog needs the window to have focus, so the message falls back to a toast when it does
     * not.
     */
    private void showMessage(String text) {
        if (this.hasWindowFocus()) {
            ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstanceWithMessage(
                    StyledDialogFragment.DialogType.singleButton, text);
            dialogFragment.show(getFragmentManager(), "");

        } else {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only logs the failure. No failed message row is added on this path.
     */
    @Override
    public void onUploadFailed(String message) {
        Log.d("ImChatActivity", message);
    }
}

/*
 * Keeps the conversation list: one row per remote dn, built from the stored message history and
 * the cached check list, and kept current by callbacks. An "init_message" broadcast starts the
 * first build; it also adds this fragment as the history manager's new-message listener. Incoming
 * peer updates, contact updates, sent messages and answers from checkNumHelper then add rows or
 * move them. All of these edit the shared conversations and conversationDns lists and then hand
 * the rows to the adapter through showConversations. Rows built before the view exists are handed
 * to the new adapter in onCreateView.
 */
package cynenor.com.cynenor.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cynenor.com.cynenor.Activity.ImChatActivity;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.adapter.ConversationAdapter;
import cynenor.com.cynenor.callback.CheckNumView;
import cynenor.com.cynenor.callback.ChatHost;
import cynenor.com.cynenor.bean.CheckInfo;
import cynenor.com.cynenor.bean.ConversationInfo;
import cynenor.com.cynenor.bean.MessageInfo;
import cynenor.com.cynenor.comparator.ChatTimeComparator;
import cynenor.com.cynenor.helper.CheckNumHelper;
import cynenor.com.cynenor.helper.ImHistoryManager;
import cynenor.com.cynenor.helper.InfoCache;
import cynenor.com.cynenor.storage.DnRecordManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Conversation list screen. conversations holds the rows, newest first after each change.
 * conversationDns holds every dn that has a row; a dn still waiting for a number check is not in
 * it, so a new message of that dn adds its row.
 */
public class MessageFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        ImChatActivity.ChatListener,
        CheckNumView, ChatHost {

    private ListView listView;
    private ConversationAdapter adapter;
    private Context context;
    private SwipeRefreshLayout refreshLayout;
    private InitReceiver initReceiver;

    private ArrayList<ConversationInfo> conversations = new ArrayList<>();
    private ArrayList<String> conversationDns = new ArrayList<>();
    /**
     * These are used as per-pass flags, not as lasting state; each loop resets them to false after
     * each item.
     */
    private boolean matchedSender, matchedCheck;
    private ImHistoryManager historyManager = ImHistoryManager.getInstance();
    private ChatTimeComparator comparator = new ChatTimeComparator();

    private CheckNumHelper checkNumHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("init_message");
        initReceiver = new InitReceiver();
        // The receiver is unregistered after the first build in initConversations, or in onDetach
        // if no build has happened yet.
        this.context.registerReceiver(initReceiver, intentFilter);

        // The listener is static on ImChatActivity and is cleared in onDetach. onMessageSent
        // reaches this fragment through it.
        ImChatActivity.setChatListener(this);
        // The helper answers through the CheckNumView methods showCheckInfo and showNotFound.
        checkNumHelper = new CheckNumHelper(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // initConversations nulls the field after it unregisters the receiver. This guard prevents
        // a second unregister, which Android rejects with an IllegalArgumentException.
        if (initReceiver != null) {
            context.unregisterReceiver(initReceiver);
        }
        historyManager.removeNewMessageListener(this);
        ImChatActivity.clearChatListener();
        // initConversations checks this null, so a build after detach skips the unregister.
        context = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        listView = (ListView) view.findViewById(R.id.conversation_list);

        // Built from the context kept in onAttach, so the fragment must be attached before its
        // view is created.
        adapter = new ConversationAdapter(context);
        // A recreated view gets the rows already built.
        adapter.setConversations(conversations);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ImChatActivity.class);
                // Positions map straight into the adapter's rows, and those rows are this
                // fragment's conversations list.
                ConversationInfo record = adapter.getConversation(position);
                intent.putExtra("displayName", record.getName());
                intent.putExtra("dn", record.getDn());
                intent.putExtra("mobile", record.getMobile());
                // Added because the intent is started with the context saved at attach time.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_chat_log);
        refreshLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // A pull only stops the spinner; it does not reload any rows.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Called once per "init_message" broadcast. Unregistering the receiver afterwards keeps later
     * broadcasts from building the rows a second time.
     */
    public void initConversations() {
        ArrayList<CheckInfo> checkList = InfoCache.getInstance().getCheckList();
        loadConversations(checkList);

        if (context != null && initReceiver != null) {
            context.unregisterReceiver(initReceiver);
            initReceiver = null;
        }
        historyManager.registerNetworkReceiver();
    }

    /**
     * Pairs each stored message with the check entry of the same non-empty dn. A dn with no entry
     * goes to checkNumHelper once and is answered in showCheckInfo. Only a dn given a row lands in
     * conversationDns, so later callbacks treat it as known.
     */
    private void loadConversations(ArrayList<CheckInfo> checkList) {
        List<MessageInfo> messageList = historyManager.getMessageList();
        List<String> checkedDns = new ArrayList<>();
        // With no stored messages nothing is added, but the existing rows are still sorted and
        // shown.
        if (messageList.size() > 0) {
            for (MessageInfo message : messageList) {
                String dn = message.getRemoteDn();
                for (CheckInfo checkInfo : checkList) {
                    String remoteDn = checkInfo.getDn();
                    if (remoteDn != null && !"".equals(remoteDn)
                            && dn.equals(remoteDn)
                            ) {
                        String displayName = checkInfo.getName();
                        String mobile = checkInfo.getMobile();
                        long sendTime = message.getSendTime();
                        String body = message.getBody();
                        boolean news;
                        String type;
                        type = message.getType();
                        // A news code of 10 sets the row's news flag; any other value clears it.
                        if (message.getNews() == 10) {
                            news = true;
                        } else {
                            news = false;
                        }

                        // The dn is added to conversationDns only after the inner loop. Later
                        // messages of the same dn then skip, so the first stored message supplies
                        // the row. Example: with messages A1, A2 for dn A, the row shows A1.
                        if (!conversationDns.contains(dn)) {
                            addConversation(displayName, remoteDn, mobile, sendTime, body, news, type);
                        }
                        matchedCheck = true;
                    }
                }
                // Unknown dn: ask once for the number behind it
                if (!matchedCheck && !checkedDns.contains(dn)) {
                    checkedDns.add(dn);
                    // checkedDns is local, so an unknown dn is asked about at most once per build,
                    // however many of its messages are stored.
                    checkNumHelper.checkNumber(dn);
                }
                if (matchedCheck && !conversationDns.contains(dn)) {
                    conversationDns.add(dn);
                }
                // Cleared here so the next message starts unmatched.
                matchedCheck = false;
            }
        }
        // Rows were pushed to index 0 in message order, so this sort sets the order actually
        // shown.
        Collections.sort(conversations, comparator);
        showConversations(conversations);
    }

    /**
     * Answer for a dn sent to checkNumHelper. The mobile doubles as display name, and the first
     * stored message of that dn supplies its row, unless a new message has given it one already. A
     * mobile-to-dn record is written only if none exists for that mobile.
     */
    @Override
    public void showCheckInfo(CheckInfo checkInfo) {
        String dn = checkInfo.getDn();
        String mobile = checkInfo.getMobile();

        List<MessageInfo> messageList = historyManager.getMessageList();
        for (MessageInfo message : messageList) {
            String msg_dn = message.getRemoteDn();
            // Adding the dn at the end of this block makes every later message of the same dn skip
            // it, so only one row is made.
            if (dn.equals(msg_dn) && !conversationDns.contains(dn)) {
                String displayName = mobile;
                long sendTime = message.getSendTime();
                String body = message.getBody();
                String type;
                boolean news;
                if (message.getNews() == 10) {
                    news = true;
                } else {
                    news = false;
                }
                type = message.getType();
                addConversation(displayName, dn, mobile, sendTime, body, news, type);
                conversationDns.add(dn);
            }
        }

        // Sorted before the record write and the display, like the end of loadConversations.
        Collections.sort(conversations, comparator);

        if (DnRecordManager.getInstance().getRecord(mobile) == null) {
            DnRecordManager.getInstance().appendRecord(mobile, dn);
        }

        showConversations(conversations);
    }

    /**
     * A dn the helper cannot resolve gets no row and stays out of conversationDns, so a later new
     * message from it can still add one.
     */
    @Override
    public void showNotFound() {

    }

    @Override
    public void onPeerListUpdated(List<String> dnList) {
        // A null or empty list changes nothing and leaves the adapter untouched.
        if (dnList != null && dnList.size() > 0) {
            for (String dn : dnList) {
                // A known dn has its row refreshed and moved to the top. An unknown dn gets a new
                // row built from its last message.
                if (conversationDns.contains(dn)) {
                    for (int i = 0; i < conversations.size(); i++) {
                        ConversationInfo record = conversations.get(i);
                        if (dn.equals(record.getDn())) {
                            conversations.remove(record);
                            // An incoming update always turns on the news mark, whatever the
                            // message's news code.
                            record.setShowNews(true);
                            // The unread-side call is tried first, and the true variant is used
                            // only when it returns null. In both cases the last element is taken
                            // as the latest message.
                            List<MessageInfo> messageList = historyManager.getMessages(dn, false);
                            if (messageList == null) {
                                messageList = historyManager.getMessages(dn, true);
                            }

                            long sendTime = messageList.get(messageList.size() - 1).getSendTime();
                            String body = messageList.get(messageList.size() - 1).getBody();
                            String type = messageList.get(messageList.size() - 1).getType();
                            String msgType = getMsgType(body, type);
                            record.setMsgType(msgType);
                            record.setLastestNew(body);
                            record.setChatTime(sendTime);
                            // Moving the row from i to index 0 shifts only earlier rows, so rows
                            // still to be visited keep their positions.
                            conversations.add(0, record);
                        }
                    }
                } else {
                    List<MessageInfo> messageList = historyManager.getMessages(dn, false);
                    if (messageList == null) {
                        messageList = historyManager.getMessages(dn, true);
                    }

                    MessageInfo message = messageList.get(messageList.size() - 1);
                    // A new dn is matched to the check list by the sender's mobile, not by the dn.
                    String mobile = message.getSenderMobile();
                    boolean news;
                    if (message.getNews() == 10) {
                        news = true;
                    } else {
                        news = false;
                    }
                    ArrayList<CheckInfo> checkList = InfoCache.getInstance().getCheckList();
                    for (CheckInfo checkInfo : checkList) {
                        if (mobile.equals(checkInfo.getMobile())) {
                            String displayName = checkInfo.getName();
                            long sendTime = message.getSendTime();
                            String body = message.getBody();
                            String type;
                            type = message.getType();
                            addConversation(displayName, dn, mobile, sendTime, body, news, type);
                            // Unlike showCheckInfo, this writes the mobile-to-dn record without
                            // first checking for an existing one.
                            DnRecordManager.getInstance().appendRecord(mobile, dn);
                            matchedSender = true;
                        }
                    }
                    // With no match by mobile, the mobile becomes the display name and no record
                    // is written.
                    if (!matchedSender) {
                        String displayName = message.getSenderMobile();
                        long sendTime = message.getSendTime();
                        String body = message.getBody();
                        String type;
                        type = message.getType();
                        addConversation(displayName, dn, mobile, sendTime, body, news, type);
                    }
                    matchedSender = false;
                    // From here on, further updates for this dn take the refresh-and-move branch
                    // above.
                    conversationDns.add(dn);
                }
            }
            // Rows are not sorted here; new and refreshed rows already sit at index 0.
            showConversations(conversations);
        }
    }

    @Override
    public void onMessagesLoaded(boolean result) {

    }

    @Override
    public void onContactUpdated(String dn, boolean isNew) {
        // Updates the row in place. The row keeps its position, and isNew decides the news mark.
        for (ConversationInfo record : conversations) {
            if (dn.equals(record.getDn())) {
                record.setShowNews(isNew);
                List<MessageInfo> messageList = historyManager.getMessages(dn, false);
                if (messageList == null) {
                    messageList = historyManager.getMessages(dn, true);
                }

                long sendTime = messageList.get(messageList.size() - 1).getSendTime();
                String body = messageList.get(messageList.size() - 1).getBody();
                String type = messageList.get(messageList.size() - 1).getType();
                String msgType = getMsgType(body, type);
                record.setMsgType(msgType);
                record.setLastestNew(body);
                record.setChatTime(sendTime);
            }
        }
        showConversations(conversations);
    }

    @Override
    public void onPeerListChanged(List<String> dnList) {
        onPeerListUpdated(dnList);
    }

    /**
     * Before onCreateView the adapter is null and only the lists change. The rows reach the
     * adapter when the view is built.
     */
    public void showConversations(ArrayList<ConversationInfo> list) {
        if (adapter != null) {
            adapter.setConversations(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMessageSent(String displayName, String mobile, MessageInfo messageInfo) {
        String dn = messageInfo.getRemoteDn();
        if (conversationDns.contains(dn)) {
            for (int i = 0; i < conversations.size(); i++) {
                ConversationInfo record = conversations.get(i);
                // The row must match both the mobile and the dn, so a row stored under another
                // mobile for this dn is not moved.
                if (mobile.equals(record.getMobile()) && dn.equals(record.getDn())) {
                    conversations.remove(record);
                    // The user's own message clears the news mark.
                    record.setShowNews(false);
                    // Only the true variant is read here, with no fallback to the other call.
                    List<MessageInfo> messageList = historyManager.getMessages(dn, true);
                    long sendTime = messageList.get(messageList.size() - 1).getSendTime();
                    String body = messageList.get(messageList.size() - 1).getBody();
                    String type = messageList.get(messageList.size() - 1).getType();
                    String msgType = getMsgType(body, type);
                    record.setMsgType(msgType);
                    record.setLastestNew(body);
                    record.setChatTime(sendTime);
                    conversations.add(0, record);
                }
            }
        } else {
            // A first message to a new dn builds its row from the sent message itself, with the
            // news flag off.
            long sendTime = messageInfo.getSendTime();
            String body = messageInfo.getBody();
            String type = messageInfo.getType();
            addConversation(displayName, dn, mobile, sendTime, body, false, type);
            conversationDns.add(dn);
        }
        showConversations(conversations);
    }

    /**
     * Every new row goes to index 0. loadConversations and showCheckInfo sort afterwards; the live
     * callbacks leave new rows at the top.
     */
    private void addConversation(String displayName, String dn, String mobile, long sendTime, String body, boolean isNews, String type) {
        ConversationInfo record = new ConversationInfo();

        record.setName(displayName);
        record.setDn(dn);
        record.setMobile(mobile);
        record.setChatTime(sendTime);
        record.setLastestNew(body);
        record.setShowNews(isNews);

        String msgType = getMsgType(body, type);
        record.setMsgType(msgType);
        conversations.add(0, record);
    }

    // Preview label for the message; type "1" gets none
    private String getMsgType(String body, String type) {
        // Checks run in order, so ".amr" wins over the image suffixes. Example: type "2" with body
        // "clip.amr" gives the voice label. Body "pic.PNG" gives the image label, while "pic.jpeg"
        // and "pic.Jpg" fall through to the file label.
        if ("1".equals(type)) {
            return "";
        } else {
            if (body.contains(".amr")) {
                return "[语音消息]";
            } else if (body.contains(".jpg") || body.contains(".png") ||
                    body.contains(".JPG") || body.contains(".PNG")) {
                return "[图片]";
            } else {
                return "[文件]";
            }
        }
    }

    class InitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The listener is added before the build, so updates that come once the rows exist
            // reach this fragment. It is removed in onDetach.
            historyManager.addNewMessageListener(MessageFragment.this);
            initConversations();
        }
    }
}

/*
 * Keeps the in-memory state of instant-message conversations and moves messages between the
 * server, the database and the screens. Server pushes and network reconnects call
 * MessageHelper.fetchMessages, and its reply comes back through onMessagesReceived. That method
 * queues file downloads, stores each message, records it as unread, and notifies ChatHost
 * listeners and the notification bar. Database reads and writes run on a five-thread pool and
 * report back through messageHandler, which sorts loaded messages into readMessages by remote DN
 * and counts successful inserts per table suffix. peerDnList, the read and unread maps and
 * newCount are shared by these paths. release tears the singleton down, and the next getInstance
 * builds a new one.
 */
package cynenor.com.cynenor.helper;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.ImFileConfig;
import cynenor.com.cynenor.bean.MessageInfo;
import cynenor.com.cynenor.callback.CallLogListener;
import cynenor.com.cynenor.callback.ChatHost;
import cynenor.com.cynenor.callback.DownloadView;
import cynenor.com.cynenor.callback.MessageReceiver;
import cynenor.com.cynenor.comparator.ChatTimeComparator;
import cynenor.com.cynenor.storage.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import us.talnevel.sdk.CoreService;
import us.talnevel.sdk.IMPMessageReceivedListener;

/**
 * @className ImHistoryManager
 * @func IM消息管理类
 */
public class ImHistoryManager implements DownloadView, MessageReceiver, IMPMessageReceivedListener {

    /**
     * Single shared instance, created lazily by getInstance and set back to null by release.
     */
    private static ImHistoryManager instance;
    /**
     * Messages received since the last resetNewCount, summed over every non-empty server batch;
     * shown in the notification that covers several conversations.
     */
    private int newCount = 0;// 消息数量
    private ChatTimeComparator timeComparator = new ChatTimeComparator();
    private NetworkChangeReceiver networkReceiver;
    /**
     * ChatHost listeners told when the peer list changes or a load finishes; addNewMessageListener
     * keeps each one at most once.
     */
    private ArrayList<ChatHost> newMessageListeners = new ArrayList<ChatHost>();
    /**
     * Latest message of each conversation; replaced only by a load with a null remote DN, which is
     * what loadLatestMessages sends.
     */
    private List<MessageInfo> messageList = new ArrayList<>();
    /**
     * Receives results from the pool threads. what 1 carries a loaded message list, with its
     * remote DN in the data bundle. what 2 carries the peer DN of a row that was inserted.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String remoteDn = msg.getData().getString("remoteDn");
                    // A null DN marks the load of the latest-messages table. That load replaces
                    // messageList and broadcasts init_message before the messages are sorted into
                    // conversations.
                    if (remoteDn == null) {
                        messageList = (List<MessageInfo>) msg.obj;
                        Intent in = new Intent();
                        in.setAction("init_message");
                        App.getInstance().sendBroadcast(in);
                    }
                    dispatchMessages((List<MessageInfo>) msg.obj, remoteDn);
                    break;
                case 2:
                    String peerDn = msg.obj.toString();
                    // Counts inserts by the last character of the peer DN, the same suffix
                    // insertMessage uses to pick table_im_ plus suffix. For peer DN 1007 the key
                    // is 7, and its count goes from 0 to 1 on the first insert.
                    String table = peerDn.substring(peerDn.length() - 1);
                    // insertedCounts is null after release, so it is rebuilt here before counting.
                    if (insertedCounts == null) {
                        insertedCounts = new HashMap<String, Integer>();
                    }
                    Integer insertedCount = insertedCounts.get(table);
                    if (insertedCount == null) {
                        insertedCount = 0;
                    }
                    insertedCount++;
                    insertedCounts.put(table, insertedCount);
                    break;
            }
        }
    };
    /**
     * Receives onComplete results: type 1 for a picture with a null sizeText, and type 2 for any
     * other non-.amr file with its size text.
     */
    public interface DownloadListener {
        void onFileReady(int messageType, String localId, String sizeText);
    }
    /**
     * Messages per remote DN loaded from the database, newest first, plus those moved over by
     * moveUnreadToRead.
     */
    private HashMap<String, ArrayList<MessageInfo>> readMessages = new HashMap<>();
    /**
     * Messages per remote DN received from the server and not yet moved to the read map.
     */
    private HashMap<String, ArrayList<MessageInfo>> unreadMessages = new HashMap<>();
    /**
     * Remote DNs with new messages, most recently active last; read by the notification logic and
     * handed to ChatHost and tab listeners.
     */
    private ArrayList<String> peerDnList = new ArrayList<>();
    private DownloadListener downloadListener;
    private CallLogListener updateTabListener;
    /**
     * Successful conversation-table inserts keyed by DN suffix; filled by what 2 in
     * messageHandler.
     */
    private Map<String, Integer> insertedCounts;
    private Map<String, Integer> counts = new HashMap<>();
    private ExecutorService executor;

    private static DataBaseManager dataBaseManager;
    /**
     * Overload resolution picks the MessageReceiver constructor here, so this helper can only
     * fetch. Its weak reference stays reachable because instance holds this manager.
     */
    private MessageHelper messageHelper = new MessageHelper(this);
    private DownloadHelper downloadHelper = new DownloadHelper(this);

    /**
     * 构件者
     */
    public ImHistoryManager() {
        if (insertedCounts == null) insertedCounts = new HashMap<String, Integer>();
        // Up to five database tasks run at once, so tasks submitted one after another are not
        // guaranteed to finish in that order.
        executor = Executors.newFixedThreadPool(5);// 固定5个子线程
        dataBaseManager = DataBaseManager.getInstance();
        // From here on, server pushes arrive at receivedMessage.
        CoreService.getInstance().getIMPService().setIMPMessageReceivedListener(this);
    }

    /**
     * 单例模式
     * @return ImHistoryManager实例对象
     */
    public static synchronized ImHistoryManager getInstance() {
        // After release sets instance to null, the next call builds a fresh manager with a new
        // pool and database handle.
        if (instance == null) {
            instance = new ImHistoryManager();
        }
        return instance;
    }

    /**
     * 从数据库最新消息表获取消息
     */
    public void loadLatestMessages() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A null result sends nothing, so messageList and the listeners stay as they were.
                List<MessageInfo> messageInfos = dataBaseManager.getLatestMessages("table_lastest_new");
                if (messageInfos != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.obj = messageInfos;
                    msg.what = 1;
                    Bundle data = new Bundle();
                    // A null remoteDn tells messageHandler that this is the whole latest-messages
                    // list.
                    data.putString("remoteDn", null);
                    msg.setData(data);
                    messageHandler.sendMessage(msg);
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * @func 注册网络变化的监听广播
     */
    public void registerNetworkReceiver() {
        Log.d("ImHistoryManager", "get new message list from server");
        // The receiver fetches messages whenever a connectivity broadcast finds the active network
        // connected; release unregisters it.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);// 注册一个监听连接状态的intentFilter
        networkReceiver = new NetworkChangeReceiver();// 实例化
        App.getInstance().registerReceiver(networkReceiver, intentFilter);// 注册过滤器
    }

    /**
     * @func 收到消息通知时从服务器获取消息
     */
    @Override
    public void receivedMessage() {
        Log.d("ImHistoryManager", "receive message");
        // The result arrives asynchronously in onMessagesReceived.
        messageHelper.fetchMessages();
    }

    /**
     * @func received message success
     * @param serverMessages
     */
    @Override
    public void onMessagesReceived(String serverMessages) {
        Log.d("ImHistoryManager", "received message success");
        // An empty JSON array from the server means nothing new; any other text is parsed as a
        // message list.
        if (!"[]".equals(serverMessages)) {
            ArrayList<MessageInfo> messageInfoList = AppUtils.parseMessageList(serverMessages);
            newCount += messageInfoList.size();
            for (MessageInfo messageInfo : messageInfoList) {
                String peerDn = messageInfo.getSenderMobile();
                String remoteDn = messageInfo.getPeerDn();
                String localId = AppUtils.generateRandomId(peerDn, messageInfo.getSendTime());
                // Type 2 is a file message. Its body holds a file name and a Base64-encoded
                // address separated by ::, the file is downloaded under imFileDir, and completion
                // is reported later through onComplete.
                if ("2".equals(messageInfo.getType())) {
                    String fileContent = messageInfo.getBody();//文件数据（名称：地址）
                    // Only the last path segment of the sent name is used, so the download lands
                    // directly in imFileDir.
                    String filename = toBaseFileName(fileContent.split("::")[0]);//文件名
                    String showName = AppUtils.base64Decode(fileContent.split("::")[1]);//完整文件地址
                    /**
                     * 保存文件
                     */
                    downloadHelper.downloadFileTo(filename, showName, localId, ImFileConfig.imFileDir);// 开始下载到指定目录
                }
                // Every received message gets a local id built from sender and send time, send
                // status 200, and news flag 10, the value dispatchMessages treats as new.
                messageInfo.setLocalID(localId);// 设置本地消息id
                messageInfo.setRemoteDn(remoteDn);
                messageInfo.setSendByMe(1);
                messageInfo.setNews(10);// 新消息
                messageInfo.setSendStatus(200);
                // Stored in the database on the pool and held as unread in memory. insertMessage
                // ignores an empty remote DN, but addUnreadMessage still keeps it.
                insertMessage(remoteDn, messageInfo);
                addUnreadMessage(remoteDn, messageInfo);
                // Moves a non-empty DN to the end, so the list stays ordered by latest activity;
                // an empty DN is appended again each time.
                if(peerDnList.contains(remoteDn)&&!"".equals(remoteDn)){
                    peerDnList.remove(remoteDn);
                }
                peerDnList.add(remoteDn);// 同一个不同号码放入peerDnList为了刷新消息联系人
            }
            // 为消息更新通知栏
            if (App.getInstance().isInBackground()) {
                notifyNewMessages(messageInfoList, peerDnList);
            }
            // 通知新消息监听者刷新消息联系人
            if (newMessageListeners.size() > 0) {
                for (ChatHost listener : newMessageListeners) {
                    listener.onPeerListUpdated(peerDnList);
                }
            }
        }
    }

    /**
     * @func 只保留文件名部分，不含目录
     * @param name 消息中的文件名
     */
    private static String toBaseFileName(String name) {
        // Backslashes count as directory separators too. For a\b/c.jpg the result is c.jpg, and a
        // name of . or .. yields the empty string.
        String base = new File(name.replace('\\', '/')).getName();
        if (".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    /**
     * @func 添加新消息监听
     * @param listener 函数接口
     */
    public void addNewMessageListener(ChatHost listener) {
        Log.d("ImHistoryManager", "addNewMessageListener : " + listener);
        // 如果NewMessageListeners里面没有则添加MessageListener对象
        if (!newMessageListeners.contains(listener)) {
            newMessageListeners.add(listener);
        }
    }

    /**
     * @func 移除新消息监听
     * @param listener 函数接口
     */
    public void removeNewMessageListener(ChatHost listener) {
        Log.d("ImHistoryManager", "removeNewMessageListener : " + listener);
        if (newMessageListeners.contains(listener)) {
            newMessageListeners.remove(listener);
        }
    }

    /**
     * @func 在通知栏显示新消息通知
     * @param messages
     * @param peerDnList
     */
    private void notifyNewMessages(ArrayList<MessageInfo> messages, ArrayList<String> peerDnList) {
        // The previous message notification is cancelled before a new one is shown.
        NotificationHelper.cancelMessageNotification(App.getContext());
        // With one active peer, shows the last message of this batch under that peer's DN. With
        // peers A and B it instead shows 2 conversations and newCount messages.
        if (peerDnList.size() == 1) {
            String peerDn = peerDnList.get(peerDnList.size() - 1);
            String messageText = messages.get(messages.size() - 1).getBody();
            String senderDn = messages.get(messages.size() - 1).getSenderMobile();
            NotificationHelper.showMessageNotification(App.getContext(), peerDn, senderDn, messageText);
        } else {
            NotificationHelper.showNewsNotification(App.getContext(), peerDnList.size(), newCount);
        }
    }

    /**
     * @func 未读消息数据
     * @param remoteDn
     * @param currentMessage
     */
    public void addUnreadMessage(String remoteDn, MessageInfo currentMessage) {
        // Appends to the DN's existing unread list or starts a new one; the put only matters for a
        // new list.
        ArrayList<MessageInfo> receivedMessage = getMessages(remoteDn, false);//未读
        if (receivedMessage == null) {
            receivedMessage = new ArrayList<>();
        }
        receivedMessage.add(currentMessage);
        unreadMessages.put(remoteDn, receivedMessage);
    }

    /**
     * @func 已读消息数据
     * @param remoteDn
     * @param currentMessage
     */
    public void addReadMessage(String remoteDn, MessageInfo currentMessage) {
        // Same as addUnreadMessage, but for the read map.
        ArrayList<MessageInfo> receivedMessage = getMessages(remoteDn, true);//已读
        if (receivedMessage == null) {
            receivedMessage = new ArrayList<>();
        }
        receivedMessage.add(currentMessage);
        readMessages.put(remoteDn, receivedMessage);
    }

    /**
     * @func 通过Dn获取消息
     * @param remoteDn 呼叫者号码
     * @param isRead true 为已读，false 为未读
     * @return 以ArrayList<MessageInfo>形式返回
     */
    public synchronized ArrayList<MessageInfo> getMessages(String remoteDn, boolean isRead) {
        // Returns null when the DN has no list yet; the add methods then create one.
        return isRead ? readMessages.get(remoteDn) : unreadMessages.get(remoteDn);
    }

    /**
     * @func 清除小红点(未读变已读)
     * @param remoteDn 需要清除的Dn
     */
    public void moveUnreadToRead(String remoteDn) {
        Log.d("ImHistoryManager", "未读列表 --> 已读列表");
        ArrayList<MessageInfo> unreadInfo = getMessages(remoteDn, false);
        ArrayList<MessageInfo> readInfo = getMessages(remoteDn, true);
        if (readInfo == null) {
            readInfo = new ArrayList<>();
        }
        // With no unread list for the DN, addAll throws NullPointerException, which is caught and
        // logged, leaving both maps as they were.
        try {
            readInfo.addAll(unreadInfo);
            readMessages.put(remoteDn, readInfo);
            unreadMessages.remove(remoteDn);
        } catch (Exception e) {
            Log.d("ImHistoryManager", "移动未读消息列表 - " + e.toString() + ": " + e.getMessage());
        }
    }

    /**
     * Returns the live field, so a caller's changes affect notifications and listeners.
     */
    public ArrayList<String> getPeerDnList() {
        return peerDnList;
    }

    public List<MessageInfo> getMessageList() {
        return messageList;
    }

    public Map<String, Integer> getInsertedCounts() {
        return insertedCounts;
    }
    public Map<String, Integer> getCounts() {
        return counts;
    }

    /**
     * Drops the peer and the first empty-DN entry, then passes the remaining list to the tab
     * listener if one is set.
     */
    public void removePeer(String peerDn) {
        peerDnList.remove(peerDn);
        if (peerDnList.contains("")) {
            peerDnList.remove("");
        }
        if (updateTabListener != null) {
            updateTabListener.updateTab(peerDnList);
        }
    }

    // 网络连接变化的监听器，get new message list from server
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 判断网络是否连接
            ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)// 为移动网络类型
                    Log.d("ImHistoryManager", "当前网络： " + networkInfo.getTypeName());
                else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)// 为WiFi网络类型
                    Log.d("ImHistoryManager", "当前网络：" + networkInfo.getTypeName());
                // Comparing ordinals matches comparing the State values; only a connected network
                // triggers a fetch.
                if (networkInfo.getState().ordinal() == NetworkInfo.State.CONNECTED.ordinal()) {
                    Log.d("ImHistoryManager", networkInfo.getTypeName() + " 网络可用");
                    getInstance().receivedMessage();// 如果网络可用，获取新消息
                }
            } else {
                Log.d("ImHistoryManager", "无网络可用");
            }
        }
    }

    /**
     * Only one tab listener is kept; setting a new one replaces the previous one.
     */
    public void setUpdateTabListener(CallLogListener listener) {
        Log.d("ImHistoryManager", "addUpdateTabListener : " + listener);
        updateTabListener = listener;
    }

    public void removeUpdateTabListener() {
        Log.d("ImHistoryManager", "removeUpdateTabListener");
        updateTabListener = null;
    }

    // 重置未读消息的数量，newCount()未读数量
    public void resetNewCount() {
        // Restarts the count shown in the multi-conversation notification from zero.
        newCount = 0;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Stops reconnect fetches, pushes and new pool tasks before the state is dropped; shutdown
        // still lets already queued tasks run.
        if (networkReceiver != null) {
            App.getInstance().unregisterReceiver(networkReceiver);// 取消监听
        }
        CoreService.getInstance().getIMPService().setIMPMessageReceivedListener(null);// no more pushes reach a released manager
        executor.shutdown();
        readMessages = null;
        unreadMessages = null;
        insertedCounts = null;
        counts = null;
        dataBaseManager.close();
        instance = null;
        // The next constructor call reassigns this static field from
        // DataBaseManager.getInstance().
        dataBaseManager = null;
    }

    /**
     * 获取会话里面的消息
     * @param table
     * @param remoteDn
     * @param offset
     */
    public void loadMessagesFromDb(final String table, final String remoteDn, final String offset) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // offset is handed to getMessagesPage as is; a null or empty page is still posted,
                // so listeners still get onMessagesLoaded.
                List<MessageInfo> messageInfos = dataBaseManager.getMessagesPage(table, offset);
                Message message = messageHandler.obtainMessage();
                message.what = 1;
                message.obj = messageInfos;
                Bundle data = new Bundle();
                // A non-null DN makes dispatchMessages keep only that conversation's records and
                // leaves messageList untouched.
                data.putString("remoteDn", remoteDn);
                message.setData(data);
                messageHandler.sendMessage(message);
            }
        };
        executor.execute(runnable);
    }

    /**
     * @func 先缓存该消息的数据库，然后根据不同的消息存储到各自的表中
     * @param peerDn 哪一个号发来的消息
     * @param msg 消息内容
     */
    public void insertMessage(final String peerDn, final MessageInfo msg) {
        // The table suffix below needs at least one character; substring(length - 1) would throw
        // on an empty DN.
        if ("".equals(peerDn)) {
            return;// a message without a peer DN belongs to no conversation table
        }
        // Conversations are spread over tables by the DN's last character, so DN 1007 goes to
        // table_im_7.
        final String table = "table_im_" + peerDn.substring(peerDn.length() - 1);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Queues the latest-table write as a separate task, so it may run before, during
                // or after the conversation-table write below.
                insertLatestMessage(msg);
                int rowId = dataBaseManager.saveMessage(false, table, msg);
                Log.d("ImHistoryManager", rowId + " - insert");
                // A row id of -1 is treated as a failed insert and is not counted.
                if (rowId != -1) {
                    Message message = messageHandler.obtainMessage();
                    message.what = 2;
                    message.obj = peerDn;
                    messageHandler.sendMessage(message);
                }
            }
        };
        executor.execute(r);
    }
    // 保存到最新消息表
    public void insertLatestMessage(final MessageInfo msg) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int rowId = dataBaseManager.saveMessage(true, "table_lastest_new", msg);
                Log.d("ImHistoryManager", rowId + " - other insert");
            }
        };
        executor.execute(r);
    }

    /**
     * 更新该会话消息的新消息标志
     * @param remoteDn
     * @param newFlag 新消息标志
     */
    public void updateNewFlag(final String remoteDn, final int newFlag) {
        // Needs a non-empty remoteDn; an empty one throws StringIndexOutOfBoundsException on the
        // calling thread before anything is queued.
        final String table = "table_im_" + remoteDn.substring(remoteDn.length() - 1);// 根据remoteDn最后一位来决定新消息标志放在哪个表中
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                // Only the new column is set; which rows change is up to updateMessages for this
                // table and DN.
                cv.put("new", newFlag);
                dataBaseManager.updateMessages(table, remoteDn, cv);
            }
        };
        executor.execute(r);
    }

    /**
     * 更新最新消息表中的新消息标志
     * @param remoteDn
     * @param newFlag 新消息标志
     */
    public void updateLatestNewFlag(final String remoteDn, final int newFlag) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("new", newFlag);
                dataBaseManager.updateLatestNew(remoteDn, cv);
            }
        };
        executor.execute(r);
    }

    /**
     * @func 数据解析准备（接收消息之前有哪个 Dn 就把该条消息放在哪个短信会话数组里面存着）
     * @param msgs 消息对象数组
     * @param remoteDn 呼叫者号码
     */
    private void dispatchMessages(List<MessageInfo> msgs, String remoteDn) {
        if (msgs != null && msgs.size() != 0) {
            // 遍历消息对象数组，每取一个出来，判断是否是已存在的dn，如果是已存在就向接收消息数组的该dn的数组里加入该消息，否则新加入一组已接消息的dn
            for (MessageInfo rec : msgs) {
                String key = rec.getRemoteDn();
                // With a DN given, records of other conversations are skipped; with null, every
                // record goes into its own conversation.
                if (remoteDn != null && !remoteDn.equals(key)) {
                    continue;
                }
                // 如果是新消息(news 为 10)，并且peerDnList(所有呼叫者号码)不包含该key(呼叫者Dn)，则加入
                if (rec.getNews() == 10 && !peerDnList.contains(key) && !"".equals(key)) {
                    peerDnList.add(key);
                }
                ArrayList<MessageInfo> infoArrayList = new ArrayList<>();
                // 数据存储之前进行判断
                if (key != null && !"".equals(key)) {
                    // The first record for a DN starts a one-item list. Later records go to the
                    // front unless a message with the same local id is already there: with [m1,
                    // m2], a copy of m2 changes nothing and a new m3 gives [m3, m1, m2].
                    if (!readMessages.containsKey(key)) {
                        infoArrayList = new ArrayList<>();
                        infoArrayList.add(0, rec);
                    } else {
                        // 取出此类型消息解析出来的MessageInfo数据集合，将消息序号都存入新的ArrayList
                        infoArrayList = readMessages.get(key);
                        ArrayList<String> localMessID = new ArrayList<>();
                        for (MessageInfo m : infoArrayList) {
                            localMessID.add(m.getLocalID());
                        }
                        //若无该相同序号则是新信息，将其解析数据存入数组中
                        if (!localMessID.contains(rec.getLocalID())) {
                            infoArrayList.add(0, rec);
                        }
                    }
                    readMessages.put(key, infoArrayList);
                }
            }
            // Listeners get onMessagesLoaded(true) for empty and non-empty results alike.
            if (newMessageListeners.size() > 0) {
                for (ChatHost listener : newMessageListeners) {
                    listener.onMessagesLoaded(true);
                }
            }
        } else {
            if (newMessageListeners.size() > 0) {
                for (ChatHost listener : newMessageListeners) {
                    listener.onMessagesLoaded(true);
                }
            }
        }

    }
    // 下载开始
    @Override
    public void onDownloadStart() {
        Log.d("ImHistoryManager", "开始下载");
    }
    // 等待中
    public void onDownloadQueued(String filename) {

    }
    // 下载成功
    @Override
    public void onComplete(String filename, String localid) {
        Log.d("ImHistoryManager", "下载成功");
        // .amr audio files are not reported. Names containing .jpg or .png in all lower or all
        // upper case count as pictures, so photo.JPG gives type 1 and report.pdf gives type 2 with
        // its size text.
        if (downloadListener != null && !filename.contains(".amr")) {/*不是音频之类的文件*/
            if (filename.contains(".jpg") || filename.contains(".png") || filename.contains(".JPG") || filename.contains(".PNG")) {
                int type = 1;// 1 为图片
                downloadListener.onFileReady(type, localid, null);
            } else {
                int type = 2;// 2 为文件
                String size = FileUtils.getFileSize(ImFileConfig.imFileDir + filename);
                downloadListener.onFileReady(type, localid, size);
            }
        }
    }
    // A download without a message id: every download here has one.
    @Override
    public void onComplete(String filename) {
    }
    // 下载中
    @Override
    public void onProgress(int progress) {
        Log.d("ImHistoryManager", "下载中 - " + progress);
    }
    // 下载失败
    @Override
    public void onFail(String message) {
        Log.d("ImHistoryManager", "下载失败");
    }

    /**
     * Only one download listener is kept; clearDownloadListener stops the onFileReady reports.
     */
    public void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    public void clearDownloadListener() {
        downloadListener = null;
    }
}

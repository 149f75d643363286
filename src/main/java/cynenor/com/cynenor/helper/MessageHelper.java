/*
 * Sends chat messages and fetches new ones over HTTP, reporting to callbacks held through weak
 * references. Each instance serves one role: the MessageClickListener constructor enables
 * sendMessage, the MessageReceiver constructor enables fetchMessages, and the other reference
 * stays null. sendMessage posts a JSON body and reports onSendSuccess or onSendFailed.
 * fetchMessages passes the raw response to onMessagesReceived.
 */
package cynenor.com.cynenor.helper;

import android.text.TextUtils;
import android.util.Log;

import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.bean.RespondSendInfo;
import cynenor.com.cynenor.callback.MessageClickListener;
import cynenor.com.cynenor.callback.MessageReceiver;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

import us.talnevel.sdk.HttpRequestListener;
import us.talnevel.sdk.HttpService;

/**
 * @className MessageHelper
 * @func send/receive message
 */
public class MessageHelper {

    /**
     * Only one of these two references is set per instance, so sendMessage needs the send
     * constructor and fetchMessages needs the fetch constructor; the other role dereferences a
     * null field.
     */
    private WeakReference<MessageClickListener> sendCallbackRef;
    private WeakReference<MessageReceiver> fetchCallbackRef;

    /**
     * send message
     * @param sendCallback callback response
     */
    public MessageHelper(MessageClickListener sendCallback) {
        sendCallbackRef = new WeakReference<MessageClickListener>(sendCallback);
    }

    /**
     * fetch message
     * @param fetchCallback 接收消息回调
     */
    public MessageHelper(MessageReceiver fetchCallback) {
        fetchCallbackRef = new WeakReference<MessageReceiver>(fetchCallback);
    }

    /**
     * @func 发送消息
     * @param remoteDn 联系人的Dn
     * @param remoteMobile 联系人的号码
     * @param senderMobile 本机号码
     * @param message 消息内容
     * @param localId 本地消息id
     */
    public void sendMessage(String remoteDn, String remoteMobile, String senderMobile, String message, String localId) {
        MessageClickListener listener = sendCallbackRef.get();
        if (listener != null) {
          // The fixed arguments 1 and putmessage go to buildCallUrl; the message text travels in
          // the POST body, not in the URL.
          String url = AppUtils.buildCallUrl(remoteDn, remoteMobile, senderMobile, localId, "1", "putmessage");
            postMessage(url, message, localId);
        }
    }

    /**
     * 获取消息
     */
    public void fetchMessages() {
        MessageReceiver listener = fetchCallbackRef.get();
        if (listener != null) {
            String url = AppUtils.buildSimpleActionUrl("getmessage");
            requestMessages(url);
        }
    }

    /**
     * @func post message
     * @param url 请求地址
     */
    private void postMessage(final String url, final String message, final String localId) {
        final MessageClickListener listener = sendCallbackRef.get();
        // The body is a JSON object with a single message field; if adding it fails, the error is
        // logged and the object is sent as it stands.
        JSONObject object = new JSONObject();
        if (listener != null) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    object.put("message", message);
                } catch (Exception e) {
                    Log.d("MessageHelper", e.toString() + ": " + e.getMessage());
                }
                HttpService.getInstance().makePostRequest(url, object.toString(), new HttpRequestListener() {
                    @Override
                    public void onRequestDone(int httpStatus, int curlResult, String response) {
                        // Success needs curlResult 0, a parsed reply and err 0. The reply fields
                        // plus the original text go to onSendSuccess, and every other outcome
                        // calls onSendFailed with the text and local id.
                        if (curlResult == 0 && response != null) {
                            Log.d("MessageHelper - s", "send success " + response);
                            RespondSendInfo info = AppUtils.parseRespondSendInfo(response);
                            if (info != null) {
                                if (info.getErr() == 0) {
                                    Map<String, String> map = AppUtils.toMap(info);
                                    map.put("message", message);
                                    listener.onSendSuccess(map);
                                } else {
                                    Log.d("MessageHelper", info.getErr() + " - " + info.getMsg());
                                    listener.onSendFailed(message, localId);
                                }
                            } else {
                                Log.d("MessageHelper", "responds is emtry");
                                listener.onSendFailed(message, localId);
                            }
                        } else {
                            Log.d("MessageHelper", "i1" + curlResult);
                            listener.onSendFailed(message, localId);
                        }
                    }
                });
            } else {
                Log.d("MessageHelper", "start send Request aURL is empty.");
            }
        }
    }

    /**
     * @func request messages
     * @param url 请求地址
     */
    private void requestMessages(final String url) {
        // The receiver is captured by the callback, which holds it strongly until the reply
        // arrives.
        final MessageReceiver receiver = fetchCallbackRef.get();
        if (receiver != null) {
            if (!TextUtils.isEmpty(url)) {
                HttpService.getInstance().makeRequest(url, new HttpRequestListener() {
                    @Override
                    public void onRequestDone(int httpStatus, int curlResult, String response) {
                        if (curlResult == 0 && response != null) {
                            try {
                                // Any exception thrown by onMessagesReceived, for example while
                                // parsing the list, is caught and logged here and does not
                                // propagate into HttpService's callback.
                                receiver.onMessagesReceived(response);
                            } catch (Exception e) {
                                Log.d("MessageHelper", e.toString() + ": " + e.getMessage());
                            }
                        } else {
                            // A failed request only logs curlResult; nothing is retried and the
                            // receiver is not called.
                            Log.d("MessageHelper", curlResult + "");
                        }
                    }
                });
            } else {
                Log.d("MessageHelper", "startRequest aURL is empty.");
            }
        }
    }
}

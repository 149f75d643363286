/*
 * Sends a login request, either by account and password or by scanned QR data, and reports the
 * outcome to a LoginListener held through a weak reference. Both entry points call onRequestStart
 * and then share one HTTP path. Its callback stores the request URL and raw response, parses the
 * reply, and calls onLoginSuccess with registration parameters or onLoginFailed with a localized
 * reason.
 */
package cynenor.com.cynenor.helper;

import android.text.TextUtils;
import android.util.Log;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.bean.RequestInfo;
import cynenor.com.cynenor.callback.LoginListener;

import java.lang.ref.WeakReference;
import java.util.Map;

import us.talnevel.sdk.HttpRequestListener;
import us.talnevel.sdk.HttpService;

/**
 * @className LoginHelper
 * @func 登录请求
 */
public class LoginHelper {

    /**
     * A weak reference does not keep the listener alive; once it has been collected, each method
     * does nothing.
     */
    private WeakReference<LoginListener> listenerRef;

    public LoginHelper(LoginListener listener) {
        listenerRef = new WeakReference<LoginListener>(listener);
    }

    /**
     * 密码方式登陆
     * @param account
     * @param password
     */
    public void loginByAccount(String account, String password) {
        LoginListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRequestStart();
            String url = AppUtils.buildLoginUrl(account, password);
            sendLoginRequest(url);
        }
    }

    /**
     * 扫码登录
     * @param data   json数据形式
     */
    public void loginByQrCode(String data) {
        LoginListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRequestStart();
            // The QR data is turned into the request URL directly.
            String url = AppUtils.buildQueryParams(data);
            sendLoginRequest(url);
        }
    }

    /**
     * @func send Login Request
     * @param url 请求地址
     */
    private void sendLoginRequest(final String url) {
        // The listener is read again and captured by the callback, which holds it strongly until
        // the reply arrives.
        final LoginListener listener = listenerRef.get();
        if (listener != null) {
            if (!TextUtils.isEmpty(url)) {
                HttpService.getInstance().makeRequest(url, new HttpRequestListener() {
                    @Override
                    public void onRequestDone(int httpStatus, int curlResult, String response) {

                        // curlResult 0 with a non-null body counts as a reply, whatever httpStatus
                        // is.
                        if (curlResult == 0 && response != null) {
                            try {
                                // URL and raw response are stored before parsing, even for replies
                                // that turn out to be errors.
                                AppPreferences.saveLoginUrl(url);
                                AppPreferences.saveLoginResult(response);
                                RequestInfo info = AppUtils.parseRequestInfo(response);
                                if (info != null) {
                                    if (info.getError() == 0) {
                                        AppUtils.applyRequestInfo(info, url);
                                        // When the reply has no pad key, pad is forced to false
                                        // before it is saved.
                                        if (!(response.contains("\"pad\""))) {
                                            info.setPad(false);
                                        }
                                        AppPreferences.savePad(info.getPad());
                                        Map<String, String> map = AppUtils.toRegisterParams(info);
                                        listener.onLoginSuccess(map);
                                    } else if (url.contains("uid=") && url.contains("&pwd=")) {
                                        listener.onLoginFailed(App.getContext().getString(R.string.account_password_wrong));
                                    } else {
                                        listener.onLoginFailed(App.getContext().getString(R.string.for_scan_safe));
                                    }
                                } else {
                                    Log.d("QRcode--request", "info 为空");
                                    listener.onLoginFailed(App.getContext().getString(R.string.connect_fail));
                                }
                            } catch (com.google.gson.JsonSyntaxException e) {
                                // Malformed JSON gets the same message as a non-account failure.
                                listener.onLoginFailed(App.getContext().getString(R.string.for_scan_safe));
                            }
                        } else {
                            Log.d("QRcode-fail", curlResult + "");
                            listener.onLoginFailed(App.getContext().getString(R.string.connect_fail));
                        }
                    }
                });
            } else {
                Log.d("LoginHelper", "startRequest aURL is empty.");
            }
        }
    }

    /**
     * 释放监听引用
     */
    public void clearListener() {
        // After this, listenerRef is null and the login methods would throw, so this must be the
        // last call.
        listenerRef = null;
    }
}

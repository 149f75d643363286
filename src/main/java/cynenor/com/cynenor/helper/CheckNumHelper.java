/*
 * Looks up information for a phone number over HTTP and reports the result to a CheckNumView.
 * checkNumber picks the query key, builds the URL and passes it to requestCheckInfo, whose
 * listener parses the JSON reply into a CheckInfo. The view is held weakly, so no request is made
 * if the view has already been collected.
 */
package cynenor.com.cynenor.helper;

import android.text.TextUtils;
import android.util.Log;

import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.bean.CheckInfo;
import cynenor.com.cynenor.callback.CheckNumView;

import java.lang.ref.WeakReference;

import us.talnevel.sdk.HttpRequestListener;
import us.talnevel.sdk.HttpService;

public class CheckNumHelper {
    private WeakReference<CheckNumView> viewRef;
    public CheckNumHelper(CheckNumView view) {
        viewRef = new WeakReference<>(view);
    }

    public void checkNumber(String num) {
        CheckNumView view = viewRef.get();
        if (view == null)
            return;

        String url;
        // Numbers shorter than eight characters are queried as "mobile" and longer ones as "dn",
        // so "1234567" takes the first path and "12345678" the second. num must not be null.
        if (num.length() < 8) {
            url = AppUtils.buildValueUrl("mobile", num);
        } else {
            url = AppUtils.buildValueUrl("dn", num);
        }
        requestCheckInfo(url);
    }

    private void requestCheckInfo(String aURL) {
        // Kept in a final local, so the listener holds a strong reference to the view until the
        // reply arrives.
        final CheckNumView view = viewRef.get();
        if (!TextUtils.isEmpty(aURL)) {
            HttpService.getInstance().makeRequest(aURL, new HttpRequestListener() {
                @Override
                public void onRequestDone(int httpStatus, int curlResult, String response) {
                    // A curl result of 0 is treated as success.
                    if (curlResult == 0 && response != null) {
                        try {
                            CheckInfo info =
                                    AppUtils.parseCheckInfo(response);

                            if (info != null) {
                                view.showCheckInfo(info);
                            } else {
                                // A reply that parses to null means there is no match, and it is
                                // shown as not found.
                                view.showNotFound();
                            }

                        } catch (com.google.gson.JsonSyntaxException e) {
                            // A malformed reply is only logged, and the view gets no callback in
                            // this case.
                            e.printStackTrace();
                            Log.d("CheckNumHelper", "Json 解析失败");
                        }
                    } else {
                        // A non-zero result is also only logged.
                        Log.d("QRcode-fail", "" + curlResult);
                    }
                }
            });
        }
        else {
            Log.d("CheckNumHelper", "startRequest aURL is empty.");
        }
    }
}

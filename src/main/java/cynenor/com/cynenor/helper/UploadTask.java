/*
 * Uploads one in-memory byte array as a chunked HTTP POST on an AsyncTask worker thread and shows
 * the percentage sent in an optional TextView. The parameters are the URL, the file name, the
 * bytes and an optional attachment name; that last one decides which UploadCallback method
 * receives the response. The callback is held weakly and is called from the background thread. The
 * counters, which are fields, are reset when the task finishes or is cancelled.
 */
package cynenor.com.cynenor.helper;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.callback.UploadCallback;
import cynenor.com.cynenor.bean.RequestInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UploadTask extends AsyncTask<Object, Integer, String> {
    /**
     * Held weakly so the task does not keep the callback's owner alive while it is queued.
     */
    private WeakReference<UploadCallback> listenerRef;
    private TextView progressView;
    private int lastPercent = 0;
    private int totalSent = 0;
    private int lastRead;
    private int remaining;
    private int chunkLength;

    /**
     * progressView must be a TextView or null; a null view also means the UploadKey, SessionKey
     * and file-name headers are not sent.
     */
    public UploadTask(View progressView, UploadCallback listener) {
        this.progressView = (TextView) progressView;
        this.listenerRef = new WeakReference<UploadCallback>(listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressView != null) progressView.setText("0%");
    }

    @Override
    protected String doInBackground(Object... params) {
        String fileUrl = (String) params[0];
        String fileName = (String) params[1];
        byte[] data = (byte[]) params[2];
        String attachmentName = "";
        if (params.length > 3) {
            attachmentName = (String) params[3];
        }

        // Nothing is sent if the callback's owner has already been collected; otherwise it is held
        // until the upload ends.
        UploadCallback listener = listenerRef.get();
        if (listener == null) {
            return null;
        }

        HttpURLConnection conn = null;
        // Reads the session and upload keys from the stored login result; they are used only when
        // a progress view exists.
        RequestInfo requestInfo = AppUtils.parseRequestInfo(AppPreferences.getLoginResult());
        InputStream is;
        try {
            conn = (HttpURLConnection) new URL(fileUrl).openConnection();
            // The body is sent in chunked transfer mode rather than buffered whole; 128 KiB is the
            // HTTP chunk size and is separate from the 10 KiB write loop.
            conn.setChunkedStreamingMode(128 * 1024);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "text/plain");
            String fileNameUtf8 = AppUtils.base64Encode(fileName);
            if (progressView != null) {
                conn.setRequestProperty("UploadKey", requestInfo.getUploadkey());
                conn.setRequestProperty("SessionKey", requestInfo.getSessionkey());
                conn.setRequestProperty("FileName", fileName);
                conn.setRequestProperty("Utf8FileName", fileNameUtf8);
            }
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            remaining = bis.available();
            chunkLength = Math.min(remaining, 10 * 1024);
            // The buffer is sized by the first chunk, and every later chunk is no larger, so it is
            // reused.
            byte[] temData = new byte[chunkLength];
            lastRead = bis.read(temData, 0, chunkLength);
            // For 25000 bytes the chunks are 10240, 10240 and 4520 and the progress steps are 40,
            // 81 and 100; the next read returns -1 and ends the loop. With empty data the loop
            // never runs, so there is no division by zero.
            while (lastRead > 0) {
                os.write(temData, 0, chunkLength);
                totalSent += chunkLength;
                publishProgress((int) (totalSent * 100L / data.length));
                remaining = bis.available();
                chunkLength = Math.min(remaining, 10 * 1024);
                lastRead = bis.read(temData, 0, chunkLength);
            }
            // Reports 100 even when data is empty.
            publishProgress(100);
            bis.close();
            os.close();
            int resCode = conn.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                // A fourth parameter sends the response to onAttachmentUploaded; otherwise
                // onFileUploaded gets the value from AppUtils.base64Encode.
                if (params.length > 3) {
                    // The finally block disconnects once the callback returns, so the callback
                    // must read the response stream before returning.
                    listener.onAttachmentUploaded(is, attachmentName);
                } else {
                    listener.onFileUploaded(is, fileNameUtf8);
                }
            } else {
                listener.onUploadFailed(App.getContext().getString(R.string.upload_file_fail));
            }

            return null;
        } catch (MalformedURLException e) {
            listener.onUploadFailed(App.getContext().getString(R.string.upload_file_fail));
        } catch (IOException e) {
            // Any I/O error, including a failure to read the response code, is reported as a
            // connection error rather than an upload failure.
            listener.onConnectionError();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        lastPercent = 0;
        totalSent = 0;
        lastRead = 0;
        remaining = 0;
        chunkLength = 0;
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        // AsyncTask's onCancelled(result) already calls onCancelled(), so the counters are reset
        // there; the second call reaches only the base method.
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Resetting the counters lets progress start from zero again.
        lastPercent = 0;
        totalSent = 0;
        lastRead = 0;
        remaining = 0;
        chunkLength = 0;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread with the values from publishProgress, so only the TextView is
        // touched here.
        if (progressView != null) progressView.setText(values[0] + "%");
    }
}

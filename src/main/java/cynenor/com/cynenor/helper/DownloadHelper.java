/*
 * Downloads a file over HTTP into a local folder on a background thread and reports start,
 * progress, completion or failure to a DownloadView. The two public entry points differ in the URL
 * builder they use and in whether an id is carried through to onComplete. Both call
 * onDownloadStart on the caller's thread and run performDownload on a new thread. The view is held
 * weakly and is read again when the download starts.
 */
package cynenor.com.cynenor.helper;

import android.util.Log;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.callback.DownloadView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {
    private WeakReference<DownloadView> viewRef;

    public DownloadHelper(DownloadView view) {
        viewRef = new WeakReference<>(view);
    }

    /**
     * A null filename still triggers onDownloadStart but nothing else. An empty or null showName falls
     * back to filename.
     */
    public void downloadFile(String filename, String showName, String savePath) {
        DownloadView view = viewRef.get();
        if (view == null)
            return;

        view.onDownloadStart();

        final String fileUrl = AppUtils.buildDownloadUrl(filename);

        if (filename != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String fileName;
                    if (showName == null || "".equals(showName)) {
                        fileName = filename;
                    } else {
                        fileName = showName;
                    }
                    performDownload(fileUrl, fileName, null, savePath);
                }
            }).start();
        }
    }

    /**
     * Follows the same flow as downloadFile, but builds the URL with buildGetFileUrl and passes a
     * non-empty id to the two-argument onComplete.
     */
    public void downloadFileTo(String filename, String showName, String id, String savePath) {
        DownloadView view = viewRef.get();
        if (view == null)
            return;

        view.onDownloadStart();

        final String fileUrl = AppUtils.buildGetFileUrl(filename);

        if (filename != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String fileName;
                    if (showName == null || "".equals(showName)) {
                        fileName = filename;
                    } else {
                        fileName = showName;
                    }
                    performDownload(fileUrl, fileName, id, savePath);
                }
            }).start();
        }
    }

    /**
     * Runs on the worker thread, so every view callback here arrives off the thread that started
     * the download. If the view has been collected by this point, nothing is downloaded and no
     * callback fires.
     */
    private void performDownload(String fileUrl, String fileName, String id, String savePath) {
        DownloadView view = viewRef.get();
        if (view == null)
            return;

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            File pathFile = new File(savePath);
            // The path is joined by plain concatenation, so savePath needs a trailing separator.
            // "/files/dl/" plus "a.pdf" gives "/files/dl/a.pdf", while "/files/dl" plus "a.pdf"
            // gives "/files/dla.pdf", which fails the folder check.
            File file = new File(savePath + fileName);
            // A name such as "../a.pdf" resolves above the folder and is refused here, before any
            // connection opens, and the IOException ends in onFail.
            if (!isInsideFolder(pathFile, file)) {
                throw new IOException("Invalid file name: " + fileName);
            }

            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            inputStream = connection.getInputStream();

            if (!pathFile.exists()) {
                // The folder is created only after the connection has returned its input stream.
                // If it cannot be made, opening the output stream throws and the catch reports
                // onFail.
                pathFile.mkdirs();
            }

            outputStream = new FileOutputStream(file);

            long length = connection.getContentLength();

            byte[] bytes = new byte[1024];
            int len;
            int total = 0;

            while ((len = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
                total += len;
                // Float division keeps the fraction: with a length of 2048, the first 1024 bytes
                // give 0.5 * 100 = 50. Progress is reported once per read.
                int progress = (int) (((float) total / length) * 100);
                view.onProgress(progress);
            }

            // Checked after the body has been copied. A status of 400 or above makes
            // getInputStream throw earlier, so those replies land in the catch instead.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // downloadFile passes a null id, so its downloads use the one-argument onComplete.
                if (AppUtils.isEmptyOrNull(id)) {
                    view.onComplete(fileName);
                } else {
                    view.onComplete(fileName, id);
                }
            } else {
                Log.d("DownloadHelper", "download file response code not 200");
                view.onFail(App.getContext().getString(R.string.download_file_fail));
            }
        } catch (Exception e) {
            Log.d("DownloadHelper", "Exception: " + e.getMessage());
            view.onFail(App.getContext().getString(R.string.download_file_fail));
        } finally {
            // Closed here, so a read or write that fails partway leaks neither stream.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.d("DownloadHelper", "Exception: " + e.getMessage());
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the prefix test. The trailing
     * separator on base stops a sibling such as "/files/dl2/x" from matching the folder
     * "/files/dl".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}

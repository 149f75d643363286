package cynenor.com.cynenor.callback;

import java.io.InputStream;

/**
 * Hears the end of an UploadTask, on the task's background thread.
 */
public interface UploadCallback {
    /** @param fileNameUtf8 the base64 name of the uploaded file */
    void onFileUploaded(InputStream response, String fileNameUtf8);
    /** @param path the path of the uploaded attachment */
    void onAttachmentUploaded(InputStream response, String path);
    void onUploadFailed(String message);
    void onConnectionError();
}

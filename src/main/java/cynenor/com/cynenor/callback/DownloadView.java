package cynenor.com.cynenor.callback;

/**
 * Hears a DownloadHelper download. Progress, completion and failure come from the download's thread.
 */
public interface DownloadView {
    void onDownloadStart();
    void onProgress(int percent);
    /** A download with no message id. */
    void onComplete(String fileName);
    /** A download for the message with local id {@code id}. */
    void onComplete(String fileName, String id);
    void onFail(String message);
}

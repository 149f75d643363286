package cynenor.com.cynenor.callback;

import cynenor.com.cynenor.bean.CheckInfo;

/**
 * Receives the result of a CheckNumHelper number lookup.
 */
public interface CheckNumView {
    void showCheckInfo(CheckInfo info);
    /** The service answered with no entry. */
    void showNotFound();
}

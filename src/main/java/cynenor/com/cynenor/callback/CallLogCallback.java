package cynenor.com.cynenor.callback;

import cynenor.com.cynenor.bean.CallLogEntity;

import java.util.LinkedList;

/**
 * Receives the call log that helper.CallLogPresenter loads.
 */
public interface CallLogCallback {
    void showLogs(LinkedList<CallLogEntity> logs);
    void showMessage(String message);
}

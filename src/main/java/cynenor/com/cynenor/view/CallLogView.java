package cynenor.com.cynenor.view;

import cynenor.com.cynenor.bean.CallLogEntity;

import java.util.LinkedList;

/**
 * The screen that CallLogPresenter fills with the call log.
 */
public interface CallLogView {
    void showCallLogs(LinkedList<CallLogEntity> callLogs);
    void showMessage(String message);
}

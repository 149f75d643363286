package cynenor.com.cynenor.view;

import cynenor.com.cynenor.bean.CallLogEntity;

import java.util.LinkedList;

/**
 * Receives what CallLogLoader loads: the call log, or a message when there is none.
 */
public interface CallLogCallback {
    void onCallLogs(LinkedList<CallLogEntity> data);
    void onMessage(String text);
}

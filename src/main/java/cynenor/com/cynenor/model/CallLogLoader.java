package cynenor.com.cynenor.model;

import cynenor.com.cynenor.bean.CallLogEntity;
import cynenor.com.cynenor.storage.CallLogFileManager;
import cynenor.com.cynenor.view.CallLogCallback;

import java.util.LinkedList;

/**
 * Loads the call log that CallLogFileManager keeps, as helper.CallLogPresenter.loadLogs does.
 */
public class CallLogLoader {

    public void load(CallLogCallback callback) {
        LinkedList<CallLogEntity> logs = CallLogFileManager.getInstance().getEntries();
        // Only a null result shows "No Logs"; an empty list still goes to onCallLogs.
        if (logs != null) {
            callback.onCallLogs(logs);
        } else {
            callback.onMessage("No Logs");
        }
    }
}

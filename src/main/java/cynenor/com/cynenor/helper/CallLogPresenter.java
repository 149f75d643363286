/*
 * Loads the stored call log entries from CallLogFileManager, hands them to the callback and keeps
 * the last loaded list in logs. A null result produces a "No Logs" message, while an empty list
 * still goes to showLogs.
 */
package cynenor.com.cynenor.helper;

import cynenor.com.cynenor.bean.CallLogEntity;
import cynenor.com.cynenor.callback.CallLogCallback;
import cynenor.com.cynenor.storage.CallLogFileManager;

import java.util.LinkedList;

public class CallLogPresenter {

    private LinkedList<CallLogEntity> logs;

    public void loadLogs(CallLogCallback callback) {
        logs = CallLogFileManager.getInstance().getEntries();
        if (logs != null){
            callback.showLogs(logs);
        }else {
            callback.showMessage("No Logs");
        }
    }
}

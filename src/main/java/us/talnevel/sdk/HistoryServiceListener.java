/*
 * Callback that receives the CallLog affected when the call history changes.
 */
package us.talnevel.sdk;

public interface HistoryServiceListener {
	void onCallHistoryChanged(CallLog aLog);
}

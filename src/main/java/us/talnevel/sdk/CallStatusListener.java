package us.talnevel.sdk;

/**
 * Receives the status of a call, with extra information on why it changed.
 */
public interface CallStatusListener {
	void onCallStatusChanged(ClientCall aCall, Common.CallStatus aCallStatus, Common.ExtraInfo aExtraInfo);
}

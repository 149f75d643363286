package us.talnevel.sdk;

/**
 * Receives each new incoming call.
 */
public interface IncomingCallListener {
	void onIncomingCall(ClientCall aCall);
}

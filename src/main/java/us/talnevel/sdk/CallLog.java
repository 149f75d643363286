/*
 * Gives a read-only view of one call-history entry: direction, outcome, time, both parties and
 * duration, each returned as the matching instance native method reports it for this object.
 */
package us.talnevel.sdk;

public class CallLog {
	public Common.CallDirection getCallDirection() {
		return nativeGetCallDirection();
	}
	public Common.CallLogStatus getCallLogStatus() {
		return nativeGetCallLogStatus();
	}
	public String getTime() {
		return nativeGetTime();
	}
	public String getFrom() {
		return nativeGetFrom();
	}
	public String getTo() {
		return nativeGetTo();
	}
	public int getDuration() {
		return nativeGetDuration();
	}
	
	private native Common.CallDirection nativeGetCallDirection();
	private native Common.CallLogStatus nativeGetCallLogStatus();
	private native String nativeGetTime();
	private native String nativeGetFrom();
	private native String nativeGetTo();
	private native int nativeGetDuration();
}

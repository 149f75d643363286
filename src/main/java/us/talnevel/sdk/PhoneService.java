/*
 * Places calls and controls call-wide features such as video views, camera, speaker, conference
 * and transfers by forwarding each request to an instance native method. Only makeCall and the two
 * transfer methods check their arguments; the rest pass values through unchanged.
 */
package us.talnevel.sdk;

import android.util.Log;

public class PhoneService {
	
	/**
	 * Returns null for a null or empty ID without contacting native code; otherwise it returns
	 * whatever ClientCall the native side creates. The media type is sent as its ordinal, so a
	 * null type throws.
	 */
	public ClientCall makeCall(String aRemoteID, Common.MediaType aMediaType, CallStatusListener aListener) {
		if (aRemoteID != null && !aRemoteID.isEmpty()) { 
			return nativeMakeCall(aRemoteID, aMediaType.ordinal(), aListener);
		}
		
		return null;
	}
	
	public void setIncomingCallListener(IncomingCallListener aListener) {
		nativeSetIncomingCallListener(aListener);
	}
	
	public void setCallStatisticListener(CallStatisticListener aListener) {
		nativeSetCallStatisticListener(aListener);
	}
	
	public void setLocalVideoView(Object aSurface) {
		nativeSetLocalVideoView(aSurface);
	}
	
	public void setRemoteVideoView(Object aSurface) {
		nativeSetRemoteVideoView(aSurface);
	}

	public void setCamera(int aCamId) {
		Log.d("", "setVideoDevice(): camid =  " + aCamId);
		nativeSetCamera(aCamId);
	}
	
	public void forceSpeakerState(boolean enable) {
		nativeForceSpeakerState(enable);
	}
	
	public void startConference() {
		nativeStartConference();
	}

	public void endConference(){
		nativeEndConference();
	}
	
	/**
	 * The request is dropped silently when the call is null or the target is null or empty.
	 */
	public void transferBlindTo(ClientCall aCall, String aTo) {
		if (aCall != null && aTo != null && !aTo.isEmpty()) {
			nativeTransferBlindTo(aCall, aTo);
		}
	}
	
	/**
	 * Dropped silently unless both calls are non-null.
	 */
	public void transferAttendedTo(ClientCall aCall, ClientCall aToCall) {
		if (aCall != null && aToCall != null) {
			nativeTransferAttendedTo(aCall, aToCall);
		}
	}
	
	public void setVideoOrientation(int aRotation){
		nativeSetVideoOrientation(aRotation);
	}
	
	public boolean InConference() {
		return nativeInConference();
	}
	
	public String getDn() {
		return nativeGetDn();
	}
	
	private native ClientCall nativeMakeCall(String aRemoteID, int aMediaType, CallStatusListener aListener);
	private native void nativeSetIncomingCallListener(IncomingCallListener aListener);
	private native void nativeSetCallStatisticListener(CallStatisticListener aListener);
	private native void nativeSetLocalVideoView(Object aSurface);
	private native void nativeSetRemoteVideoView(Object aSurface);
	private native void nativeSetCamera(int aCamId);
	private native void nativeForceSpeakerState(boolean aEnable);
	private native void nativeStartConference();
	private native void nativeEndConference();
	private native void nativeTransferBlindTo(ClientCall aCall, String aTo);
	private native void nativeTransferAttendedTo(ClientCall aCall, ClientCall aToCall);	
	private native void nativeSetVideoOrientation(int aRotation);
	private native boolean nativeInConference();
	private native String nativeGetDn();
}

/*
 * Groups the enums shared by calls, call logs, core status and media types.
 */
package us.talnevel.sdk;

public class Common {

	/**
	 * Extra detail delivered with a call status change.
	 */
	public enum ExtraInfo
	{
		ExtraInfoNone,
		ExtraInfoAuthFailed,
		ExtraInfoConnectionError,
		ExtraInfoNoResource,
		ExtraInfoTimeout,
		ExtraInfoPeerBusy,
		ExtraInfoPeerDecline,
		ExtraInfoPeerNotFound,
		ExtraInfoPeerNotAccept,
		ExtraInfoCallInterrupted,
		ExtraInfoRemoteMedia,
		ExtraInfoLocalMedia,
		ExtraInfoTransfered,
		ExtraInfoRemoteEscalation,
		ExtraInfoRemoteDowngrade,
		ExtraInfoAskForEscalation,
		ExtraInfoDeclineForEscalation,
		ExtraInfoRemoteNameUpdated,
		ExtraInfoUnknown;
	}
	
	public enum CallDirection {
		CallDirectionIncoming,
		CallDirectionOutgoing
	}
	
	public enum CallLogStatus {
		CallLogStatusSuccess,
		CallLogStatusAborted,
		CallLogStatusMissed,
		CallLogStatusDeclined
	}
	
	public enum CallStatus {
		CallStatusIdle,
		CallStatusOriginating,
		CallStatusIncoming,		
		CallStatusRinging,
		CallStatusConnected,
		CallStatusPaused,
		CallStatusEnded,
		CallStatusPausing,
		CallStatusResuming
	}
	
	public enum CoreStatus{
		CoreStatusIdle,
		CoreStatusConnecting,
		CoreStatusConnected,
		CoreStatusDisconnecting,
		CoreStatusDisconnected
	}
	
	/**
	 * The SDK sends ordinal() of this enum to native code, so audio is 0 and video is 1;
	 * reordering the constants or inserting new ones changes what the native side receives.
	 */
	public enum MediaType {
		MediaTypeAudio,
		MediaTypeVideo
	}
}

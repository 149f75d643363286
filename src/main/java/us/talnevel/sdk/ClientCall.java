/*
 * Controls one call, with most public methods forwarding straight to an instance native method
 * that receives this object. answer sends the media type as its ordinal along with a do-nothing
 * listener, while setCallStatusListener installs a working one. takeSnapshot is handled in Java
 * instead: it captures a largest-size JPEG from the active camera, writes it to the given path,
 * and then restarts the preview and the local video.
 */
package us.talnevel.sdk;

import android.hardware.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ClientCall {
	/**
	 * Given to nativeAnswer, this listener has an empty body, so any status change delivered to it
	 * is dropped.
	 */
	private CallStatusListener mListner = new CallStatusListener() {
		@Override
		public void onCallStatusChanged(ClientCall aCall, Common.CallStatus aCallStatus, Common.ExtraInfo aExtraInfo) {
			
		}
	};
	
	/**
	 * Only the enum ordinal crosses to native code, so it depends on the declaration order in
	 * Common.MediaType, and a null type throws NullPointerException.
	 */
	public void answer(Common.MediaType aMediaType) {
		nativeAnswer(aMediaType.ordinal(), mListner);
	}
	
	public void decline() {
		nativeDecline();
	}
	
	public void hold() {
		nativeHold();
	}
	
	public void resume() {
		nativeResume();
	}
	
	public void escalate() {
		nativeEscalate();
	}
	
	public void downgrade() {
		nativeDowngrade();
	}
	
	public void askForEscalate() {
		nativeAskForEscalate();
	}
	
	public void declineForEscalate() {
		nativeDeclineForEscalate();
	}
	
	public void refresh() {
		nativeRefresh();
	}
	
	public void enableLocalAudio(boolean aEnable) {
		nativeEnableLocalAudio(aEnable);
	}
	
	public void enableLocalVideo(boolean aEnable) {
		nativeEnableLocalVideo(aEnable);
	}
	
	public void sendDtmf(char aDTMF) {
		nativeSendDtmf(aDTMF);
	}
	
	public void end() {
		nativeEnd();
	}
	
	public Common.CallStatus getCallStatus() {
		return nativeGetCallStatus();
	}

	public Common.MediaType getMediaType() {
		return nativeGetMediaType();
	}
	
	public  Common.CallDirection getCallDirection() {
		return nativeGetCallDirection();
	}
	
	public String getRemoteName() {
		return nativeGetRemoteName();
	}
	
	public String getRemoteAddress() {
		return nativeGetRemoteAddress();
	}
	
	public String getRemoteDisplayName() {
		return nativeGetRemoteDisplayName();
	}
	
	/**
	 * Uses the same ordinal convention as answer: MediaTypeAudio is 0 and MediaTypeVideo is 1.
	 */
	public CallStatsistics getCallStatsistics(Common.MediaType type){
		return nativeGetCallStatsistics(type.ordinal());
	}

	public void setCallStatusListener(CallStatusListener aListener) {
		nativeSetCallStatusListener(aListener);
	}
	
	public boolean isAudioMuted() {
		return nativeIsAudioMuted();
	}
	
	public boolean isVideoMuted() {
		return nativeIsVideoMuted();
	}
	
	public void takeSnapshot(String aPath) {
		takePicture(aPath);
	}
	
	/**
	 * Returns without action for a null or empty path, when no camera is active, or when the
	 * camera lists no picture sizes. The capture is asynchronous, so this method returns once the
	 * request is queued, and the file is written later in the callback.
	 */
	private void takePicture(final String aPath) {
		if (aPath == null || aPath.length() == 0)
			return;

		Camera camera = TalnevelCameraManager.getInstance().GetCurrentCamera();
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> localSizes = parameters.getSupportedPictureSizes();
			// Picks the largest supported size, then requests maximum JPEG quality before
			// capturing.
			Camera.Size bestSize = getBestPictureSize(localSizes);
			if (bestSize != null) {
				try {
					parameters.setPictureSize(bestSize.width, bestSize.height);
					parameters.setJpegQuality(100);
					camera.setParameters(parameters);
					camera.takePicture(null, null, new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							// Null or empty image data leaves any existing file at the path
							// untouched.
							if (data != null && data.length > 0) {
								File temp = new File(aPath);
								if (temp.exists())
		    						temp.delete();
	
								try (FileOutputStream out = new FileOutputStream(temp)) {
								    out.write(data);
								} catch (Exception e) {
									// A write failure is only printed, and the preview restart
									// below still runs.
									e.printStackTrace();        		
								}
							}
						
							// The Android camera stops its preview after takePicture, so the
							// preview is restarted here whether or not data arrived.
							camera.startPreview();
							
							// restart local video so the preview is shown again
							enableLocalVideo(false);
							enableLocalVideo(true);
						}	
					});
				
				} catch (Exception e) {
					// Failures while setting parameters or starting the capture are printed and
					// swallowed, so the caller gets no error.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Scans from the last entry to the first and replaces the kept size only when a size's pixel
	 * area is strictly larger, so among equal areas the higher-indexed size wins. Example: for
	 * [640x480, 1920x1080, 1280x720], the scan sees 921600 first, then 2073600 (kept), then
	 * 307200, and returns 1920x1080. An empty list returns null.
	 */
	private Camera.Size getBestPictureSize(List<Camera.Size> sizes) {
		Camera.Size bestSize = null;
		for (int i = sizes.size() - 1; i >= 0; i--) {
			Camera.Size size = sizes.get(i);	
			if ((bestSize == null) || (bestSize.width * bestSize.height < size.width * size.height))
				bestSize = size;
		}
	
		return bestSize;
	}
	
	private native void nativeAnswer(int aMediaType, CallStatusListener aListener);
	private native void nativeDecline();
	private native void nativeHold();
	private native void nativeResume();
	private native void nativeEscalate();
	private native void nativeDowngrade();
	private native void nativeAskForEscalate();
	private native void nativeDeclineForEscalate();
	private native void nativeRefresh();
	private native void nativeEnableLocalAudio(boolean aEnable);
	private native void nativeEnableLocalVideo(boolean aEnable);
	private native void nativeTakeLocalSnapshot(String aPath);
	private native void nativeTakeVideoSnapshot(String aPath);
	private native void nativeSendDtmf(char aDTMF);
	private native void nativeEnd();
	private native Common.CallStatus nativeGetCallStatus();
	private native Common.MediaType nativeGetMediaType();
	private native Common.CallDirection nativeGetCallDirection();
	private native String nativeGetRemoteName();
	private native String nativeGetRemoteAddress();
	private native String nativeGetRemoteDisplayName();
	private native void nativeSetCallStatusListener(CallStatusListener aListener);
	private native boolean nativeIsAudioMuted();
	private native boolean nativeIsVideoMuted();
	private native CallStatsistics nativeGetCallStatsistics(int type);
}

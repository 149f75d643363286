/*
 * Finds the camera the video capture wrappers currently hold open, which ClientCall uses to take
 * snapshots.
 */
package us.talnevel.sdk;

import android.hardware.Camera;

import org.linphone.mediastream.video.capture.AndroidVideoApi5JniWrapper;
import org.linphone.mediastream.video.capture.AndroidVideoApi8JniWrapper;
import org.linphone.mediastream.video.capture.AndroidVideoApi9JniWrapper;

public class TalnevelCameraManager {
	private static TalnevelCameraManager mInstance = null;
	
	public static TalnevelCameraManager getInstance() {
		if (mInstance == null) {
			mInstance = new TalnevelCameraManager();
		}
		return mInstance;
	}
	
	/**
	 * Checks the static camera field of the Api5, Api8 and Api9 wrappers in that order and returns
	 * the first one that is non-null, or null if none is set.
	 */
	public Camera GetCurrentCamera() {
		Camera camera = AndroidVideoApi5JniWrapper.mCamera;
		
		if (camera == null) {
			camera = AndroidVideoApi8JniWrapper.mCamera;
		}
		
		if (camera == null) {
			camera = AndroidVideoApi9JniWrapper.mCamera;
		}
		
		return camera;
	}
}

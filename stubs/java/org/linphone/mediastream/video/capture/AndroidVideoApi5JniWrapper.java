/*
 * Stand-in for linphone's AndroidVideoApi5JniWrapper (org.linphone.mediastream.video.capture), a
 * vendor library that can't be had here: it holds the camera that video capture opened, if any.
 */
package org.linphone.mediastream.video.capture;

import android.hardware.Camera;

public class AndroidVideoApi5JniWrapper {
    public static Camera mCamera;
    public static boolean isRecording;
}

/*
 * Stand-in for linphone's AndroidVideoApi8JniWrapper (org.linphone.mediastream.video.capture), a
 * vendor library that can't be had here: it holds the camera that video capture opened, if any.
 */
package org.linphone.mediastream.video.capture;

import android.hardware.Camera;

public class AndroidVideoApi8JniWrapper {
    public static Camera mCamera;
}

package cynenor.com.cynenor.scanner.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * The scanner's back camera: opened on the preview surface, turned for the portrait screen, with
 * the preview size nearest the screen's. Preview frames are handed out one at a time.
 */
public class CameraManager {
    private static final String TAG = CameraManager.class.getSimpleName();

    private final Context context;
    private Camera camera;
    private Point screenResolution;
    private Point previewSize;
    private boolean torchOn;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the camera, shows its preview on the holder's surface and starts the preview.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back-facing camera");
            }
        }
        camera.setPreviewDisplay(holder);

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenResolution = new Point();
        manager.getDefaultDisplay().getSize(screenResolution);

        // Preview sizes are landscape, so the screen's long side is matched with their width.
        Camera.Parameters parameters = camera.getParameters();
        previewSize = findPreviewSize(parameters.getSupportedPreviewSizes(),
                Math.max(screenResolution.x, screenResolution.y), Math.min(screenResolution.x, screenResolution.y));
        parameters.setPreviewSize(previewSize.x, previewSize.y);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);
        camera.startPreview();
    }

    /**
     * The supported size whose aspect is nearest the screen's, the larger one on a tie; the
     * current size when none is listed.
     */
    private Point findPreviewSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        float aspect = (float) width / height;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null) {
                    best = size;
                    continue;
                }
                float diff = Math.abs((float) size.width / size.height - aspect);
                float bestDiff = Math.abs((float) best.width / best.height - aspect);
                if (diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        if (best == null) {
            best = camera.getParameters().getPreviewSize();
        }
        return new Point(best.width, best.height);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            torchOn = false;
        }
    }

    /**
     * The screen size in pixels as the display reports it; null before openDriver.
     */
    public Point getScreenResolution() {
        return screenResolution;
    }

    /**
     * The width (long side) and height of the preview frames; null before openDriver.
     */
    public Point getPreviewSize() {
        return previewSize;
    }

    /**
     * Asks for the next preview frame, which arrives once on the callback.
     */
    public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    /**
     * Switches the torch on or off and returns whether it is on. A camera without a torch, or a
     * closed one, stays off.
     */
    public synchronized boolean toggleFlashLight() {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            Log.d(TAG, "no torch");
            return false;
        }
        torchOn = !torchOn;
        parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return torchOn;
    }
}

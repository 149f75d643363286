package cynenor.com.cynenor.scanner.control;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import cynenor.com.cynenor.Activity.CaptureActivity;
import cynenor.com.cynenor.scanner.camera.CameraManager;
import cynenor.com.cynenor.scanner.decode.DecodeHints;

import java.util.EnumSet;
import java.util.Map;

/**
 * Scans the camera preview: it asks for one frame at a time, decodes the part of it inside
 * CaptureActivity's framing rect on a decode thread, and either hands the result to
 * handleDecode on the main thread or asks for the next frame. After a result it asks for no more.
 */
public class DecodeHandler extends Handler {
    /** Decode mode bits: one-dimensional barcodes, QR codes. */
    private static final int BARCODE_MODE = 0x100;
    private static final int QRCODE_MODE = 0x200;

    private static final int DECODE_SUCCEEDED = 1;
    private static final int DECODE_FAILED = 0;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decoder;
    private boolean running = true;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, Camera camera) {
            decoder.post(new Runnable() {
                @Override
                public void run() {
                    decode(data);
                }
            });
        }
    };

    /**
     * @param decodeMode the formats to read: BARCODE_MODE, QRCODE_MODE or both (0x300)
     */
    public DecodeHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if ((decodeMode & BARCODE_MODE) != 0) {
            formats.addAll(DecodeHints.BARCODE_FORMATS);
        }
        if ((decodeMode & QRCODE_MODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = DecodeHints.createHints();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        reader.setHints(hints);
        decodeThread.start();
        decoder = new Handler(decodeThread.getLooper());
        cameraManager.requestPreviewFrame(previewCallback);
    }

    /**
     * Runs on the decode thread. The framing rect spans the screen's long side across and its
     * short side down, as the landscape frames do, and is scaled to the frame size; without one the
     * whole frame is read.
     */
    private void decode(byte[] data) {
        Point size = cameraManager.getPreviewSize();
        Point screen = cameraManager.getScreenResolution();
        Rect frame = activity.getFramingRect();
        Result result = null;
        if (data != null && size != null) {
            Rect rect = new Rect(0, 0, size.x, size.y);
            if (frame != null && screen != null) {
                Rect scaled = new Rect(frame.left * size.x / screen.y, frame.top * size.y / screen.x,
                        frame.right * size.x / screen.y, frame.bottom * size.y / screen.x);
                if (scaled.intersect(rect) && !scaled.isEmpty()) {
                    rect = scaled;
                }
            }
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.x, size.y,
                        rect.left, rect.top, rect.width(), rect.height(), false);
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // Nothing readable in this frame.
            } catch (IllegalArgumentException e) {
                // The frame is smaller than the preview size says.
            } finally {
                reader.reset();
            }
        }
        if (result != null) {
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            sendEmptyMessage(DECODE_FAILED);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        if (msg.what == DECODE_SUCCEEDED) {
            activity.handleDecode((Result) msg.obj, null);
        } else {
            cameraManager.requestPreviewFrame(previewCallback);
        }
    }

    /**
     * Stops the scan: no more frames are asked for and a decode still running is dropped.
     */
    public void quit() {
        running = false;
        decodeThread.quit();
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}

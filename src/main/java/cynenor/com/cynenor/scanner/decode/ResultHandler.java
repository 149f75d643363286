package cynenor.com.cynenor.scanner.decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.Result;

import cynenor.com.cynenor.Activity.CaptureActivity;

/**
 * Brings the picked image's decoding, which runs on its own thread, to CaptureActivity on the main
 * thread: what 2 (decoding starts) shows the loading dialog, what 1 hands on the Result in obj,
 * what 0 the Exception in obj.
 */
public class ResultHandler extends Handler {
    private final CaptureActivity activity;

    public ResultHandler(CaptureActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                activity.showLoading();
                break;
            case 1:
                activity.handleDecode((Result) msg.obj, null);
                break;
            case 0:
                activity.onCaptureError((Exception) msg.obj);
                break;
        }
    }
}

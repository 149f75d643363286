package cynenor.com.cynenor.scanner.control;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Finishes the scanner after five minutes without a scan, so an idle camera is not left running.
 * Resuming and each scan start the count again; pausing and shutdown stop it.
 */
public class ActivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            Log.d("ActivityTimer", "finishing an idle scanner");
            activity.finish();
        }
    };

    public ActivityTimer(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
        restart();
    }

    public void onScanResult() {
        restart();
    }

    public void onPause() {
        handler.removeCallbacks(finisher);
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }

    private void restart() {
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }
}

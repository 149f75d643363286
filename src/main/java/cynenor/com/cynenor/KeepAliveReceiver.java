package cynenor.com.cynenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import us.talnevel.sdk.Common;
import us.talnevel.sdk.CoreService;

/**
 * Screen on/off receiver of KeepAliveService. When the screen comes on, a connected core refreshes
 * its registration, as KeepAliveHandler does on the alarm; screen off changes nothing.
 */
public class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("KeepAliveReceiver", "onReceive() " + intent.getAction() + " at " + System.currentTimeMillis());
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())
                && CoreService.getInstance().getCoreStatus() == Common.CoreStatus.CoreStatusConnected) {
            CoreService.getInstance().registerRefresh();
        }
    }
}

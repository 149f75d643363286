/*
 * Broadcast receiver that, on each broadcast, logs the core service status with a timestamp and,
 * only when the core is connected, calls registerRefresh and then blocks for two seconds.
 */
package cynenor.com.cynenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import us.talnevel.sdk.Common;
import us.talnevel.sdk.CoreService;

public class KeepAliveHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("KeepAliveHandler", "onReceive() " + CoreService.getInstance().getCoreStatus().toString() + " at " + System.currentTimeMillis());
        if (CoreService.getInstance().getCoreStatus() == Common.CoreStatus.CoreStatusConnected) {
            CoreService.getInstance().registerRefresh();
            try {
                // onReceive runs on the main thread by default, so this sleep holds that thread
                // for 2000 ms; an interrupt only logs and ends the wait early.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.d("KeepAliveHandler", "Cannot sleep for 2s", e);
            }
        }
    }
}

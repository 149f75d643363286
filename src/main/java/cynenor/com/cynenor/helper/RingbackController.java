/*
 * Starts the busy-tone background service and stops it with a "stopBusy" broadcast, both through
 * the app-wide context. Each call skips the start or the send when that context is null.
 */
package cynenor.com.cynenor.helper;

import android.content.Context;
import android.content.Intent;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.service.RingbackBackgroundService;

public class RingbackController {

	/**
	 * Stops the ringtone first so it and the busy tone do not play together.
	 */
	public static void startBusyTone(RingbackBackgroundService.ToneType toneType) {
        Context ctx = App.getContext();

        RingtoneController.stopRingtone();
        Intent intent = new Intent(ctx, RingbackBackgroundService.class);
        if (ctx != null) {
            ctx.startService(intent);
        }
	}

    public static void sendStopBusy (){
        Context ctx = App.getContext();
        // The intent carries only an action, so it reaches whatever receivers are registered for
        // "stopBusy".
        Intent intent = new Intent();
        intent.setAction("stopBusy");
        if (ctx != null) {
            ctx.sendBroadcast(intent);
        }
    }

}

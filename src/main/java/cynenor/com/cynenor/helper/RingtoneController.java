/*
 * Starts the ringtone background service and stops it with a "stopRingTone" broadcast. Starting
 * first sends stopBusy, just as startBusyTone first stops the ringtone, so the two tones never
 * play together.
 */
package cynenor.com.cynenor.helper;

import android.content.Context;
import android.content.Intent;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.service.RingtoneBackgroundService;

public class RingtoneController {

	public static void startRingtone() {
        Context ctx = App.getContext();

        RingbackController.sendStopBusy();
        if (ctx != null) {
            ctx.startService(new Intent(ctx, RingtoneBackgroundService.class));
        }
	}

	public static void stopRingtone() {
        Intent intent = new Intent();
        intent.setAction("stopRingTone");

        Context ctx = App.getContext();
        if (ctx != null) {
            ctx.sendBroadcast(intent);
        }
	}

}

/*
 * Plays the system default ringtone in the background with the loudspeaker switched on, until a
 * "stopRingTone" broadcast arrives. The receiver is registered in onCreate and unregistered in
 * onDestroy. On that broadcast the ringtone is stopped if playing, the loudspeaker is switched off
 * and stopSelf() ends the service.
 */
package cynenor.com.cynenor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import cynenor.com.cynenor.AudioUtils;

/**
 * 后台播放响铃
 */
public class RingtoneBackgroundService extends Service {

    private Ringtone ringtone;

    private StopRingtoneReceiver stopReceiver = new StopRingtoneReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("stopRingTone");
        registerReceiver(stopReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Speaker output is turned on before playing; only stopRingtone turns it off again.
        AudioUtils.setLoudSpeaker(true);
        // Stops a ringtone of an earlier start, then looks up the current system default ringtone.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = getRingtone(getApplicationContext());
        ringtone.play();
        Log.d("Ringtone", "play ring tone");
        // Not recreated after being killed, so ringing does not resume by itself.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only unregisters the receiver; stopping the ringtone and turning off the loudspeaker
        // happen in stopRingtone.
        unregisterReceiver(stopReceiver);
    }

    /**
     * Reads the current default each call, so a changed system ringtone is used on the next start.
     */
    private Uri getDefaultRingtoneUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    private Ringtone getRingtone(Context context) {
        return RingtoneManager.getRingtone(context, getDefaultRingtoneUri());
    }

    /**
     * Relies on onStartCommand having set the ringtone before the broadcast arrives.
     */
    private void stopRingtone() {
        if (ringtone.isPlaying()) {
            ringtone.stop();
            Log.d("Ringtone", "stop ring tone");
        }
        AudioUtils.setLoudSpeaker(false);
        stopSelf();
    }

    private class StopRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched ignoring case, though the filter only delivers "stopRingTone".
            if (intent.getAction().equalsIgnoreCase("stopRingTone")) {
                stopRingtone();
            }
        }
    }

}

/*
 * Plays the raw callbusy sound on a loop in the background until a "stopBusy" broadcast arrives.
 * The receiver is registered in onCreate; each start releases any earlier player, creates a fresh
 * looping one and starts it. On "stopBusy" the tone is stopped and stopSelf() is called, which
 * leads to onDestroy unregistering the receiver and releasing the player.
 */
package cynenor.com.cynenor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import cynenor.com.cynenor.R;

/**
 * 后台播放呼叫忙音
 */
public class RingbackBackgroundService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Created with the service so the same object can be registered in onCreate and unregistered
     * in onDestroy.
     */
    private StopBusyReceiver stopReceiver = new StopBusyReceiver();
    private MediaPlayer player;

    public enum ToneType {Normal, Beasy}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("stopBusy");
        registerReceiver(stopReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new looping player is made on each start, in place of the earlier one; it plays until
        // a "stopBusy" broadcast arrives.
        if (player != null) {
            player.release();
        }
        player = MediaPlayer.create(this, R.raw.callbusy);
        player.setLooping(true);
        startPlayback();
        // The system does not restart the service after killing it, so the tone does not resume by
        // itself.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stopReceiver);
        // Frees the player's native resources; stopPlayback only stops it.
        player.release();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    private void startPlayback() {
        if (player != null) {
            player.start();
            Log.d("Ringback", "play ring back");
        }
    }

    /**
     * Stops only a player that is actually playing, but always calls stopSelf() so the service
     * ends either way.
     */
    private void stopPlayback() {
        if (player != null && player.isPlaying()) {
            player.stop();
            Log.d("Ringback", "stop ring back");
        }
        stopSelf();
    }

    private class StopBusyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched ignoring case, though the filter registered in onCreate only
            // delivers "stopBusy".
            if (intent.getAction().equalsIgnoreCase("stopBusy")) {
                stopPlayback();
            }
        }
    }
}

/*
 * Background service that, on every start, schedules a repeating wakeup broadcast to
 * KeepAliveHandler and registers KeepAliveReceiver for screen on and screen off events. onDestroy
 * undoes both by cancelling the alarm through the saved PendingIntent and unregistering the
 * receiver. START_STICKY asks the system to recreate the service after it is killed.
 */
package cynenor.com.cynenor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import cynenor.com.cynenor.KeepAliveHandler;
import cynenor.com.cynenor.KeepAliveReceiver;

/**
 * 保活service
 */
public class KeepAliveService extends Service {

    private PendingIntent alarmIntent;
    /**
     * 9 × 60 × 1000 = 540000 ms, nine minutes between alarm broadcasts.
     */
    private final int intervalMillis = 9 * 60 * 1000;
    private BroadcastReceiver screenReceiver;

    public KeepAliveService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("KeepAliveService", "onCreate() at " + System.currentTimeMillis());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent alarm = new Intent(this, KeepAliveHandler.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same broadcast, so
        // repeated starts leave only the newest one, which onDestroy then cancels.
        alarmIntent = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime time keeps counting while the device sleeps, and the WAKEUP type wakes
        // it; the first alarm fires one interval after this start.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, alarmIntent);

        // rigister a screen on/off receiver
        if (screenReceiver == null) {
            screenReceiver = new KeepAliveReceiver();
        }
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        return Service.START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        Log.d("KeepAliveService", "onDestroy() at " + System.currentTimeMillis());

        AlarmManager alarmManager=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }

        super.onDestroy();
    }
}

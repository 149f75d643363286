/*
 * Posts and cancels the app's system notifications. An incoming-call alert uses ID 11123 and also
 * starts the ringtone. Message and news alerts share ID 11124, so each one replaces the one before
 * it. Every show method also wakes the screen with a timed wake lock. cancelIncomingCall removes
 * the call alert, stops the ringtone and broadcasts a stop for the busy tone, and
 * cancelMessageNotification removes whichever message or news alert is showing.
 */
package cynenor.com.cynenor.helper;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import cynenor.com.cynenor.Activity.ImChatActivity;
import cynenor.com.cynenor.Activity.InCallActivity;
import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.R;

public class NotificationHelper {
	/**
	 * Incremented for each message notification so each chat PendingIntent gets its own request
	 * code and keeps its own extras, instead of FLAG_UPDATE_CURRENT overwriting an earlier one.
	 */
	private static int requestCode = 0;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showIncomingCall(Context context, String name) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, InCallActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Notification.Builder builder = new Notification.Builder(context);

		builder.setContentTitle("Incoming call")
				.setSmallIcon(R.drawable.ic_menu_call)
				.setContentText(AppPreferences.isPad()?"":"Incoming Call From "+name)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent);

		Notification notification = builder.build();

		// Must match the ID that cancelIncomingCall cancels.
		notificationManager.notify(11123, notification);

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		// ACQUIRE_CAUSES_WAKEUP turns the screen on. The 5000 ms timeout given to acquire releases
		// the lock on its own.
		int wlType = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
		final WakeLock wakeLock = powerManager.newWakeLock(wlType, "example");
		wakeLock.acquire(5000);

		// startRingtone first broadcasts stopBusy, so the busy tone does not play over the
		// ringtone.
		RingtoneController.startRingtone();
	}

	public static void cancelIncomingCall(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(11123);
		RingtoneController.stopRingtone();
        RingbackController.sendStopBusy();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showMessageNotification(Context context, String remoteDn, String remoteMobile, String message) {
		// isEmpty is called on the result, so getCheckName has to return a non-null string. An
		// empty name falls back to remoteMobile.
		String displayName = InfoCache.getInstance().getCheckName(remoteDn);
        if (displayName.isEmpty())
            displayName = remoteMobile;
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent();
        intent.setClass(context, ImChatActivity.class);
        intent.putExtra("dn", remoteDn);
        intent.putExtra("mobile", remoteMobile);
        intent.putExtra("displayName", displayName);
        // SINGLE_TOP hands these extras to a chat screen already on top instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(PendingIntent.getActivity(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        .setTicker(message).setContentTitle(displayName).setContentText(message)
        .setWhen(DateFormatter.currentTimeMillis())
        .setSmallIcon(context.getApplicationInfo().icon);
        
        Notification notification = builder.build();
        // The assignment replaces all flags with AUTO_CANCEL, so tapping the notification
        // dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // DEFAULT_ALL turns on the default sound, vibration and lights.
        notification.defaults = Notification.DEFAULT_ALL;

		// Uses the same ID as the news alert, so a new message replaces a news notification and
		// the other way round.
		notificationManager.notify(11124, notification);
        
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "example");
		wakeLock.acquire(6000);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showNewsNotification(Context context, int fromContact, int news) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent();
        intent.setClass(context, ResultActivity.class);

        // Example: fromContact 3 and news 5 give "3" + contacts_receive + "5" + news_num. With
        // fromContact 4 and news 2, the count is left out and only the news string is added.
        String message = fromContact + context.getString(R.string.contacts_receive);
        if (fromContact > news)
        	message += context.getString(R.string.news);
        else
        	message += news + context.getString(R.string.news_num);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        Notification.Builder builder = new Notification.Builder(context);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates a single PendingIntent for
        // every news alert.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        .setTicker(message).setContentTitle(context.getString(R.string.news)).setContentText(message)
        .setWhen(DateFormatter.currentTimeMillis())
        .setSmallIcon(context.getApplicationInfo().icon);
        
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notification.defaults = Notification.DEFAULT_ALL;

		notificationManager.notify(11124, notification);
        
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "example");
		// The lock is released after 6000 ms, as in showMessageNotification.
		wakeLock.acquire(6000);
	}
	
	public static void cancelMessageNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(11124);
	}
}

/*
 * Schedules local notifications with alarms and posts them when an alarm fires.
 * ScheduleNotification builds the notification, and the private helper packs it and its id into a
 * broadcast aimed at this receiver, then sets an elapsed-time wakeup alarm. When the alarm fires,
 * onReceive unpacks both and shows the notification. The id links these steps: it is both the
 * alarm's request code and the notification id, so CancelNotification can reach either one by id.
 */
package com.zalsavio.misc;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

public class NotificationPublisher extends BroadcastReceiver {
	public static String NOTIFICATION_ID = "notification-id";
	public static String NOTIFICATION = "notification";
	
	public void onReceive(Context context, Intent intent) {
		Log.d("Unity", "notification: onReceive");
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		// A missing id extra falls back to 0.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		notificationManager.notify(id, notification);
	}

	private static void scheduleNotification(Context context, int id, Notification notification, int delay) {
Log.d("Unity", "scheduleNotification: " + delay);
		Intent notificationIntent = new Intent(context, NotificationPublisher.class);
		notificationIntent.putExtra(NOTIFICATION_ID, id);
		notificationIntent.putExtra(NOTIFICATION, notification);
		// The id is the request code, so a new schedule replaces only the alarm of the same id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Elapsed realtime counts from boot and ignores wall-clock changes, so a delay of 5000
        // fires five seconds from now.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }
	
	public static void ScheduleNotification(Context context, int id, String title, String body, int delay, boolean ongoing) {
		Log.d("Unity", "notification: " + title);
		
		Intent intent = new Intent(context, context.getClass());
		// The current time cast to int is the request code, which gives each call its own pending
		// intent that reopens the context's class.
		PendingIntent act = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, 0);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle(title);
		builder.setContentText(body);
		builder.setSmallIcon(context.getApplicationInfo().icon);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon));
		builder.setSound(alarmSound);
		builder.setContentIntent(act);
		
		Notification notification = builder.build();
		if (ongoing) {
			// FLAG_NO_CLEAR keeps the notification from being dismissed by clear-all.
			notification.flags |= Notification.FLAG_NO_CLEAR;
		}
		
        // delay is given in seconds
        NotificationPublisher.scheduleNotification(context, id, notification, delay * 1000);
    }

    public static void CancelNotification(Context context, int id) {
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes a notification already shown and the alarm still pending for the id.
		manager.cancel(id);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// This intent matches the scheduled one by target class and request code, and extras are
		// not part of the match.
		alarmManager.cancel(PendingIntent.getBroadcast(context, id, new Intent(context, NotificationPublisher.class), 0));
	}
}

/*
 * Turns the reminder alarm into a notification. It builds an intent for MainActivity with
 * fromReminder set and wraps it in a PendingIntent. On Android O and later it creates a
 * notification channel first, because notifications there need one. The text is chosen by the
 * alarm's test30DaysExtra flag.
 */
package com.syveno.v3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarm that MainActivity.setupReminder sets and posts a notification that opens the
 * home screen with fromReminder.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

	private static final int NOTIFICATION_ID = 4759;
	private static final String CHANNEL_ID = "reminder";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent mainIntent = new Intent(context, MainActivity.class);
		mainIntent.putExtra("fromReminder", true);
		// NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP removes
		// activities above an existing MainActivity.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused each time
		// with its extras replaced.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Only the 30-day reminder carries this extra.
		int text = intent.getBooleanExtra("test30DaysExtra", false) ? R.string.reminder_text_long : R.string.reminder_text;
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(text))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// The fixed id makes each reminder replace the previous one instead of stacking up.
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}

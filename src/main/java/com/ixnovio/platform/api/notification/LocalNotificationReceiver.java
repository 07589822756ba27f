/*
 * Handles each alarm by building a notification from the intent's extras and posting it under the
 * item's notify id. It then reports the notification to LocalNotification, which calls the
 * listener registered in this process, if there is one. Using the id both as the notification id
 * and as the request code of the tap intent lets LocalNotification.cancel remove the notification
 * by that same id.
 */
package com.ixnovio.platform.api.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixnovio.platform.resource.KNPlatformResource;

/**
 * Receives the alarms that LocalNotification sets, posts the notification and reports it. It must
 * be declared in the manifest (not exported).
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "k9_local_notification";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The notify id falls back to 0 when the extra is missing.
		int notifyId = intent.getIntExtra(LocalNotification.EXTRA_NOTIFY_ID, 0);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8 and later need a channel before posting. Creating the same channel id again
		// does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					KNPlatformResource.getInstance().getString(context, "k9_local_notification_channel"),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		// The game's own icon; a tap opens the game.
		int icon = context.getApplicationInfo().icon;
		// The app's icon is 0 when none is declared, and then the system info icon is used
		// instead. With auto-cancel set, a tap removes the notification.
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra(LocalNotification.EXTRA_TITLE))
				.setContentText(intent.getStringExtra(LocalNotification.EXTRA_MESSAGE))
				.setTicker(intent.getStringExtra(LocalNotification.EXTRA_BAR_MESSAGE))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		// This is null when the package has no launcher activity. The notification is then posted
		// with no tap action.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, notifyId, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		notificationManager.notify(notifyId, builder.build());

		// The listener is called only after the notification has been posted.
		LocalNotification.onNotified(notifyId, intent.getStringExtra(LocalNotification.EXTRA_CALLBACK_PARAMS));
	}
}

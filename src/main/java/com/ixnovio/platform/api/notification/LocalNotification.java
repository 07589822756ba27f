package com.ixnovio.platform.api.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.helper.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Schedules local notifications with AlarmManager; LocalNotificationReceiver shows each one when
 * its alarm goes off and reports it to the item's listener.
 */
public class LocalNotification {

	static final String EXTRA_TITLE = "title";
	static final String EXTRA_MESSAGE = "message";
	static final String EXTRA_BAR_MESSAGE = "barmessage";
	static final String EXTRA_NOTIFY_ID = "notifyid";
	static final String EXTRA_CALLBACK_PARAMS = "callbackparams";

	/**
	 * The ids set and not cancelled, comma separated, kept in the preferences so that cancel also
	 * reaches alarms set before the game was restarted.
	 */
	private static final String PREFS_NOTIFY_IDS = "local_notification_ids";

	/**
	 * The listener of each pending notification by id. Listeners live in this process only: an
	 * alarm that goes off after the game was restarted still shows its notification.
	 */
	private static final Map<Integer, LocalNotificationListener> listeners = new HashMap<Integer, LocalNotificationListener>();

	/**
	 * Shows the item's notification after its interval in seconds, then calls listener with its
	 * callback params. An item with the id of a pending one replaces it.
	 */
	public static void set(LocalNotificationItem item, LocalNotificationListener listener) {
		Context context = KNPlatform.getInstance().getRootActivity().getApplicationContext();

		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra(EXTRA_TITLE, item.getTitle());
		intent.putExtra(EXTRA_MESSAGE, item.getMessage());
		intent.putExtra(EXTRA_BAR_MESSAGE, item.getBarMessage());
		intent.putExtra(EXTRA_NOTIFY_ID, item.getNotifyId());
		intent.putExtra(EXTRA_CALLBACK_PARAMS, item.getCallbackParams());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, item.getNotifyId(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		synchronized (listeners) {
			listeners.put(item.getNotifyId(), listener);
			String ids = PreferenceUtils.loadString(context, PREFS_NOTIFY_IDS, "");
			if (!("," + ids + ",").contains("," + item.getNotifyId() + ",")) {
				PreferenceUtils.saveString(context, PREFS_NOTIFY_IDS,
						TextUtils.isEmpty(ids) ? String.valueOf(item.getNotifyId()) : ids + "," + item.getNotifyId());
			}
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + item.getInterval() * 1000L, pendingIntent);
	}

	/**
	 * Cancels every notification set: pending ones never show and shown ones leave the status bar.
	 */
	public static void cancel() {
		Context context = KNPlatform.getInstance().getRootActivity().getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		synchronized (listeners) {
			String ids = PreferenceUtils.loadString(context, PREFS_NOTIFY_IDS, "");
			if (!TextUtils.isEmpty(ids)) {
				for (String id : ids.split(",")) {
					int notifyId = Integer.parseInt(id);
					// The alarm's PendingIntent matches on request code and component, not extras.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId,
							new Intent(context, LocalNotificationReceiver.class),
							PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
					if (pendingIntent != null) {
						alarmManager.cancel(pendingIntent);
						pendingIntent.cancel();
					}
					notificationManager.cancel(notifyId);
				}
			}
			PreferenceUtils.saveString(context, PREFS_NOTIFY_IDS, "");
			listeners.clear();
		}
	}

	/**
	 * Called by the receiver once the notification is shown; each listener is called once.
	 */
	static void onNotified(int notifyId, String callbackParams) {
		LocalNotificationListener listener;
		synchronized (listeners) {
			listener = listeners.remove(notifyId);
		}
		if (listener != null) {
			listener.onNotified(callbackParams);
		}
	}
}

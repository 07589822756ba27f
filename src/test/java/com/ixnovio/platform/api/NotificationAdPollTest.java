/*
 * Tests what the platform does after login: the message poll reports unread counts to Java
 * callbacks or as bridge envelopes, the poll's ad shows as a top or bottom popup, local
 * notifications are scheduled, fired and cancelled, and the push client id is registered for the
 * user. relogin clears the recorded output and logs the same guest in, which starts a new poll.
 */
package com.ixnovio.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformListener;
import com.ixnovio.platform.ad.AdManager;
import com.ixnovio.platform.api.ad.AdView;
import com.ixnovio.platform.api.notification.LocalNotification;
import com.ixnovio.platform.api.notification.LocalNotificationItem;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.push.getui.GetuiHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.host.NativeSide;

public class NotificationAdPollTest extends ApiTestCase {

	@Test
	public void pollAfterLoginReportsNewMessageCounts() throws Exception {
		KNPlatform.getInstance().setKNPlatformSystemMessageCallback(new KNPlatformListener.PlatformSystemMessageCallback() {
			public void onNewSystemMessages(long unread) {
				events.add("system " + unread);
			}
		});
		KNPlatform.getInstance().setKNPlatformCustomServiceCallback(new KNPlatformListener.PlatformCustomServiceCallback() {
			public void onNewCustomeServiceMessages(long unread) {
				events.add("service " + unread);
			}
		});
		// One system message and one customer-service reply are added before logging in again, so
		// the next poll finds them.
		backend.addSystemMessage("Event", "Double coins this weekend.");
		backend.addCsReply(uid, "Your coins were added.");
		relogin();
		// the poll that the first login started may answer too, with the counts it found
		idleUntil(() -> events.contains("system 3") && events.contains("service 1"));

		// Once the bridge has set its callbacks, the counts go to the native side. One more of
		// each was added, so the expected counts are 4 and 2.
		cocos("set_system_message_callback", null);
		cocos("set_custom_service_callback", null);
		backend.addSystemMessage("Update", "Version 2 is out.");
		backend.addCsReply(uid, "Anything else?");
		relogin();
		// This compares whole envelope strings, so the key order and number format must match
		// exactly what the bridge writes.
		idleUntil(() -> NativeSide.received.contains(envelope("on_new_system_messages", 4))
				&& NativeSide.received.contains(envelope("on_new_custom_service_messages", 2)));
	}

	private static String envelope(String name, long number) {
		return "{\"kick9_cocos2dx_method\":\"kick9_cocos2dx_" + name + "_method\",\"kick9_cocos2dx_params\":{\"number\":"
				+ number + "}}";
	}

	@Test
	public void popupAdFromThePoll() {
		// The popup needs the ad URL that the poll stores. String.valueOf turns a null URL into
		// "null", so the wait simply keeps going until then.
		idleUntil(() -> String.valueOf(AdManager.getInstance().getUrl()).startsWith(backend.getBaseUrl()));
		// Position 1 gives a top, horizontally centred popup, while the bridge's "bottom" gives a
		// bottom one.
		AdView.popupAd(1);
		idle();
		Dialog top = ShadowDialog.getLatestDialog();
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, top.getWindow().getAttributes().gravity);
		// The picture is child 0 of the frame that also holds the Close label.
		ViewGroup frame = (ViewGroup) findText(dialogView(), "Close").getParent();
		frame.getChildAt(0).performClick(); // the picture opens the promoted game
		assertFalse(top.isShowing());
		assertEquals(backend.getBaseUrl() + "download/20001/game20001.apk",
				shadowOf(game).getNextStartedActivity().getDataString());

		cocos("adview_popup_ad", "{\"position\":\"bottom\"}");
		idle();
		Dialog bottom = ShadowDialog.getLatestDialog();
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bottom.getWindow().getAttributes().gravity);
		findText(dialogView(), "Close").performClick();
		assertFalse(bottom.isShowing());
	}

	@Test
	public void localNotificationFiresAndReportsItsParams() throws Exception {
		LocalNotificationItem item = new LocalNotificationItem();
		item.setTitle("Energy");
		item.setMessage("Your energy is full.");
		item.setBarMessage("Energy full");
		item.setNotifyId(7);
		item.setInterval(60);
		item.setCallbackParams("energy=full");
		LocalNotification.set(item, params -> events.add("notified " + params));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// An interval of 60 seconds puts the alarm 60000 ms after the current elapsed time.
		assertEquals(60000, alarm.triggerAtTime - SystemClock.elapsedRealtime());
		alarms.fireAlarm(alarm);
		assertEquals("notified energy=full", awaitEvent("notified"));
		ShadowNotificationManager bar = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals("Energy", bar.getNotification(7).extras.getString(Notification.EXTRA_TITLE));

		cocos("local_notification", "{\"title\":\"Chest\",\"message\":\"A chest is ready.\",\"notifyid\":8,"
				+ "\"interval\":30,\"callbackparams\":\"chest=1\"}");
		// The bridge's notification fires, and its callback params are reported to the native
		// side.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		assertEquals("chest=1", toNative("local_notification_complete").getString("callbackparams"));

		// cancel takes pending ones away and shown ones off the status bar
		LocalNotification.set(item, params -> events.add("late " + params));
		// After cancel, neither the new pending alarm nor the notifications already shown (ids 7
		// and 8) remain.
		cocos("local_notification_cancel", null);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, bar.size());
	}

	@Test
	public void pushRegistrationReachesTheBackendAfterLogin() {
		String clientId = GetuiHelper.getInstance().getClientId();
		assertNotNull(clientId);
		// Registration happens in the background after login, so the test waits for the backend to
		// hold an id for the user.
		idleUntil(() -> backend.getPushId(uid) != null);
		assertEquals(clientId, backend.getPushId(uid));
	}

	/** Logs the same guest in again; every login polls at once. */
	private void relogin() {
		// Old envelopes and events are cleared so that the waits only see output from this login.
		// The sd card keeps the guest, so the uid must be the same.
		NativeSide.received.clear();
		events.clear();
		LoginController.getInstance().easyLogin(game, null, true);
		assertEquals(uid, awaitEvent("login").split(" ")[1]);
	}
}

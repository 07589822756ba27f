package com.ixnovio.platform.api.notification;

public interface LocalNotificationListener {

	/**
	 * Called on the main thread when the notification fires.
	 * @param callbackParams the item's callback params, unchanged
	 */
	public void onNotified(String callbackParams);
}

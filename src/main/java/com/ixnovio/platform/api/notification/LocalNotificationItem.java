package com.ixnovio.platform.api.notification;

/**
 * A status-bar notification to show after interval seconds. title and message are its content,
 * barMessage the ticker text; notifyId identifies it (setting the same id again replaces it).
 * callbackParams is handed back unchanged when it fires.
 */
public class LocalNotificationItem {

	private String title;
	private String message;
	private String barMessage;
	private int notifyId;
	private int interval;
	private String callbackParams;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getBarMessage() {
		return barMessage;
	}

	public void setBarMessage(String barMessage) {
		this.barMessage = barMessage;
	}

	public int getNotifyId() {
		return notifyId;
	}

	public void setNotifyId(int notifyId) {
		this.notifyId = notifyId;
	}

	/**
	 * @return the delay before the notification shows, in seconds
	 */
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getCallbackParams() {
		return callbackParams;
	}

	public void setCallbackParams(String callbackParams) {
		this.callbackParams = callbackParams;
	}
}

package com.ixnovio.platform.dashboard.profile.secondary;

/**
 * One system message in the message list.
 */
public class MessageModel {

	private String id;
	private String title;
	private boolean isRead;
	// publish time, as the server sends it
	private String date;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}

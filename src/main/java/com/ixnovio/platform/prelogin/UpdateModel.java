package com.ixnovio.platform.prelogin;

/**
 * One text block of the pre-login announcement or update notice: an optional title and the text.
 */
public class UpdateModel {

	private String title;
	private String text;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}

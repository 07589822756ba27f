package com.ixnovio.platform.api.share;

/**
 * What to share to QQ or Qzone. Title and summary must be set, and the target URL too for
 * image-and-text and audio shares (the QQ manager calls toString on them).
 */
public class QQShareItem {

	/**
	 * QQImageShare shares the local image at path; QQImageTextShare and QQAppShare share imageUrl
	 * with the texts; QQAudioShare shares audioUrl.
	 */
	public enum SHARE_TYPE {
		QQImageShare, QQImageTextShare, QQAppShare, QQAudioShare
	}

	private String appName;
	private String title;
	private String summary;
	private String targetUrl;
	private String path;
	private String imageUrl;
	private String audioUrl;
	private SHARE_TYPE shareType;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	/**
	 * @return the local image file of an image share
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public SHARE_TYPE getShareType() {
		return shareType;
	}

	public void setShareType(SHARE_TYPE shareType) {
		this.shareType = shareType;
	}
}

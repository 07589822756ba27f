package com.ixnovio.platform.api.share;

/**
 * What to share to Sina Weibo. A non-empty text or image (a local file path) adds that part; a
 * non-empty webPage, music, video or voice selects the media part, the last of them winning. The
 * media part is described by title, description, thumbUrl (a local file path), actionUrl,
 * dataUrl, dataHdUrl, defaultText and duration (seconds).
 */
public class SinaweiboShareItem {

	private String title;
	private String description;
	private String text;
	private String image;
	private String webPage;
	private String thumbUrl;
	private String actionUrl;
	private String dataUrl;
	private String dataHdUrl;
	private String defaultText;
	private String music;
	private String voice;
	private String video;
	private int duration;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getWebPage() {
		return webPage;
	}

	public void setWebPage(String webPage) {
		this.webPage = webPage;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public String getDataUrl() {
		return dataUrl;
	}

	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}

	public String getDataHdUrl() {
		return dataHdUrl;
	}

	public void setDataHdUrl(String dataHdUrl) {
		this.dataHdUrl = dataHdUrl;
	}

	public String getDefaultText() {
		return defaultText;
	}

	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
	}

	public String getMusic() {
		return music;
	}

	public void setMusic(String music) {
		this.music = music;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}

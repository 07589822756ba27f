package com.ixnovio.platform.dashboard.gamelist;

/**
 * One game of the game list (and of the profile's played games): its icon, id, name, apk address
 * and number of players.
 */
public class GameListModel {

	// icon url
	private String url;
	private String appId;
	private String appName;
	private String downloadUrl;
	private long user_num;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public long getUser_num() {
		return user_num;
	}

	public void setUser_num(long user_num) {
		this.user_num = user_num;
	}
}

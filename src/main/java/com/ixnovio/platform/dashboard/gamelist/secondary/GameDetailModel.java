package com.ixnovio.platform.dashboard.gamelist.secondary;

import com.ixnovio.platform.dashboard.gamelist.BannerModel;

import java.util.List;

/**
 * A game's detail page: icon, name, players, description, apk address and banner pictures.
 */
public class GameDetailModel {

	private String appId;
	private String appName;
	private String desc;
	private String iconUrl;
	private long players;
	// empty until the detail is loaded, so the download list can be compared with it
	private String downloadURL = "";
	private List<BannerModel> banners;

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public long getPlayers() {
		return players;
	}

	public void setPlayers(long players) {
		this.players = players;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public List<BannerModel> getBanners() {
		return banners;
	}

	public void setBanners(List<BannerModel> banners) {
		this.banners = banners;
	}
}

package com.ixnovio.platform.dashboard.gamelist;

import com.android.volley.toolbox.ImageLoader;

/**
 * One banner picture: its image address, the loader that fetches it and, for the game list's
 * banners, the game it opens.
 */
public class BannerModel {

	private String thumb;
	private String appId;
	private ImageLoader loader;

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public ImageLoader getLoader() {
		return loader;
	}

	public void setLoader(ImageLoader loader) {
		this.loader = loader;
	}
}

/*
 * Lazily creates one shared DownloadPreference and caches, in a static field, the private
 * SharedPreferences file opened on the first request, so later calls get that cached instance
 * whatever context they pass.
 */
package com.ixnovio.platform.dashboard.gamelist.download;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadPreference {

	private String preferenceName = "k9_platform_download_preference";
	private static SharedPreferences sharePreference;
	private static DownloadPreference manager;

	public static DownloadPreference getinstance() {
		if (manager == null) {
			manager = new DownloadPreference();
		}
		return manager;

	}

	public SharedPreferences getSharepreference(Context context) {
		if (sharePreference == null)
			sharePreference = context.getSharedPreferences(preferenceName,
					Context.MODE_PRIVATE);
		return sharePreference;

	}

}

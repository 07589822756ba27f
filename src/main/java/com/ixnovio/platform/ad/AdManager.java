package com.ixnovio.platform.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ixnovio.platform.helper.KLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Keeps the cross-promotion ad that the poll delivers, with its picture already fetched, until
 * AdView shows it.
 */
public class AdManager {

	private static final String TAG = "AdManager";

	private static AdManager instance;

	private String imageUrl;
	private Bitmap image;
	private String url;

	private AdManager() {
	}

	public static synchronized AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	/**
	 * Takes the "xp" object of a poll answer, {"image":"<picture URL>","url":"<page a tap
	 * opens>"}, and fetches its picture. It blocks on the network, so it runs on a thread of its
	 * own. An ad without a picture, or whose picture can't be had, leaves the ad kept before.
	 */
	public void getAd(JSONObject xp) {
		if (xp == null) {
			return;
		}
		String newImageUrl = xp.optString("image");
		if (TextUtils.isEmpty(newImageUrl)) {
			return;
		}

		Bitmap newImage;
		synchronized (this) {
			newImage = newImageUrl.equals(imageUrl) ? image : null;
		}
		// The poll repeats the same ad every few minutes, so a picture is fetched only once.
		if (newImage == null) {
			newImage = download(newImageUrl);
			if (newImage == null) {
				return;
			}
		}

		synchronized (this) {
			imageUrl = newImageUrl;
			image = newImage;
			url = xp.optString("url");
		}
	}

	/**
	 * @return the ad's picture, or null while there is no ad
	 */
	public synchronized Bitmap getImage() {
		return image;
	}

	/**
	 * @return the page the ad opens, possibly empty
	 */
	public synchronized String getUrl() {
		return url;
	}

	private Bitmap download(String imageUrl) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(imageUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			KLog.w(TAG, "ad image not loaded: " + imageUrl, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

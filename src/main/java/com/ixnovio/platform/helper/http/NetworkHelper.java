/*
 * Static network helpers. They provide one lazily created Volley queue for the process, three
 * connectivity checks that each return false on a null context, and a way to derive a file name
 * from a URL. None of the connectivity checks caches anything; each one queries
 * ConnectivityManager afresh on every call.
 */
package com.ixnovio.platform.helper.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixnovio.platform.helper.KLog;

import java.util.UUID;

public class NetworkHelper {
	public static final String TAG = "NetworkHelper";

	/**
	 * Shared by every caller once created; it is never reset to null in this class.
	 */
	private static RequestQueue requestQueue;

	/**
	 * The process's one request queue, made and started on the application context at first use.
	 */
	public static synchronized RequestQueue getRequestQueue(Context context) {
		// The method is synchronized, so concurrent first calls cannot create two queues. Using
		// the application context keeps the queue from holding an Activity.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}

	public static boolean isWifiConnected(Context context) {
		boolean isWifi = false;
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// May be null on devices without Wi-Fi. Only CONNECTED counts, so CONNECTING returns
			// false.
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				NetworkInfo.State state = mWiFiNetworkInfo.getState();
				if (NetworkInfo.State.CONNECTED == state) {
					isWifi = true;
				}
			}
		}

		return isWifi;
	}

	public static boolean isMobileConnected(Context context) {
		boolean isMobileConntected = false;

		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any exception from the lookup is swallowed, leaving the result false.
			try {
				NetworkInfo mMobileNetworkInfo = mConnectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mMobileNetworkInfo != null) {
					NetworkInfo.State state = mMobileNetworkInfo.getState();
					if (state != null && NetworkInfo.State.CONNECTED == state)   {
						isMobileConntected = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isMobileConntected;
	}

	public static boolean isNetworkConnected(Context context) {
		boolean isConnected = false;
		if (context != null) {
			try {
				ConnectivityManager connectivity = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivity != null) {
					// Null when no network is active, which yields false.
					NetworkInfo info = connectivity.getActiveNetworkInfo();
					if (info != null) {
						if (info.isConnected()) {
							if (info.getState() == NetworkInfo.State.CONNECTED) {
								isConnected = true;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				KLog.v(TAG, e.toString());
			}
		}
		return isConnected;
	}

	public static String getFileNameFromUrl(String url, String fileType) {
		String fileName = "";
		// For example, with the URL ".../img/a.png?v=1" and ".png", the name runs from after the
		// last "/" through the last ".png", giving "a.png".
		if (url != null && url.contains(fileType)) {
			int index = url.lastIndexOf(fileType) + fileType.length();
			fileName = url.substring(url.lastIndexOf("/") + 1, index);
		} else {
			// When url is null or lacks fileType, a random UUID is returned, so each such call
			// gives a different name with no extension.
			UUID uuid = UUID.randomUUID();
			fileName = uuid.toString();
		}
		return fileName;
	}
}

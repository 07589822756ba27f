// Stand-in for the TalkingData analytics SDK as the platform reaches it (Kick9PlatformAnalytics): not the real SDK; lets the project's code run here.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Logs each call (as text, e.g. "onUserLogin(42)") and sends nothing.
 */
public class Kick9PlatformAnalytics {
	private static final String TAG = "Kick9PlatformAnalytics";

	private Kick9PlatformAnalytics() {
	}

	public static void init(Context context, String appId, String channelId, String errorLevel,
			String appVersion, String apiVersion) {
		record("init(" + appId + "," + channelId + "," + errorLevel + "," + appVersion + "," + apiVersion + ")");
	}

	@SuppressWarnings("rawtypes")
	public static void onEvent(String eventId, Map eventData) {
		record("onEvent(" + eventId + "," + eventData + ")");
	}

	public static void onUserLogin(String playerId) {
		record("onUserLogin(" + playerId + ")");
	}

	public static void onUserRegister(String playerId) {
		record("onUserRegister(" + playerId + ")");
	}

	public static void onPayRequest(String playerId, long ingotAmount, String iapId, int iapCount,
			int price, String currencyType, String channelId, String orderId) {
		record("onPayRequest(" + playerId + "," + ingotAmount + "," + iapId + "," + iapCount + ","
				+ price + "," + currencyType + "," + channelId + "," + orderId + ")");
	}

	private static void record(String call) {
		Log.d(TAG, call);
	}
}

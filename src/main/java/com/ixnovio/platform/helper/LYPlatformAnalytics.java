/*
 * Passes analytics calls to the analytics library only when the platform is running against the
 * production server: init, custom events, login, registration and payment requests. Each method
 * first asks the KNPlatform singleton for its configuration. If there is one, its server mode
 * decides. If there is none, the mode string saved in preferences under PREFS_SERVER_MODE is
 * compared with PRODUCTION's lowercase name. In any other mode the call is dropped without notice,
 * and exceptions from the library are not caught here.
 */
package com.ixnovio.platform.helper;

import android.content.Context;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.tendcloud.tenddata.Kick9PlatformAnalytics;

import java.util.Map;

/**
 * TalkingData统计方法，一律不抓异常；仅在正式服务器模式下上报
 * 
 */

public class LYPlatformAnalytics {

	/**
	 * The arguments are handed to the library's init unchanged. In the production case they are
	 * passed on whatever their values.
	 */
	public static void init(Context context, String appid,
			String channelId, String errorLevel, String appVersion,
			String apiVersion) {
		if (KNPlatform.getInstance().getConfiguration() != null) {
			if (KNPlatform.getInstance().getConfiguration().getServerMode() == KNInitConfiguration.KNPlatformServerMode.PRODUCTION) {
				Kick9PlatformAnalytics.init(context, appid, channelId,
						errorLevel, appVersion, apiVersion);
			}
		} else {
			// The default is the production name, so a device that has no saved server mode counts
			// as production and still reports.
			String serverModeStr = PreferenceUtils.loadStringOutGame(context,
					PreferenceUtils.PREFS_SERVER_MODE,
					KNInitConfiguration.KNPlatformServerMode.PRODUCTION.name()
							.toLowerCase());

			// The check is case-sensitive against the lowercase enum name. A stored value of
			// "PRODUCTION" would not match, and nothing would be reported.
			if (serverModeStr.equals(KNInitConfiguration.KNPlatformServerMode.PRODUCTION
					.name().toLowerCase())) {
				Kick9PlatformAnalytics.init(context, appid, channelId,
						errorLevel, appVersion, apiVersion);
			}
		}
	}

	/**
	 * eventData is a raw Map and is passed to the library as it stands. The Context is used only
	 * for the preference fallback.
	 */
	public static void onEvent(Context context, String eventId,
			Map eventData) {
		if (KNPlatform.getInstance().getConfiguration() != null) {
			if (KNPlatform.getInstance().getConfiguration().getServerMode() == KNInitConfiguration.KNPlatformServerMode.PRODUCTION) {
				Kick9PlatformAnalytics.onEvent(eventId, eventData);
			}
		} else {
			String serverModeStr = PreferenceUtils.loadStringOutGame(context,
					PreferenceUtils.PREFS_SERVER_MODE,
					KNInitConfiguration.KNPlatformServerMode.PRODUCTION.name()
							.toLowerCase());
			if (serverModeStr.equals(KNInitConfiguration.KNPlatformServerMode.PRODUCTION
					.name().toLowerCase())) {
				Kick9PlatformAnalytics.onEvent(eventId, eventData);
			}
		}
	}

	public static void onUserLogin(Context context, String playerId) {
		if (KNPlatform.getInstance().getConfiguration() != null) {
			if (KNPlatform.getInstance().getConfiguration().getServerMode() == KNInitConfiguration.KNPlatformServerMode.PRODUCTION) {
				Kick9PlatformAnalytics.onUserLogin(playerId);
			}
		} else {
			String serverModeStr = PreferenceUtils.loadStringOutGame(context,
					PreferenceUtils.PREFS_SERVER_MODE,
					KNInitConfiguration.KNPlatformServerMode.PRODUCTION.name()
							.toLowerCase());
			if (serverModeStr.equals(KNInitConfiguration.KNPlatformServerMode.PRODUCTION
					.name().toLowerCase())) {
				Kick9PlatformAnalytics.onUserLogin(playerId);
			}
		}
	}

	public static void onUserRegister(Context context, String playerId) {
		if (KNPlatform.getInstance().getConfiguration() != null) {
			if (KNPlatform.getInstance().getConfiguration().getServerMode() == KNInitConfiguration.KNPlatformServerMode.PRODUCTION) {
				Kick9PlatformAnalytics.onUserRegister(playerId);
			}
		} else {
			String serverModeStr = PreferenceUtils.loadStringOutGame(context,
					PreferenceUtils.PREFS_SERVER_MODE,
					KNInitConfiguration.KNPlatformServerMode.PRODUCTION.name()
							.toLowerCase());
			if (serverModeStr.equals(KNInitConfiguration.KNPlatformServerMode.PRODUCTION
					.name().toLowerCase())) {
				Kick9PlatformAnalytics.onUserRegister(playerId);
			}
		}
	}

	/**
	 * All the payment fields go to the library unchanged. Amount, price and currency are not
	 * checked or converted here.
	 */
	public static void onPayRequest(Context context, String playerId,
			long ingotAmount, String iapId, int iapCount, int price,
			String currencyType, String channelId, String orderId) {
		if (KNPlatform.getInstance().getConfiguration() != null) {
			if (KNPlatform.getInstance().getConfiguration().getServerMode() == KNInitConfiguration.KNPlatformServerMode.PRODUCTION) {
				Kick9PlatformAnalytics.onPayRequest(playerId, ingotAmount,
						iapId, iapCount, price, currencyType, channelId, orderId);
			}
		} else {
			String serverModeStr = PreferenceUtils.loadStringOutGame(context,
					PreferenceUtils.PREFS_SERVER_MODE,
					KNInitConfiguration.KNPlatformServerMode.PRODUCTION.name()
							.toLowerCase());
			if (serverModeStr.equals(KNInitConfiguration.KNPlatformServerMode.PRODUCTION
					.name().toLowerCase())) {
				Kick9PlatformAnalytics.onPayRequest(playerId, ingotAmount,
						iapId, iapCount, price, currencyType, channelId, orderId);
			}
		}

	}
}

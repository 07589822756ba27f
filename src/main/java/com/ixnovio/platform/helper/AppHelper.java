package com.ixnovio.platform.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens other apps on behalf of the SDK.
 */
public class AppHelper {

	/**
	 * Opens the store page of id in the Play Store app, or in the browser when the store app is
	 * missing.
	 */
	public static void launchGooglePlayStore(Context context, String id) {
		try {
			start(context, Constants.GOOGLE_PLAY_MARKET_SCHEMA + id);
		} catch (ActivityNotFoundException e) {
			start(context, Constants.GOOGLE_PLAY_WEB_SCHEMA + id);
		}
	}

	private static void start(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}

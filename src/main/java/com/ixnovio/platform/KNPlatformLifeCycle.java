package com.ixnovio.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixnovio.platform.advertise.Kick9AdvertiseManager;
import com.ixnovio.platform.channel.Kick9ChannelManager;
import com.ixnovio.platform.iab.v3.IABV3Helper;

/**
 * The SDK's activities, and the game's activity, forward their lifecycle here. Advertising hears
 * every activity. The channel SDK is bound to the root activity, so it hears only that one's
 * events. Where Google Play installed the game, the billing service is bound to the newest
 * created activity and unbound when that activity is destroyed.
 */
public class KNPlatformLifeCycle {

	private static KNPlatformLifeCycle instance;

	/** The activity the billing service is bound to, or null. */
	private Activity billingActivity;

	private KNPlatformLifeCycle() {
	}

	public static synchronized KNPlatformLifeCycle getInstance() {
		if (instance == null) {
			instance = new KNPlatformLifeCycle();
		}
		return instance;
	}

	private boolean isRoot(Activity activity) {
		return activity != null && activity == KNPlatform.getInstance().getRootActivity();
	}

	public void onCreate(Activity activity, Bundle savedInstanceState) {
		if (isRoot(activity)) {
			Kick9ChannelManager.getInstance().onCreate(activity);
		}
		Kick9AdvertiseManager.getInstance().onCreate(activity);
		if (KNPlatform.getInstance().isGooglePlayMarket()) {
			if (billingActivity != null) {
				IABV3Helper.setCurrentActivity(billingActivity, activity);
			} else {
				IABV3Helper.getInstance().bindBillingService(activity);
			}
			billingActivity = activity;
		}
	}

	public void onStart(Activity activity) {
		Kick9AdvertiseManager.getInstance().onStart(activity);
	}

	public void onRestart(Activity activity) {
		if (isRoot(activity)) {
			Kick9ChannelManager.getInstance().onRestart(activity);
		}
		Kick9AdvertiseManager.getInstance().onRestart(activity);
	}

	public void onResume(Activity activity) {
		if (isRoot(activity)) {
			Kick9ChannelManager.getInstance().onResume(activity);
		}
		Kick9AdvertiseManager.getInstance().onResume(activity);
	}

	public void onPause(Activity activity) {
		if (isRoot(activity)) {
			Kick9ChannelManager.getInstance().onPause(activity);
		}
		Kick9AdvertiseManager.getInstance().onPause(activity);
	}

	public void onStop(Activity activity) {
		if (isRoot(activity)) {
			Kick9ChannelManager.getInstance().onStop(activity);
		}
		Kick9AdvertiseManager.getInstance().onStop(activity);
	}

	public void onNewIntent(Activity activity, Intent intent) {
		if (isRoot(activity)) {
			Kick9ChannelManager.getInstance().onNewIntent(intent);
		}
		Kick9AdvertiseManager.getInstance().onNewIntent(activity);
	}

	/**
	 * The activities hand results to third-party login, the channel and billing themselves;
	 * only advertising hears them here.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Kick9AdvertiseManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * The root activity's end also ends the channel SDK.
	 */
	public void onDestroy(Activity activity) {
		if (isRoot(activity)) {
			Kick9ChannelManager.getInstance().applicationDestroy(activity);
		}
		Kick9AdvertiseManager.getInstance().onDestroy(activity);
		if (activity == billingActivity) {
			IABV3Helper.getInstance().unbindBillingService(activity);
			billingActivity = null;
		}
	}
}

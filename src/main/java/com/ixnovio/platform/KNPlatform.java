package com.ixnovio.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.igexin.sdk.PushManager;
import com.ixnovio.platform.advertise.Kick9AdvertiseManager;
import com.ixnovio.platform.api.Kick9ShareManager;
import com.ixnovio.platform.channel.Channel;
import com.ixnovio.platform.channel.Kick9ChannelManager;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.TalkingDataEventHelper;
import com.ixnovio.platform.lang.PlatformNotInitException;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;
import com.ixnovio.platform.poll.PullManager;
import com.ixnovio.platform.prelogin.PreLoginController;
import com.ixnovio.platform.push.getui.GetuiHelper;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.util.HashMap;

/**
 * The SDK's hub. The game calls init with its activity and configuration, registers its
 * callbacks, then calls login. The rest of the SDK reads the root activity, the configuration
 * and the device values from here. Cocos2d-x calls arrive on the GL thread and the timers read
 * the device values on their own threads, so the state is kept in volatile fields and the UI
 * work is posted to the root activity.
 */
public class KNPlatform {

	private static final String CHANNEL_PLACE_HOLDER = "kick9_channel_place_holder";

	private static KNPlatform instance;

	private volatile boolean isInit = false;
	private volatile Activity rootActivity;
	private volatile KNInitConfiguration configuration;

	// device and app values, read once in init
	private volatile String deviceId;
	private volatile String imsi;
	private volatile String androidId;
	private volatile String macAddress;
	private volatile String carrier;
	private volatile int appVer;

	private KNPlatform() {
	}

	public static synchronized KNPlatform getInstance() {
		if (instance == null) {
			instance = new KNPlatform();
		}
		return instance;
	}

	/**
	 * Keeps the activity and configuration, then hands them to every part that nothing else
	 * starts: app id and key, the server mode and region preferences (lower case, read by the
	 * weak-account file and analytics), analytics, advertising, the channel SDK, sharing and
	 * push. Domains in helper/Constants are left as the host set them.
	 */
	public void init(final Activity activity, final KNInitConfiguration configuration) {
		synchronized (this) {
			this.rootActivity = activity;
			this.configuration = configuration;
			readDeviceInfo(activity);
			VariableManager.getInstance().setAppId(configuration.getAppId());
			VariableManager.getInstance().setAppKey(configuration.getAppKey());
			PreferenceUtils.saveString(activity, PreferenceUtils.PREFS_SERVER_MODE,
					configuration.getServerMode().name().toLowerCase());
			PreferenceUtils.saveString(activity, PreferenceUtils.PREFS_REGION,
					configuration.getRegion().name().toLowerCase());
			isInit = true;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LYPlatformAnalytics.init(activity, configuration.getAppId(), getChcode(), "0",
						String.valueOf(getAppVer()), BaseRequestModel.KICK9_SDK_VERSION);
				LYPlatformAnalytics.onEvent(activity, TalkingDataEventHelper.INIT_KICK9, null);
				Kick9AdvertiseManager.getInstance().initialize(activity);
				Kick9ChannelManager.getInstance().applicationInit(activity);
				Kick9ShareManager.getInstance().setActivity(activity);
				PushManager.getInstance().initialize(activity.getApplicationContext());
				GetuiHelper.getInstance().setTags(activity);
			}
		});
	}

	public boolean isInit() {
		return isInit;
	}

	/**
	 * With the setting k9_is_asynclogin "1" the pre-login runs over the game and logs a guest in
	 * the background; otherwise the login activity opens.
	 */
	public void login() {
		final Activity root = checkInit();
		final boolean async = "1".equals(KNPlatformResource.getInstance().getString(root, "k9_is_asynclogin"));
		root.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (async) {
					PreLoginController.getInstance().getPreLoginAnnounce(root, null, true);
				} else {
					root.startActivity(new Intent(root, KNPlatformLoginActivity.class));
				}
			}
		});
	}

	/**
	 * A channel build asks the channel SDK, which reports onExit once the player confirms; the
	 * SDK's timers are stopped first. Without a channel the game shows its own confirm dialog.
	 */
	public void exit(final KNPlatformListener.ExitCallback callback) {
		Activity root = checkInit();
		if (!new Channel().getPid().equals(CHANNEL_PLACE_HOLDER)) {
			Kick9ChannelManager.getInstance().exit(root, null, new Kick9ChannelManager.KNPlatformChannelExitCallback() {
				@Override
				public void onComfirmDialogNeeded(HashMap<String, Object> data) {
					callback.onComfirmDialogNeeded();
				}

				@Override
				public void onExit(HashMap<String, Object> data) {
					LoginController.getInstance().clear();
					PullManager.getInstance().clear();
					KNPlatformListener.getInstance().destroy();
					callback.onExit();
				}
			});
		} else {
			callback.onComfirmDialogNeeded();
		}
	}

	public void customize() {
		Kick9ChannelManager.getInstance().customize(checkInit(), null);
	}

	public void setKNPlatformCallback(KNPlatformListener.PlatformCallback callback) {
		KNPlatformListener.getInstance().setPlatformCallback(callback);
	}

	public void setKNPlatformCustomServiceCallback(KNPlatformListener.PlatformCustomServiceCallback callback) {
		KNPlatformListener.getInstance().setPlatformCustomServiceCallback(callback);
	}

	public void setKNPlatformSystemMessageCallback(KNPlatformListener.PlatformSystemMessageCallback callback) {
		KNPlatformListener.getInstance().setPlatformSystemMessageCallback(callback);
	}

	public boolean isLogin() {
		return KNPlatformListener.getInstance().isLogin();
	}

	/**
	 * The activity given to init; null before init.
	 */
	public Activity getRootActivity() {
		return rootActivity;
	}

	/**
	 * The configuration given to init; null before init.
	 */
	public KNInitConfiguration getConfiguration() {
		return configuration;
	}

	public boolean isUS() {
		KNInitConfiguration c = configuration;
		return c != null && c.getRegion() == KNInitConfiguration.KNPlatformRegion.US;
	}

	public boolean isCN() {
		KNInitConfiguration c = configuration;
		return c != null && c.getRegion() == KNInitConfiguration.KNPlatformRegion.CN;
	}

	/**
	 * True when Google Play installed the game.
	 */
	public boolean isGooglePlayMarket() {
		return "com.android.vending".equals(getInstaller());
	}

	/**
	 * True when the Amazon Appstore installed the game.
	 */
	public boolean isAmazonMarket() {
		return "com.amazon.venezia".equals(getInstaller());
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getIMSI() {
		return imsi;
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getOsver() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The game's versionCode.
	 */
	public int getAppVer() {
		return appVer;
	}

	public String getAppId() {
		KNInitConfiguration c = configuration;
		return c == null ? null : c.getAppId();
	}

	/**
	 * The channel code is this build's channel pid.
	 */
	public String getChcode() {
		return new Channel().getPid();
	}

	public String getDeviceName() {
		return Build.MODEL;
	}

	/**
	 * The network operator's name.
	 */
	public String getCarrier() {
		return carrier;
	}

	public String getPackageName() {
		Activity root = rootActivity;
		return root == null ? null : root.getPackageName();
	}

	private Activity checkInit() {
		Activity root = rootActivity;
		if (!isInit || root == null) {
			throw new PlatformNotInitException("Not invoke KNPlatform.init(...) yet");
		}
		return root;
	}

	private String getInstaller() {
		Activity root = rootActivity;
		if (root == null) {
			return null;
		}
		try {
			return root.getPackageManager().getInstallerPackageName(root.getPackageName());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Each value the app may not read (missing permission, no such service) stays null; the
	 * request models send it as "null".
	 */
	private void readDeviceInfo(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		TelephonyManager tm = null;
		try {
			tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (RuntimeException e) {
		}
		try {
			deviceId = tm.getDeviceId();
		} catch (RuntimeException e) {
			deviceId = null;
		}
		try {
			imsi = tm.getSubscriberId();
		} catch (RuntimeException e) {
			imsi = null;
		}
		try {
			carrier = tm.getNetworkOperatorName();
		} catch (RuntimeException e) {
			carrier = null;
		}
		try {
			androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (RuntimeException e) {
			androidId = null;
		}
		try {
			macAddress = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (RuntimeException e) {
			macAddress = null;
		}
		try {
			appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			appVer = 0;
		} catch (RuntimeException e) {
			appVer = 0;
		}
	}
}

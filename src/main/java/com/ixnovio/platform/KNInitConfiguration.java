package com.ixnovio.platform;

import android.graphics.Color;

/**
 * What the game hands to KNPlatform.init: its platform app id and key, the region it runs in and
 * the server mode. The enum constant names travel on the wire (lower-cased in preferences and
 * the SSO URI), so they must not be renamed.
 */
public class KNInitConfiguration {

	/**
	 * Fill and stroke colour of every login and pre-login panel. A game may set its own before
	 * login.
	 */
	public static int bgColor = Color.argb(0xE6, 0x22, 0x22, 0x22);

	/**
	 * Party ids of the third-party accounts, compared with the saved "pid" preference and sent
	 * as the /pid/ segment of a third-party login.
	 */
	public static final String facebookPid = "facebook";
	public static final String twitterPid = "twitter";
	public static final String googlePlusPid = "googleplus";
	public static final String qqPid = "qq";
	public static final String sinaweiboPid = "sinaweibo";

	public enum KNPlatformRegion {
		US, CN, TC, JP, KR
	}

	/**
	 * Any mode other than PRODUCTION is treated as sandbox.
	 */
	public enum KNPlatformServerMode {
		PRODUCTION, SANDBOX
	}

	private String appId;
	private String appKey;
	private KNPlatformRegion region;
	private KNPlatformServerMode serverMode;

	public KNInitConfiguration() {
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public KNPlatformRegion getRegion() {
		return region;
	}

	public void setRegion(KNPlatformRegion region) {
		this.region = region;
	}

	public KNPlatformServerMode getServerMode() {
		return serverMode;
	}

	public void setServerMode(KNPlatformServerMode serverMode) {
		this.serverMode = serverMode;
	}
}

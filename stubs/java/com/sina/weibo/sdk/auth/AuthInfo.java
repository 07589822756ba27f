// Stand-in for the Sina Weibo SDK's AuthInfo: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * What an authorization asks for: app key and scope (the redirect URL is not used here).
 */
public class AuthInfo {
	private final String appKey;
	private final String scope;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.scope = scope;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getScope() {
		return scope;
	}
}

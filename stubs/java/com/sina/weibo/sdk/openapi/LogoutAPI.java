// Stand-in for the Sina Weibo SDK's LogoutAPI: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * Revokes a token. logout answers {"result":"true"} at once, on the calling thread.
 */
public class LogoutAPI {

	public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
	}

	public void logout(RequestListener listener) {
		listener.onComplete("{\"result\":\"true\"}");
	}
}

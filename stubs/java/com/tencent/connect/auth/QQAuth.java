// Stand-in for the QQ (Tencent) SDK's QQAuth: not the real SDK; lets the project's code run here.
package com.tencent.connect.auth;

import android.content.Context;

/**
 * A session of its own for one app id. Nothing in the stand-in logs it in, so it stays invalid
 * and every QQ login tap runs a new login.
 */
public class QQAuth {
	private final QQToken token;

	private QQAuth(String appId) {
		token = new QQToken(appId);
	}

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth(appId);
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public void logout(Context context) {
		token.setOpenId(null);
		token.setAccessToken(null);
	}
}

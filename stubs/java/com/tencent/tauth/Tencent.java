// Stand-in for the QQ (Tencent) SDK's Tencent: not the real SDK; lets the project's code run here.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In place of the QQ app: login answers success at once with an open id and access token made from
 * the app id and a counter (a new QQ player on each login); shares answer onComplete at once.
 * Answers are given on the calling thread.
 */
public class Tencent {
	private static final String TAG = "Tencent";
	private static final AtomicInteger logins = new AtomicInteger();

	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public QQToken getQQToken() {
		return token;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		int n = logins.incrementAndGet();
		token.setOpenId("QQ" + token.getAppId() + "N" + n);
		token.setAccessToken("QQTOKEN" + token.getAppId() + "N" + n);
		Log.d(TAG, "login " + token.getOpenId() + " scope " + scope);
		try {
			JSONObject values = new JSONObject();
			values.put("ret", 0);
			values.put("openid", token.getOpenId());
			values.put("access_token", token.getAccessToken());
			values.put("expires_in", 7776000);
			listener.onComplete(values);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage()));
		}
		return 0;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share("QQ", params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share("Qzone", params, listener);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void share(String target, Bundle params, IUiListener listener) {
		Log.d(TAG, "share to " + target + ": " + params);
		try {
			JSONObject result = new JSONObject();
			result.put("ret", 0);
			listener.onComplete(result);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage()));
		}
	}
}

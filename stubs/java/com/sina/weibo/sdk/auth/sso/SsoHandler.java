// Stand-in for the Sina Weibo SDK's SsoHandler: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * In place of the Weibo app: authorize answers success at once, on the calling thread, with a
 * numeric uid and a token made from the app key and a counter (a new Weibo player each time),
 * valid for 30 days. Activity results are accepted and ignored.
 */
public class SsoHandler {
	private static final String TAG = "SsoHandler";
	private static final AtomicInteger authorizations = new AtomicInteger();

	private final AuthInfo authInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	public void authorize(WeiboAuthListener listener) {
		int n = authorizations.incrementAndGet();
		String appKey = authInfo.getAppKey() == null ? "" : authInfo.getAppKey();
		long uid = (appKey.hashCode() & 0x7fffffffL) * 1000L + n;
		Bundle values = new Bundle();
		values.putString("uid", String.valueOf(uid));
		values.putString("access_token", "WBTOKEN" + appKey + "N" + n);
		values.putString("expires_in", String.valueOf(30L * 24 * 3600));
		Log.d(TAG, "authorize " + uid + " scope " + authInfo.getScope());
		listener.onComplete(values);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

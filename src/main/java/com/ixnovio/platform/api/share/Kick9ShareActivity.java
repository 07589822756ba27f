/*
 * Hosts a Sina Weibo share. On creation it asks Kick9ShareSinaweiboManager to send the message
 * using this activity. It forwards each new intent and the Weibo response back to that manager,
 * and it finishes as soon as a response arrives.
 */
package com.ixnovio.platform.api.share;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ixnovio.platform.share.sinaweibo.Kick9ShareSinaweiboManager;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

public class Kick9ShareActivity extends Activity implements IWeiboHandler.Response {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Kick9ShareSinaweiboManager.getInstance().sendMessage(this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		Kick9ShareSinaweiboManager.getInstance().onResponse(baseResp);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Kick9ShareSinaweiboManager.getInstance().onNewIntent(intent, this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}

/*
 * Receives the intents Weixin sends back after a share, builds its own IWXAPI from the same app-id
 * string resource, and lets the SDK decode each intent into onReq or onResp, which are forwarded
 * to the shared manager singleton.
 */
package com.ixnovio.platform.share.weixin.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixnovio.platform.share.weixin.Kick9ShareWeixinManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stores the new intent so getIntent returns it; api is null when the app-id resource was
		// missing, and the intent is then ignored.
		setIntent(intent);
		if (api != null) {
			api.handleIntent(getIntent(), this);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int resid = getResources().getIdentifier("k9_weixin_share_appid", "string", getPackageName());
		
		if(resid > 0) {
			String appId = getResources().getString(resid);
			api = WXAPIFactory.createWXAPI(this, appId, false);
			
			api.handleIntent(getIntent(), this);
		}

	}

	@Override
	public void onReq(BaseReq req) {
		Kick9ShareWeixinManager.getInstance().onReq(req);
		
	}

	@Override
	public void onResp(BaseResp resp) {
		Kick9ShareWeixinManager.getInstance().onResp(resp);
		
		// Closes right after forwarding, so the activity lives only until one response arrives;
		// requests passed to onReq leave it open.
		this.finish();
	}

}

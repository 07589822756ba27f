// Stand-in for the WeChat SDK's IWXAPI: not the real SDK; lets the project's code run here.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The game's handle on WeChat, made by WXAPIFactory.
 */
public interface IWXAPI {
	public boolean registerApp(String appId);

	/**
	 * Hands a request to WeChat. The answer comes back later through the game's
	 * {@code <package>.wxapi.WXEntryActivity} and handleIntent.
	 */
	public boolean sendReq(BaseReq req);

	/**
	 * Reads WeChat's answer from an intent and passes it to the handler. False when the intent
	 * carries none.
	 */
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

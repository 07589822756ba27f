// Stand-in for the Sina Weibo SDK's IWeiboShareAPI: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

/**
 * The game's handle on the Weibo app, made by WeiboShareSDK.
 */
public interface IWeiboShareAPI {
	public boolean registerApp();

	public boolean isWeiboAppSupportAPI();

	public int getWeiboAppSupportAPI();

	/**
	 * Hands a share to the Weibo app, which answers later with an intent to the sending activity
	 * (its onNewIntent).
	 */
	public boolean sendRequest(Activity activity, BaseRequest request);

	/**
	 * Reads the Weibo app's answer from an intent and passes it on. False when the intent carries
	 * none.
	 */
	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}

// Stand-in for the Sina Weibo SDK's IWeiboHandler: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	/**
	 * Receives the Weibo app's answer that IWeiboShareAPI.handleWeiboResponse finds in an intent.
	 */
	public interface Response {
		public void onResponse(BaseResponse baseResp);
	}
}

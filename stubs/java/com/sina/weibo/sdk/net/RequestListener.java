// Stand-in for the Sina Weibo SDK's RequestListener: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Receives the answer (JSON text) of a Weibo open API call.
 */
public interface RequestListener {
	public void onComplete(String response);

	public void onWeiboException(WeiboException e);
}

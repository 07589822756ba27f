// Stand-in for the Sina Weibo SDK's WeiboAuthListener: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Receives the outcome of an authorization; onComplete gets the values that
 * Oauth2AccessToken.parseAccessToken reads.
 */
public interface WeiboAuthListener {
	public void onComplete(Bundle values);

	public void onWeiboException(WeiboException e);

	public void onCancel();
}

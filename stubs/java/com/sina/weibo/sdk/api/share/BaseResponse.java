// Stand-in for the Sina Weibo SDK's BaseResponse: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api.share;

/**
 * The Weibo app's answer to a share: errCode 0 success, 1 cancelled, 2 failed (errMsg says why).
 */
public class BaseResponse {
	public int errCode;
	public String errMsg;
	public String transaction;
}

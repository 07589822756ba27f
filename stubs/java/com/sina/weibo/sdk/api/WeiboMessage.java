// Stand-in for the Sina Weibo SDK's WeiboMessage: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api;

/**
 * A share with a single object, for Weibo clients that take no more.
 */
public class WeiboMessage {
	public BaseMediaObject mediaObject;
}

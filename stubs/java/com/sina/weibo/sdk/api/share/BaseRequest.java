// Stand-in for the Sina Weibo SDK's BaseRequest: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api.share;

/**
 * A request to the Weibo app. The transaction names it; the answer carries it back.
 */
public abstract class BaseRequest {
	public String transaction;
}

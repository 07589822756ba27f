// Stand-in for the Sina Weibo SDK's WeiboException: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.exception;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}

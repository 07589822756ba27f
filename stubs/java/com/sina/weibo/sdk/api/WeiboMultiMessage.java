// Stand-in for the Sina Weibo SDK's WeiboMultiMessage: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api;

/**
 * A share with text, an image and one media object together.
 */
public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
	public BaseMediaObject mediaObject;
}

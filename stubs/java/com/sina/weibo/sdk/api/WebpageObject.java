// Stand-in for the Sina Weibo SDK's WebpageObject: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
	public String defaultText;
}

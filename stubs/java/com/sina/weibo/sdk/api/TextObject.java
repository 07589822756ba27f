// Stand-in for the Sina Weibo SDK's TextObject: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {
	public String text;
}

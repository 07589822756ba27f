// Stand-in for the Sina Weibo SDK's MusicObject: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api;

public class MusicObject extends BaseMediaObject {
	public String dataUrl;
	public String dataHdUrl;
	/** Seconds. */
	public int duration;
	public String defaultText;
}

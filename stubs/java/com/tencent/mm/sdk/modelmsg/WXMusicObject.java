// Stand-in for the WeChat SDK's WXMusicObject: not the real SDK; lets the project's code run here.
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
	public String musicUrl;
}

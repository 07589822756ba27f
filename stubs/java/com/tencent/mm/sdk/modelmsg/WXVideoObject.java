// Stand-in for the WeChat SDK's WXVideoObject: not the real SDK; lets the project's code run here.
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
	public String videoUrl;
}

// Stand-in for the WeChat SDK's WXWebpageObject: not the real SDK; lets the project's code run here.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}

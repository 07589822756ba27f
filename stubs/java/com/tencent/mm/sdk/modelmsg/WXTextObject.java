// Stand-in for the WeChat SDK's WXTextObject: not the real SDK; lets the project's code run here.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}

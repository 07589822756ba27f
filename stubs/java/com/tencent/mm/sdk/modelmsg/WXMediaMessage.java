// Stand-in for the WeChat SDK's WXMediaMessage: not the real SDK; lets the project's code run here.
package com.tencent.mm.sdk.modelmsg;

/**
 * A message to share: one media object plus title, description and thumbnail bytes.
 */
public class WXMediaMessage {

	/**
	 * The content of a message (text, image, music, video or web page).
	 */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}

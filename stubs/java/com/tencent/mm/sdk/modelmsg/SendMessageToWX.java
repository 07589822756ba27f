// Stand-in for the WeChat SDK's SendMessageToWX: not the real SDK; lets the project's code run here.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Sharing a message to a chat session or the timeline.
 */
public class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		public WXMediaMessage message;
		/** 0: chat session, 1: timeline. */
		public int scene;
	}

	public static class Resp extends BaseResp {
	}
}

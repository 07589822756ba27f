// Stand-in for the Sina Weibo SDK's SendMultiMessageToWeiboRequest: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
	public WeiboMultiMessage multiMessage;
}

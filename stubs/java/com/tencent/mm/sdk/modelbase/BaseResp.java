// Stand-in for the WeChat SDK's BaseResp: not the real SDK; lets the project's code run here.
package com.tencent.mm.sdk.modelbase;

/**
 * WeChat's answer to a request, handed to the game's WXEntryActivity.
 */
public abstract class BaseResp {

	/**
	 * Result codes. Only ERR_OK is success.
	 */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -1;
		int ERR_AUTH_DENIED = -2;
	}

	public int errCode;
	public String errStr;
	/** The transaction of the request this answers. */
	public String transaction;
}

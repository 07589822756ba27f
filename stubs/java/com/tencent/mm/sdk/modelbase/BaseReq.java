// Stand-in for the WeChat SDK's BaseReq: not the real SDK; lets the project's code run here.
package com.tencent.mm.sdk.modelbase;

/**
 * A request the game sends to WeChat. The transaction names it; the answer carries it back.
 */
public abstract class BaseReq {
	public String transaction;
}

// Stand-in for the QQ (Tencent) SDK's IUiListener: not the real SDK; lets the project's code run here.
package com.tencent.tauth;

/**
 * Receives the outcome of a QQ login, user info request or share.
 */
public interface IUiListener {
	public void onComplete(Object response);

	public void onError(UiError error);

	public void onCancel();
}

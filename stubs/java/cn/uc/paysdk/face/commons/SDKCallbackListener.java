// Stand-in for the UC pay SDK's SDKCallbackListener: not the real SDK; lets the project's code run here.
package cn.uc.paysdk.face.commons;

/**
 * Receives the pay SDK's events: a Response on success, an SDKError otherwise.
 */
public interface SDKCallbackListener {
	public void onSuccessful(int code, Response response);

	public void onErrorResponse(SDKError error);
}

// Stand-in for the UC pay SDK's SDKError: not the real SDK; lets the project's code run here.
package cn.uc.paysdk.face.commons;

/**
 * A pay SDK failure. The stand-in SDK never fails, so nothing here creates one.
 */
public class SDKError {
	private final String message;

	public SDKError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}

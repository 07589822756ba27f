// Stand-in for the UC pay SDK's Response: not the real SDK; lets the project's code run here.
package cn.uc.paysdk.face.commons;

/**
 * A pay SDK event. The type tells what happened; the receiver may answer through setMessage.
 */
public class Response {

	/** Pay SDK initialised. */
	public static final int TYPE_INIT = 100;
	/** The game is exiting. */
	public static final int TYPE_EXIT = 101;

	private final int type;
	private String message;

	public Response(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

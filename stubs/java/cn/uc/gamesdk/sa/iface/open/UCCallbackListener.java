// Stand-in for the UC game SDK's UCCallbackListener: not the real SDK; lets the project's code run here.
package cn.uc.gamesdk.sa.iface.open;

/**
 * Receives a status code and data from the game SDK (init result, exit result).
 */
public interface UCCallbackListener<T> {
	public void callback(int statuscode, T data);
}

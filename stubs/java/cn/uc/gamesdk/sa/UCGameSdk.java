// Stand-in for the UC game SDK's UCGameSdk: not the real SDK; lets the project's code run here.
package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One SDK object per process. Listeners are registered by slot with setCallback; init reports
 * success to each of them, exit confirms with status 10. Lifecycle calls are accepted and logged.
 */
public class UCGameSdk {
	private static final String TAG = "UCGameSdk";

	/** Status passed to the game listener when init succeeded. */
	public static final int STATUS_INIT_SUCCESS = 0;
	/** Status passed to the exit listener when the player confirmed the exit. */
	public static final int STATUS_EXIT = 10;

	private static UCGameSdk sdk;

	private final Map<Integer, Object> callbacks = new LinkedHashMap<Integer, Object>();

	private UCGameSdk() {
	}

	public static synchronized UCGameSdk defaultSdk() {
		if (sdk == null) {
			sdk = new UCGameSdk();
		}
		return sdk;
	}

	/**
	 * Registers a listener in a slot; a later call for the same slot replaces it. The listener is
	 * either a UCCallbackListener (game SDK events) or an SDKCallbackListener (pay SDK events).
	 */
	public void setCallback(int slot, Object listener) {
		synchronized (callbacks) {
			callbacks.put(slot, listener);
		}
	}

	/**
	 * Reports success at once: pay listeners get a TYPE_INIT Response, game listeners status 0.
	 */
	@SuppressWarnings("unchecked")
	public void init(Activity activity, Bundle data) {
		Log.d(TAG, "init");
		for (Object listener : listeners()) {
			if (listener instanceof SDKCallbackListener) {
				((SDKCallbackListener) listener).onSuccessful(Response.TYPE_INIT, new Response(Response.TYPE_INIT));
			} else if (listener instanceof UCCallbackListener) {
				((UCCallbackListener<String>) listener).callback(STATUS_INIT_SUCCESS, "init success");
			}
		}
	}

	public void lifeCycle(Activity activity, ActivityLifeCycle state) {
		Log.d(TAG, "lifeCycle " + state);
	}

	/**
	 * The exit is confirmed without a dialog: pay listeners get a TYPE_EXIT Response, then the given
	 * listener status 10.
	 */
	public void exit(Activity activity, UCCallbackListener<String> listener) {
		Log.d(TAG, "exit");
		for (Object l : listeners()) {
			if (l instanceof SDKCallbackListener) {
				((SDKCallbackListener) l).onSuccessful(Response.TYPE_EXIT, new Response(Response.TYPE_EXIT));
			}
		}
		if (listener != null) {
			listener.callback(STATUS_EXIT, "exit");
		}
	}

	private List<Object> listeners() {
		synchronized (callbacks) {
			return new ArrayList<Object>(callbacks.values());
		}
	}
}

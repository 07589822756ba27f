package com.ixnovio.platform.api;

import android.os.Environment;

import com.ixnovio.platform.SdkTestCase;
import com.ixnovio.platform.cocos2dx.KNPlatformCocos2dxHelper;
import com.ixnovio.platform.login.LoginController;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.host.NativeSide;

/**
 * The game after a guest login, with the cocos2d-x bridge set up: the game's calls and the native
 * side's envelopes both run from here.
 */
@Config(shadows = NativeSide.class, instrumentedPackages = "com.ixnovio.platform.cocos2dx")
public abstract class ApiTestCase extends SdkTestCase {

	/** The logged-in user's uid. */
	protected String uid;

	@Before
	public void login() {
		NativeSide.received.clear();
		KNPlatformCocos2dxHelper.getInstance().setActivity(game);
		// a mounted sd card keeps the guest account, so logging in again logs the same guest in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginController.getInstance().easyLogin(game, null, true);
		uid = awaitEvent("login").split(" ")[1];
	}

	/** Waits for the native side to receive method "kick9_cocos2dx_NAME_method"; returns its params or {}. */
	protected static JSONObject toNative(final String name) {
		final String method = "kick9_cocos2dx_" + name + "_method";
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws JSONException {
				return find(method) != null;
			}
		});
		try {
			JSONObject params = find(method).optJSONObject("kick9_cocos2dx_params");
			return params == null ? new JSONObject() : params;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static JSONObject find(String method) throws JSONException {
		for (String s : new ArrayList<String>(NativeSide.received)) {
			JSONObject o = new JSONObject(s);
			if (method.equals(o.optString("kick9_cocos2dx_method"))) {
				return o;
			}
		}
		return null;
	}
}

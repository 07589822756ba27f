package com.ixnovio.platform;

import android.app.Activity;

import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.login.VariableManager;

/**
 * Platform actions that the api classes trigger on the player's behalf.
 */
public class KNPlatformController {

	private static KNPlatformController instance;

	private KNPlatformController() {
	}

	public static synchronized KNPlatformController getInstance() {
		if (instance == null) {
			instance = new KNPlatformController();
		}
		return instance;
	}

	/**
	 * The server found the session invalid: the stored login is dropped locally (the server has
	 * already ended it), the game hears finishLogout, and the login starts again.
	 */
	public void reLogin(Activity activity) {
		PreferenceUtils.clearPreference(activity);
		VariableManager.getInstance().setWeakAccount(false);
		KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGOUT);
		if (callback != null) {
			callback.finishLogout();
		}
		KNPlatform.getInstance().login();
	}
}

package com.ixnovio.platform.login.sso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.helper.PreferenceUtils;

/**
 * Exported service that hands this game's login to other games using the SDK (see
 * SsoController.querySsoToken). It may run while the game itself does not, so it reads only the
 * saved preferences.
 */
public class ISsoService extends Service {

	private final ISso.Stub binder = new ISso.Stub() {

		/**
		 * "logintoken:appid:userid:username:expiretime:servermode"; SsoController splits it on ':'
		 * and reads fields 0, 1, 2, 3 and 5. Colons are taken out of the nickname so the fields stay
		 * in place.
		 */
		@Override
		public String getSsoToken() {
			String token = load(PreferenceUtils.PREFS_LOGIN_TOKEN, "");
			String uid = load(PreferenceUtils.PREFS_USER_ID, "");
			if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uid)) {
				return null;
			}
			String appid = load(PreferenceUtils.PREFS_APP_ID, "");
			String nickname = load(PreferenceUtils.PREFS_NICKNAME, "").replace(":", " ");
			String expire = load(PreferenceUtils.PREFS_TOKEN_EXPIRE_TIME, "");
			String serverMode = load(PreferenceUtils.PREFS_SERVER_MODE,
					KNInitConfiguration.KNPlatformServerMode.PRODUCTION.name().toLowerCase());
			return token + ":" + appid + ":" + uid + ":" + nickname + ":" + expire + ":" + serverMode;
		}
	};

	private String load(String key, String defValue) {
		return PreferenceUtils.loadStringOutGame(ISsoService.this, key, defValue);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}

/*
 * Singleton that connects the platform's lifecycle, login, logout and exit calls to the UC game
 * SDK. applicationInit has to run first: it stores the given context as the activity used by every
 * lifecycle forward, registers the pay and init callbacks, and then starts SDK init. Login is
 * handed to PreLoginController. Logout goes to the registered listener, or to LoginController when
 * no listener is set. Exit runs the SDK exit on the UI thread and reports back only when the SDK
 * answers with status 10.
 */
package com.ixnovio.platform.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.prelogin.PreLoginController;

import java.util.HashMap;

public class Kick9ChannelManager {
	public static final String TAG = "Kick9ChannelManager";
	private KNPlatformChannelListener listener;
	private Activity activity;
	private static boolean isInit = false;
	private static Kick9ChannelManager manager;
	private Activity rootActivity;

	private Kick9ChannelManager() {
	}

	/**
	 * Created on the first call and reused for every later call.
	 */
	public static Kick9ChannelManager getInstance() {
		if (manager == null) {
			manager = new Kick9ChannelManager();
		}
		return manager;
	}

	public void applicationInit(Context context) {
		// The context must be an Activity, or the cast throws. It is kept for every lifecycle
		// forward below, which ignore their own context arguments.
		activity = (Activity) context;

		// Callback slot 1 receives the pay SDK results: type 100 is only logged, and type 101 has
		// "00" written into the response message.
		UCGameSdk.defaultSdk().setCallback(1, new SDKCallbackListener() {

			@Override
			public void onSuccessful(int code, Response response) {
				// 100: pay SDK initialised, 101: exit
				if (response.getType() == 100) {
					KLog.d(TAG, "\u652f\u4ed8\u521d\u59cb\u5316\u6210\u529f\uff0c\u53ef\u4ee5\u8c03\u7528\u652f\u4ed8\u63a5\u53e3\u4e86");
				} else if (response.getType() == 101) {
					response.setMessage("00");
				}
			}

			@Override
			public void onErrorResponse(SDKError error) {
				String msg = error.getMessage();
				// An empty error message is replaced by a fixed text before logging.
				if (TextUtils.isEmpty(msg)) {
					msg = "\u652f\u4ed8 SDK occur error!";
				}
				KLog.d(TAG, msg);
			}
		});
		UCCallbackListener<String> ucCallbackListener = new UCCallbackListener<String>() {
			@Override
			public void callback(int statuscode, String msg) {
				switch (statuscode) {
				case 0: // init succeeded
					// LIFE_ON_CREATE is forwarded only after init reports success, using the
					// stored activity.
					UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_CREATE);
					KLog.d(TAG, "INIT\u6210\u529f\uff0c\u53ef\u4ee5\u8c03\u7528\u652f\u4ed8\u63a5\u53e3\u4e86");
					break;
				default:
					KLog.d(TAG, TextUtils.isEmpty(msg) ? "init SDK occur error!"
							: msg);
					break;
				}
			}
		};
		// Registered before init is called, so the init result reaches it.
		UCGameSdk.defaultSdk().setCallback(0, ucCallbackListener);
		try {
			Bundle payInitData = new Bundle();
			// Init gets an empty Bundle, and any exception it throws is caught and dropped here.
			UCGameSdk.defaultSdk().init(activity, payInitData);
		} catch (Exception e) {
		}
	}

	public void applicationDestroy(Context context) {
		// Uses the activity stored by applicationInit; before that call, the field is null.
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_DESTROY);
	}

	public void onCreate(Context context) {
	}

	public void onResume(Context context) {
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_RESUME);
	}

	public void onStop(Context context) {
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_STOP);
	}

	public void onPause(Context context) {
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_PAUSE);
	}

	public void onRestart(Context context) {
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_RESTART);
	}

	public void onNewIntent(Intent intent) {
		UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_NEW_INTENT);
	}

	public void onActivityResult(Context context, int requestCode,
			int resultCode, Intent data) {

	}

	/**
	 * The activity and tag are not used; the platform login is dispatched through
	 * PreLoginController.
	 */
	public void login(final Activity activity, Object tag) {
		PreLoginController.getInstance().dispatchPlatformLogin();
	}

	/**
	 * onLogout receives the caller's activity and handler (tag). Without a listener (the login
	 * activity never ran, as after an async login) the platform logout runs directly.
	 */
	public void logout(Activity activity, Object tag) {
		// The listener gets the caller's activity and tag in a map. On the direct path the tag is
		// cast to Handler, so any other type throws a ClassCastException.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("activity", activity);
		data.put("handler", tag);
		if (listener == null) {
			LoginController.getInstance().logout_(activity, (Handler) tag);
			return;
		}
		listener.onLogout(data);
	}

	public void customize(Context context, Object tag) {
	}

	public void setListener(KNPlatformChannelListener listener) {
		this.listener = listener;
	}

	public void exit(final Activity activity, Object data,
			final KNPlatformChannelExitCallback exitCallback) {
		final UCCallbackListener<String> call = new UCCallbackListener<String>() {
			@Override
			public void callback(int statuscode, String data) {
				// 10: the SDK confirmed the exit
				if (10 == statuscode) {
					exitCallback.onExit(null);
				}
			}
		};
		// The SDK exit call is posted to the caller's UI thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				UCGameSdk.defaultSdk().exit(activity, call);
			}
		});
	}

	public interface KNPlatformChannelListener {

		/**
		 * Callback when successfully logged in.
		 * 
		 * 在成功登录后的回调
		 * */
		public void onLoginSuccess(HashMap<String, Object> data);

		/**
		 * Callback when user failed to log in.
		 * 
		 * 在登录失败的回调.
		 * */
		public void onLoginFailed(HashMap<String, Object> data);

		/**
		 * Callback when user logged out.
		 * 
		 * 在注销登录后的回调.
		 * */
		public void onLogout(HashMap<String, Object> data);
	}

	public interface KNPlatformChannelChargeCallback {
		public void onSuccess(HashMap<String, Object> data);

		public void onFailed(HashMap<String, Object> data);
	}

	public interface KNPlatformChannelExitCallback {
		public void onComfirmDialogNeeded(HashMap<String, Object> data);

		public void onExit(HashMap<String, Object> data);
	}

}

/*
 * Drives QQ sign-in and sign-out through the Tencent SDK from one shared instance. The first login
 * or logout reads the app id from a string resource and creates the QQAuth and Tencent objects,
 * which later calls reuse. Login runs two asynchronous steps: Tencent authorization yields the
 * openid and access token, then a profile request adds nickname, avatar and gender to the same map
 * before it reaches the listener. Results from the host activity reach the SDK through
 * onActivityResult. Failures arrive as maps holding "code" and "message".
 */
package com.ixnovio.platform.thirdlogin.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.thirdlogin.Kick9ThirdLoginListener;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONObject;

public class Kick9QQLoginManager
{
	public static final String TAG = "Kick9QQLoginManager";

	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static Kick9QQLoginManager manager;

	/**
	 * Set only after init has found the app id and created both SDK objects; mQQAuth and mTencent
	 * are touched only while it is true.
	 */
	private boolean isInit = false;
	private String mAppid;
	private QQAuth mQQAuth;
	private Tencent mTencent;
	/**
	 * Listener from the most recent login call; the SDK callbacks and a failing init report to it,
	 * so a new login redirects any callbacks still pending.
	 */
	private Kick9ThirdLoginListener listener;

	private Kick9QQLoginManager()
	{
	}

	public static Kick9QQLoginManager getInstance()
	{
		if (manager == null)
		{
			manager = new Kick9QQLoginManager();
		}
		return manager;
	}

	/**
	 * Looks the app id up by resource name, so a missing string gives identifier 0 and a failure
	 * map with code -1 instead of an exception; isInit stays false, so the next call tries again.
	 */
	private void init(Activity activity)
	{
		if (!isInit)
		{
			int appid = activity.getResources().getIdentifier("k9_thirdparty_tencent_appid", "string", activity.getPackageName());
			if (appid <= 0)
			{
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("code", -1);
				paramsMap.put("message", "k9_thirdparty_tencent_appid not set");
				if (listener != null)
				{
					listener.onLoginFailed(paramsMap);
				}
				return;
			}
			else
			{
				mAppid = activity.getString(appid);
				mQQAuth = QQAuth.createInstance(mAppid, activity);
				mTencent = Tencent.createInstance(mAppid, activity);
				isInit = true;
			}
		}
	}

	/**
	 * Stores the listener first so init can report a missing app id to it. Only when the QQAuth
	 * session is not valid does it start authorization; with a valid session it logs that session
	 * out and calls onLogoutSuccess with a null map.
	 */
	public void login(final Activity activity, final Handler handler, Kick9ThirdLoginListener listener)
	{
		this.listener = listener;
		if (!isInit)
		{
			init(activity);
		}

		// Checked again because init may have failed and left the SDK objects unset.
		if (isInit)
		{
			if (!mQQAuth.isSessionValid())
			{
				KLog.i(TAG, "session valid");
				// invoke login
				final HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				// paramsMap is shared by both nested callbacks: authorization adds puid and token,
				// the profile step adds profile fields or code and message, and that one map is
				// what the listener receives.
				IUiListener uiListener = new BaseUiListener()
				{
					@Override
					protected void doComplete(JSONObject jsonObject)
					{
						// Built from the Tencent token only once authorization has completed, so
						// the profile request runs with the new session.
						final UserInfo userInfo = new UserInfo(activity, mTencent.getQQToken());
						String puid = jsonObject.optString("openid");
						if (!TextUtils.isEmpty(puid))
						{
							paramsMap.put("puid", puid);
						}
						String token = jsonObject.optString("access_token");
						if (!TextUtils.isEmpty(token))
						{
							paramsMap.put("token", token);
						}
						// The listener hears nothing until this profile request completes, errors
						// or is cancelled.
						userInfo.getUserInfo(new UserInfoListener()
						{
							@Override
							protected void doComplete(JSONObject o)
							{
								try
								{
									// optInt yields 0 when "ret" is absent, so a response without
									// it takes the success branch.
									int ret = o.optInt("ret");
									if (ret != 0)
									{
										paramsMap.put("code", -1);
										paramsMap.put("message", o.optString("msg"));
										if (listener != null)
										{
											listener.onLoginFailed(paramsMap);
										}
									}
									else
									{
										String nickname = o.optString("nickname");
										KLog.i(TAG, nickname);
										if (!TextUtils.isEmpty(nickname))
										{
											paramsMap.put("nickname", nickname);
										}
										String thumb = o.optString("figureurl");
										KLog.i(TAG, thumb);
										if (!TextUtils.isEmpty(thumb))
										{
											paramsMap.put("thumb", thumb);
										}
										String gender = o.optString("gender");
										KLog.i(TAG, gender);
										// Male maps to "1", female to "2", any other or empty
										// value to "0", so a successful map always carries a
										// gender.
										if (!TextUtils.isEmpty(gender))
										{
											if (gender.equals("男"))
											{
												paramsMap.put("gender", "1");
											}
											else if (gender.equals("女"))
											{
												paramsMap.put("gender", "2");
											}
											else
											{
												paramsMap.put("gender", "0");
											}
										}
										else
										{
											paramsMap.put("gender", "0");
										}
										// The caller's Handler travels back in the result map for
										// the listener to use.
										paramsMap.put("handler", handler);
										if (listener!= null)
										{
											listener.onLoginSuccess(paramsMap);
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
									// Any exception while reading the profile becomes a failure
									// with code -1, keeping the puid and token already in the map.
									paramsMap.put("code", -1);
									paramsMap.put("message", "json parse exception");
									if (listener!= null)
									{
										listener.onLoginFailed(paramsMap);
									}
								}
								KLog.i(TAG, o.toString());
							}
						});
						KLog.i(TAG, jsonObject.toString());
					}
				};
				// Authorization results come back through uiListener.
				mTencent.login(activity, "all", uiListener);
				KLog.i(TAG, "invoke login");
			}
			else
			{
				KLog.i(TAG, "session invalid");
				// invoke logout
				mQQAuth.logout(activity);
				// do callback
				if (listener != null)
				{
					listener.onLogoutSuccess(null);
				}
			}
		}
	}

	/**
	 * The second argument is typed Object: only a Handler gets a map with the activity and
	 * handler, anything else, null included, gets onLogoutSuccess(null). A failing init here
	 * reports to the listener stored by the last login, not this one.
	 */
	public void logout(Activity activity, Object object, Kick9ThirdLoginListener listener)
	{
		if (!isInit)
		{
			init(activity);
		}

		if (isInit)
		{
			mQQAuth.logout(activity);

			if (object instanceof Handler)
			{
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("activity", activity);
				paramsMap.put("handler", object);
				if (listener!= null)
				{
					listener.onLogoutSuccess(paramsMap);
				}
			}
			else
			{
				if (listener != null)
				{
					listener.onLogoutSuccess(null);
				}
			}
		}
	}
	
	/**
	 * Does nothing until init has created mTencent.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mTencent != null)
		{
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Adapter for the authorization step: onComplete casts the SDK result to JSONObject and hands
	 * it to doComplete, which login overrides; errors map to onLoginFailed with the SDK's error
	 * code, cancel to code -1.
	 */
	private class BaseUiListener implements IUiListener
	{
		@Override
		public void onComplete(Object obj)
		{
			doComplete((JSONObject) obj);
		}

		protected void doComplete(JSONObject values)
		{}

		@Override
		public void onError(UiError e)
		{
			KLog.i(TAG, e.errorMessage + "===");
			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("code", e.errorCode);
			paramsMap.put("message", e.errorMessage);
			if (listener != null)
			{
				listener.onLoginFailed(paramsMap);
			}
		}

		@Override
		public void onCancel()
		{
			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("code", -1);
			paramsMap.put("message", "canceled");
			if (listener != null)
			{
				listener.onLoginFailed(paramsMap);
			}
		}

	}

	/**
	 * Same adapter for the profile request; its error and cancel maps are new, so they leave out
	 * the puid and token gathered earlier.
	 */
	private class UserInfoListener implements IUiListener
	{
		@Override
		public void onComplete(Object obj)
		{
			doComplete((JSONObject) obj);
		}

		protected void doComplete(JSONObject values)
		{}

		@Override
		public void onError(UiError e)
		{
			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("code", e.errorCode);
			paramsMap.put("message", e.errorMessage);
			listener.onLoginFailed(paramsMap);
		}

		@Override
		public void onCancel()
		{
			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("code", -1);
			paramsMap.put("message", "canceled");
			listener.onLoginFailed(paramsMap);
		}
	}
}

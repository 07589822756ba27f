/*
 * Drives Sina Weibo sign-in and sign-out through the Weibo SDK from one shared instance. The first
 * login reads the app id and redirect URI from string resources. Login builds AuthInfo and an
 * SsoHandler, authorizes, saves the token with AccessTokenKeeper and fetches the user through
 * UsersAPI before reporting a merged map. Logout reads the saved token back, calls LogoutAPI and
 * clears the stored token when the server answers result true. onActivityResult hands activity
 * results to the SsoHandler from the latest login.
 */
package com.ixnovio.platform.thirdlogin.sinaweibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.thirdlogin.Kick9ThirdLoginListener;
import com.ixnovio.platform.thirdlogin.qq.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.LogoutAPI;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.utils.LogUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Kick9SinaWeiboLoginManager
{
	public static final String TAG = "Kick9SinaWeiboLoginManager";
	/**
	 * Static and mutable: init fills it from a string resource, and login passes it to AuthInfo.
	 */
	public static String REDIRECT_URL = "";
	/**
	 * Comma-separated permission list sent with every authorization request.
	 */
	public static final String SCOPE =	"email,"
										+ "direct_messages_read,"
										+ "direct_messages_write,"
										+ "friendships_groups_read,"
										+ "friendships_groups_write,"
										+ "statuses_to_me_read,"
										+ "follow_app_official_microblog,"
										+ "invitation_write";

	private static Kick9SinaWeiboLoginManager manager;

	/**
	 * Set only after both the app id and redirect URI resources were found.
	 */
	private boolean isInit = false;
	private String mAppId;
	private Oauth2AccessToken mAccessToken;
	private AuthInfo mWeiboAuth;
	/**
	 * Replaced on each login; onActivityResult forwards to the newest one.
	 */
	private SsoHandler mSsoHandler;
	/**
	 * Listener from the latest login, also used by init to report missing resources.
	 */
	private Kick9ThirdLoginListener listener;

	private Kick9SinaWeiboLoginManager()
	{
	}

	public static Kick9SinaWeiboLoginManager getInstance()
	{
		if (manager == null)
		{
			manager = new Kick9SinaWeiboLoginManager();
		}
		return manager;
	}
	
	/**
	 * Two-stage lookup: a missing app id reports code -1, a missing redirect URI code -2; either
	 * way isInit stays false and the next login retries. mAppId is assigned before the redirect
	 * check, so it can be set while isInit is false.
	 */
	private void init(Activity activity)
	{
		if (!isInit)
		{
			int appid = activity.getResources().getIdentifier("k9_thirdparty_sinaweibo_appid", "string", activity.getPackageName());
			if (appid <= 0)
			{
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("code", -1);
				paramsMap.put("message", "k9_thirdparty_sinaweibo_appid not set");
				if (listener != null)
				{
					listener.onLoginFailed(paramsMap);
				}
				return;
			}
			else
			{
				mAppId = activity.getResources().getString(appid);
				int redirect = activity.getResources().getIdentifier("k9_thirdparty_sinaweibo_redirect_uri", "string", activity.getPackageName());
				if (redirect <= 0)
				{
					KLog.d(TAG, "redirect uri does not exist");
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("code", -2);
					paramsMap.put("message", "k9_thirdparty_sinaweibo_redirect_uri not set");
					if (listener != null)
					{
						listener.onLoginFailed(paramsMap);
					}
					return;
				}
				else
				{
					REDIRECT_URL = activity.getResources().getString(redirect);
					isInit = true;
				}
			}
		}
	}

	/**
	 * AuthInfo and SsoHandler are rebuilt on every call, and no existing session is checked first.
	 */
	public void login(final Activity activity, final Handler handler, final Kick9ThirdLoginListener listener)
	{
		this.listener = listener;
		if(!isInit)
		{
			init(activity);
		}
		
		if (isInit)
		{
			// Creating the weibo auth
			mWeiboAuth = new AuthInfo(activity, mAppId, REDIRECT_URL, SCOPE);
			mSsoHandler = new SsoHandler(activity, mWeiboAuth);
			mSsoHandler.authorize(new WeiboAuthListener()
			{
				@Override
				public void onCancel()
				{
					KLog.d(TAG, "auth cancelled...");
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("code", -1);
					paramsMap.put("message", "cancelled");
					if (listener != null)
					{
						listener.onLoginFailed(paramsMap);
					}
				}

				@Override
				public void onComplete(Bundle values)
				{
					KLog.d(TAG, "auth complete...");
					// The token is parsed from the SDK's result bundle; only a valid session goes
					// on to the profile request.
					mAccessToken = Oauth2AccessToken.parseAccessToken(values);
					if (mAccessToken.isSessionValid())
					{
						// Saved because logout reads the token from AccessTokenKeeper, not from
						// mAccessToken, so it works without a login in the same run.
						AccessTokenKeeper.writeAccessToken(activity, mAccessToken);
						UsersAPI mUsersAPI = new UsersAPI(activity, null, mAccessToken);
						// The uid string from the token becomes a long for UsersAPI.show and is
						// turned back into the puid string below.
						long uid = Long.parseLong(mAccessToken.getUid());
						mUsersAPI.show(uid, new RequestListener()
						{
							@Override
							public void onComplete(String response)
							{
								// With an empty response neither listener method is called.
								if (!TextUtils.isEmpty(response))
								{
									LogUtil.i(TAG, response);
									User user = User.parse(response);
									if (user != null)
									{
										String puid = String.valueOf(uid);
										String nickname = user.screen_name;
										String thumb = user.avatar_large;
										String gender = user.gender;
										// "m" becomes "1", "f" becomes "2", and "n" or any other
										// value "0", so the gender below is never empty.
										if (gender.equals("m"))
										{
											gender = "1";
										}
										else if (gender.equals("f"))
										{
											gender = "2";
										}
										else if (gender.equals("n"))
										{
											gender = "0";
										}
										else
										{
											gender = "0";
										}
										HashMap<String, Object> paramsMap = new HashMap<String, Object>();
										if (!TextUtils.isEmpty(puid))
										{
											paramsMap.put("puid", puid);
										}
										if (!TextUtils.isEmpty(nickname))
										{
											paramsMap.put("nickname", nickname);
										}
										if (!TextUtils.isEmpty(thumb))
										{
											paramsMap.put("thumb", thumb);
										}
										if (!TextUtils.isEmpty(gender))
										{
											paramsMap.put("gender", gender);
										}
										// The caller's Handler goes back in the result map for the
										// listener to use.
										paramsMap.put("handler", handler);
										if (listener != null)
										{
											listener.onLoginSuccess(paramsMap);
										}
									}
									else
									{
										HashMap<String, Object> paramsMap = new HashMap<String, Object>();
										paramsMap.put("code", -1);
										paramsMap.put("message", "user is empty");
										if (listener != null)
										{
											listener.onLoginFailed(paramsMap);
										}
									}
								}
							}

							@Override
							public void onWeiboException(WeiboException e)
							{
								// A failed profile request is reported with code -1 and the SDK's
								// message.
								LogUtil.e(TAG, e.getMessage());
								HashMap<String, Object> paramsMap = new HashMap<String, Object>();
								paramsMap.put("code", -1);
								paramsMap.put("message", e.getMessage());
								if (listener != null)
								{
									listener.onLoginFailed(paramsMap);
								}
							}
						});
					}
					else
					{
						// Authorization finished but produced no valid session; reported with code
						// -1.
						KLog.d(TAG, "auth failed...");
						HashMap<String, Object> paramsMap = new HashMap<String, Object>();
						paramsMap.put("code", -1);
						paramsMap.put("message", "auth failed");
						if (listener != null)
						{
							listener.onLoginFailed(paramsMap);
						}
					}
				}

				@Override
				public void onWeiboException(WeiboException e)
				{
					// Errors raised during authorization itself use code -3, keeping them apart
					// from cancel and invalid-session failures, which use -1.
					KLog.d(TAG, "auth failed..." + e.getMessage());
					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("code", -3);
					paramsMap.put("message", e.getMessage());
					if (listener != null)
					{
						listener.onLoginFailed(paramsMap);
					}
				}
			});
		}
	}

	/**
	 * Needs neither init nor a login in this process, since the token comes from
	 * AccessTokenKeeper. Any parsable response reports onLogoutSuccess with the activity and
	 * handler whether or not result was true; only a true result clears the saved token.
	 */
	public void logout(final Activity activity, final Handler handler, final Kick9ThirdLoginListener listener)
	{
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity);
		LogoutAPI logoutAPI = new LogoutAPI(activity, null, accessToken);
		logoutAPI.logout(new RequestListener()
		{
			@Override
			public void onComplete(String response)
			{
				// An empty response calls neither listener method.
				if (!TextUtils.isEmpty(response))
				{
					try
					{
						JSONObject object = new JSONObject(response);
						// getString throws JSONException when "result" is missing, which lands in
						// the catch below as code -1.
						String value = object.getString("result");

						if ("true".equalsIgnoreCase(value))
						{
							AccessTokenKeeper.clear(activity);
						}
						HashMap<String, Object> paramsMap = new HashMap<String, Object>();
						paramsMap.put("activity", activity);
						paramsMap.put("handler", handler);
						if (listener != null)
						{
							listener.onLogoutSuccess(paramsMap);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						HashMap<String, Object> paramsMap = new HashMap<String, Object>();
						paramsMap.put("code", -1);
						paramsMap.put("message", "json parse exception");
						if (listener != null)
						{
							listener.onLogoutFailed(paramsMap);
						}
					}
				}
			}

			@Override
			public void onWeiboException(WeiboException e)
			{
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				// Request-level errors use code -2, apart from the -1 used for an unreadable
				// response.
				paramsMap.put("code", -2);
				paramsMap.put("message", e.getMessage());
				if (listener != null)
				{
					listener.onLogoutFailed(paramsMap);
				}
			}
		});
	}
	
	/**
	 * Does nothing before the first login has created an SsoHandler.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mSsoHandler != null)
		{
            /**
             * 使用SSO授权时，必须实现onActivityResult中的唤醒逻辑。
             */
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}

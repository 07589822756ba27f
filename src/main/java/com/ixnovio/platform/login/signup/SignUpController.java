/*
 * Runs account sign-up against the login server through Volley GET requests, reporting loading and
 * result states to the caller's Handler and showing CommonDialog errors. Phone sign-up takes two
 * steps: phoneSignUp requests a code and remembers its arguments, then phoneVerify submits the
 * password and code on the same shared model. phoneVerify therefore depends on phoneSignUp having
 * set the phone first. Email sign-up is a single request on a fresh model. A successful verify or
 * email sign-up stores the session in preferences and VariableManager, prepares an info-upload
 * model, notifies the login callback and reports analytics.
 */
package com.ixnovio.platform.login.signup;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformListener;
import com.ixnovio.platform.advertise.Kick9AdvertiseManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.infoupload.InfoUploadController;
import com.ixnovio.platform.login.infoupload.InfoUploadModel;
import com.ixnovio.platform.login.model.EmailSignUpModel;
import com.ixnovio.platform.login.model.PhoneSignUpModel;
import com.ixnovio.platform.login.model.PhoneVerifyModel;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class SignUpController {
	
	private static final String TAG = "SignUpController";
	/**
	 * Created lazily by the synchronized getInstance, so one controller and its two models serve
	 * every phone sign-up attempt.
	 */
	private static SignUpController instance;
	
	/**
	 * Kept for the controller's lifetime, so the phone, password and code set on these models stay
	 * until the next call overwrites them.
	 */
	private PhoneSignUpModel phoneSignUpModel = null;
	private PhoneVerifyModel phoneVerifyModel = null;
	
	/**
	 * Arguments of the last phoneSignUp, kept so that resend can replay it. A successful
	 * phoneVerify sets activity and handler back to null.
	 */
	private Activity activity;
	private Handler handler;
	private String phoneNumber;
	
	/**
	 * Device and app values are read once, when the singleton is first built, and are not
	 * refreshed later. Only the verify model receives an OS version, taken from Build.VERSION.SDK.
	 */
	private SignUpController() {
		this.phoneSignUpModel = new PhoneSignUpModel();
		this.phoneVerifyModel = new PhoneVerifyModel();

		phoneSignUpModel.setAppid(VariableManager.getInstance().getAppId());
		phoneSignUpModel.setVer(String.valueOf(KNPlatform.getInstance().getAppVer()));
		phoneSignUpModel.setImsi(KNPlatform.getInstance().getIMSI());
		phoneSignUpModel.setImei(KNPlatform.getInstance().getDeviceId());
		phoneSignUpModel.setMac(KNPlatform.getInstance().getMacAddress());
		phoneSignUpModel.setAndroidId(KNPlatform.getInstance().getAndroidId());
		phoneSignUpModel.setDeviceid(KNPlatform.getInstance().getDeviceId());
		phoneSignUpModel.setDevicename(KNPlatform.getInstance().getDeviceName());
		phoneSignUpModel.setChcode(KNPlatform.getInstance().getChcode());
		
		phoneVerifyModel.setAppid(VariableManager.getInstance().getAppId());
		phoneVerifyModel.setVer(String.valueOf(KNPlatform.getInstance().getAppVer()));
		phoneVerifyModel.setOsVer(Build.VERSION.SDK);
		phoneVerifyModel.setImsi(KNPlatform.getInstance().getIMSI());
		phoneVerifyModel.setImei(KNPlatform.getInstance().getDeviceId());
		phoneVerifyModel.setAndroidId(KNPlatform.getInstance().getAndroidId());
		phoneVerifyModel.setMac(KNPlatform.getInstance().getMacAddress());
		phoneVerifyModel.setDeviceid(KNPlatform.getInstance().getDeviceId());
		phoneVerifyModel.setDevicename(KNPlatform.getInstance().getDeviceName());
		phoneVerifyModel.setChcode(KNPlatform.getInstance().getChcode());
	}
	
	public static synchronized SignUpController getInstance() {
		if (instance == null) {
			instance = new SignUpController();
		}
		
		return instance;
	}
	
	/**
	 * Replays phoneSignUp with the stored arguments. It needs an earlier phoneSignUp and no
	 * successful phoneVerify since then; otherwise activity is null and the call fails when it
	 * asks for the application context.
	 */
	public void resend() {
		this.phoneSignUp(activity, handler, phoneNumber);
	}
	
	public void phoneSignUp(final Activity activity, final Handler handler, final String phoneNumber) {
		
		this.activity = activity;
		this.handler = handler;
		this.phoneNumber = phoneNumber;
		
		// Setting the phone on both models here is what lets phoneVerify send the same number
		// later.
		phoneSignUpModel.setPhone(phoneNumber);
		phoneVerifyModel.setPhone(phoneNumber);
		
		KLog.i(TAG, phoneSignUpModel.toUrl());
		
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		// 讓畫面出現讀取中狀態
		handler.sendEmptyMessage(5);
		// A network or HTTP failure hides the loading state with message 6, then shows the request
		// error dialog.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(6);
				CommonDialog.onRequsetError(activity);
				error.printStackTrace();
			}
		};
		// 送出 phone sign up 要求
		mQueue.add(new JsonObjectRequest(Request.Method.GET, phoneSignUpModel.toUrl(), (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// 解除讀取中狀態
				handler.sendEmptyMessage(6);
				KLog.i(TAG, response.toString());
				// Only status.error equal to 0 counts as success. A missing status object or a
				// missing error key shows the generic server error. Any other error code shows the
				// server's msg, or an empty text when msg is absent.
				if (response.has("status")) {
					JSONObject status = response.optJSONObject("status");
					if (status.has("error")) {
						if (status.optInt("error") == 0) {
							// optInt yields 0 when interval is absent. The value is passed to the
							// handler in arg1 of a message whose what is 1.
							int interval = status.optInt("interval");
							Message msg = handler.obtainMessage();
							
							msg.what = 1;
							msg.arg1 = interval;
							handler.sendMessage(msg);
						} else {
							// 顯示錯誤訊息
							CommonDialog.onErrorCode(activity, TextUtils.isEmpty(status.optString("msg")) ? "" : status.optString("msg"));
						}
					} else {
						CommonDialog.onServerError(activity);
					}
				} else {
					CommonDialog.onServerError(activity);
				}
			}
		}, errorListener));
	}

	/**
	 * Sends the password and code on the shared verify model, whose phone number comes only from
	 * the last phoneSignUp. The controller's stored activity and handler are not updated here;
	 * they are only cleared on success.
	 */
	public void phoneVerify(final Activity activity, final Handler handler, String password, String verifyCode) {

		phoneVerifyModel.setPassword(password);
		phoneVerifyModel.setVerifyCode(verifyCode);
		
		// 登入畫面開始轉圈圈
		handler.sendEmptyMessage(KNPlatformLoginDialog.SHOW_PROGRESS_DIALOG);
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		// 當登入有誤的事件
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// 取消 Login loading
				handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
				CommonDialog.onRequsetError(activity);
				error.printStackTrace();
			}
		};
		// 建立登入要求
		mQueue.add(new JsonObjectRequest(Request.Method.GET, phoneVerifyModel.toUrl(), (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// 取消 Login loading
				handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
				KLog.i(TAG, response.toString());
				if (response.has("status")) {
					JSONObject status = response.optJSONObject("status");
					// Unlike phoneSignUp, success here also needs a msg key in status. Without
					// either key, the server error dialog is shown.
					if (status.has("error") && status.has("msg")) {
						if (status.optInt("error") == 0) {
							// optString returns an empty string for any missing key, so absent
							// fields are stored as empty values.
							String uid = status.optString("uid");
							String nickname = status.optString("nickname");
							String message = status.optString("msg");
							String token = status.optString("login_token");
							String expire_t1 = status.optString("expire_t1");
							String sid =status.optString("session_id");
							String expire_t2 = status.optString("expire_t2");
							
							// The session is persisted to preferences and mirrored into
							// VariableManager. The session id and the expiry from expire_t2 are
							// kept only in memory, with the expiry stored as a long.
							PreferenceUtils.saveString(activity, "app_id", VariableManager.getInstance().getAppId());
							PreferenceUtils.saveString(activity, "user_id", uid);
							PreferenceUtils.saveString(activity, "nickname", nickname);
							PreferenceUtils.saveString(activity, "login_token", token);
							PreferenceUtils.saveString(activity, "token_expire_time", expire_t1);//缺登入時間
							PreferenceUtils.saveString(activity, "message", message);
							
							VariableManager.getInstance().setUserId(uid);
							VariableManager.getInstance().setToken(token);
							VariableManager.getInstance().setNickname(nickname);
							VariableManager.getInstance().setSessionId(sid);
							VariableManager.getInstance().setSessionExpireTime(Long.valueOf(expire_t2));
							
							/* sign up 直接登入 */
							// 取消 Login loading
							handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
							
							// The info-upload model, with gender OTHER, is registered with
							// InfoUploadController before the handler message that pops the
							// info-upload view is sent.
							final InfoUploadModel infoUploadModel = new InfoUploadModel();
							infoUploadModel.setNickname(nickname);
							infoUploadModel.setUserid(uid);
							infoUploadModel.setGender(InfoUploadModel.GENDER.OTHER);
							InfoUploadController.getInstance().setModel(infoUploadModel);
							
							// 解除讀取中狀態
							handler.sendEmptyMessage(KNPlatformLoginDialog.POP_INFO_UPLOAD_VIEW_FROM_SIGN_UP);
							// 取得的 callback listener
							KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGIN);
							// finish login 動作
							if (callback != null) {
								// The login callback fires only when one is registered for the
								// LOGIN type. The session id it receives is the one just stored.
								callback.finishLogin(uid, nickname, sid);
							}
							// 上報 sign up 事件
							LYPlatformAnalytics.onUserRegister(activity, uid);
							// 僅在 prd 模式下註冊 adx 註冊事件
							if (KNPlatform.getInstance().getConfiguration().getServerMode() == KNInitConfiguration.KNPlatformServerMode.PRODUCTION) {
								HashMap<String, Object> param = new HashMap<String, Object>();
								param.put("userid", uid);
								Kick9AdvertiseManager.getInstance().onRegister(param);
							}
							// 上報進入 KICK9 事件
							LYPlatformAnalytics.onEvent(activity, "enter_kick9", null); // Enter
							LYPlatformAnalytics.onEvent(activity, "register_by_account", null); // 帳號註冊
							// Drops the stored activity and handler after a successful verify, so
							// resend cannot run again until phoneSignUp is called anew.
							SignUpController.this.activity = null;
							SignUpController.this.handler = null;
						} else {
							// A non-zero error shows the server's msg; the earlier has check
							// guarantees that the key exists here.
							CommonDialog.onErrorCode(activity, TextUtils.isEmpty(status.optString("msg")) ? "" : status.optString("msg"));
						}
					} else {
						CommonDialog.onServerError(activity);
					}
				} else {
					CommonDialog.onServerError(activity);
				}
			}
		}, errorListener));
	}

	/**
	 * Email sign-up fills a new model on each call with setBasicParams. It touches none of the
	 * stored phone-flow fields, so it does not affect resend.
	 */
	public void emailSignUp(final Activity activity, final Handler handler, final String password, final String email) {

		final EmailSignUpModel model = new EmailSignUpModel();
		
		model.setBasicParams();
		model.setPassword(password);
		model.setEmail(email);
		
		// 登入畫面開始轉圈圈
		handler.sendEmptyMessage(KNPlatformLoginDialog.SHOW_PROGRESS_DIALOG);
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		// 當登入有誤的事件
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// 取消 Login loading
				handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
				CommonDialog.onRequsetError(activity);
				error.printStackTrace();
			}
		};
		
		// Builds the URL once for the log; the request below calls toUrl again.
		KLog.d(TAG, model.toUrl());
		
		// 建立登入要求
		mQueue.add(new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// 取消 Login loading
				handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
				KLog.i(TAG, response.toString());
				if (response.has("status")) {
					JSONObject status = response.optJSONObject("status");
					// Success handling mirrors phoneVerify: both error and msg must be present,
					// and error must be 0.
					if (status.has("error") && status.has("msg")) {
						if (status.optInt("error") == 0) {
							String uid = status.optString("uid");
							String nickname = status.optString("nickname");
							String message = status.optString("msg");
							String token = status.optString("login_token");
							String expire_t1 = status.optString("expire_t1");
							String sid = status.optString("session_id");
							String expire_t2 = status.optString("expire_t2");
							
							PreferenceUtils.saveString(activity, "app_id", VariableManager.getInstance().getAppId());
							PreferenceUtils.saveString(activity, "user_id", uid);
							PreferenceUtils.saveString(activity, "nickname", nickname);
							PreferenceUtils.saveString(activity, "login_token", token);
							PreferenceUtils.saveString(activity, "token_expire_time", expire_t1);//缺登入時間
							PreferenceUtils.saveString(activity, "message", message);
							
							VariableManager.getInstance().setUserId(uid);
							VariableManager.getInstance().setToken(token);
							VariableManager.getInstance().setNickname(nickname);
							VariableManager.getInstance().setSessionId(sid);
							VariableManager.getInstance().setSessionExpireTime(Long.valueOf(expire_t2));
							
							// process info upload
							InfoUploadModel infoUploadModel = new InfoUploadModel();
							// Same info-upload model setup as in phoneVerify, registered before
							// the handler pops the info-upload view.
							infoUploadModel.setNickname(nickname);
							infoUploadModel.setUserid(uid);
							infoUploadModel.setGender(InfoUploadModel.GENDER.OTHER);
							InfoUploadController.getInstance().setModel(infoUploadModel);
							
							// 解除讀取中狀態
							handler.sendEmptyMessage(KNPlatformLoginDialog.POP_INFO_UPLOAD_VIEW_FROM_SIGN_UP);
							// 取得的 callback listener
							KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGIN);
							// finish login 動作
							if (callback != null) {
								callback.finishLogin(uid, nickname, sid);
							}
							// 上報 sign up 事件
							LYPlatformAnalytics.onUserRegister(activity, uid);
							// 僅在 prd 模式下註冊 adx 註冊事件
							if (KNPlatform.getInstance().getConfiguration().getServerMode() == KNInitConfiguration.KNPlatformServerMode.PRODUCTION) {
								HashMap<String, Object> param = new HashMap<String, Object>();
								param.put("userid", uid);
								Kick9AdvertiseManager.getInstance().onRegister(param);
							}
							// 上報進入 KICK9 事件
							LYPlatformAnalytics.onEvent(activity, "enter_kick9", null); // Enter
							// Unlike phoneVerify, this path leaves the controller's stored
							// activity and handler untouched.
							LYPlatformAnalytics.onEvent(activity, "register_by_account", null); // 帳號註冊

						} else {
							CommonDialog.onErrorCode(activity, TextUtils.isEmpty(status.optString("msg")) ? "" : status.optString("msg"));
						}
					} else {
						CommonDialog.onServerError(activity);
					}
				} else {
					CommonDialog.onServerError(activity);
				}
			}
		}, errorListener));
	}
}

/*
 * Runs the two-step forgotten-password flow against a server through Volley: first it requests a
 * verification code for a username, then it resets the password with that code. One shared
 * instance keeps the username between the two calls, so generateVerifyCode must succeed in storing
 * a name before resetPassword does anything. Each request is a GET built from a model's URL. The
 * handler receives code 4 before the request is queued and another code when it finishes. The
 * response's status.error value selects a success code, a dialog showing the server's msg, or a
 * generic server-error dialog.
 */
package com.ixnovio.platform.login.forget;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.ixnovio.platform.KNPlatform;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.http.NetworkHelper;

import org.json.JSONObject;

public class ForgetPasswordController {
	private static final String TAG = "ForgetPasswordController";
	private static ForgetPasswordController instance;
	private String username;

	private ForgetPasswordController() {
		
	} 
	
	/**
	 * Synchronized lazy creation gives one instance per process, so the stored username outlives
	 * any single activity.
	 */
	public synchronized static ForgetPasswordController getInstance() {
		if(instance == null) {
			instance = new ForgetPasswordController();
		}
		return instance;
	}
	
	
	/**
	 * 重置密码
	 * 
	 * @param activity
	 * @param handler
	 * @param vcode
	 * @param password
	 */
	public void resetPassword(final Activity activity, final Handler handler, String vcode, String password) {

		// Returns silently, with no handler message and no dialog, when no username has been
		// stored yet.
		if (TextUtils.isEmpty(username)) {
			return;
		}

		ResetPasswordModel model = new ResetPasswordModel();

		// Device and app identifiers from KNPlatform are copied into the request alongside the
		// code, new password and stored username.
		model.setImei(KNPlatform.getInstance().getDeviceId());
		model.setImsi(KNPlatform.getInstance().getIMSI());
		model.setAndroidId(KNPlatform.getInstance().getAndroidId());
		model.setMac(KNPlatform.getInstance().getMacAddress());
		model.setOsVer(KNPlatform.getInstance().getOsver());
		model.setVer(String.valueOf(KNPlatform.getInstance().getAppVer()));
		model.setAppid(KNPlatform.getInstance().getAppId());
		model.setChcode(KNPlatform.getInstance().getChcode());
		model.setDeviceid(KNPlatform.getInstance().getDeviceId());
		model.setDevicename(KNPlatform.getInstance().getDeviceName());


		model.setVcode(vcode);
		model.setPassword(password);
		model.setUsername(username);

		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The failure path sends code 12, whereas the success path sends code 5 first.
				handler.sendEmptyMessage(12);
				CommonDialog.onRequsetError(activity);
				error.printStackTrace();
			}
		};
		handler.sendEmptyMessage(4);
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						handler.sendEmptyMessage(5);
						KLog.d("test",response.toString());
						// Only error == 0 inside status yields code 3. A non-zero error with msg
						// shows that text, and a missing msg or a missing status both show the
						// generic server error.
						if (response.has("status")) {
							JSONObject status = response.optJSONObject("status");

							if (status.optInt("error") == 0) {
								handler.sendEmptyMessage(3);
							} else if (status.has("msg")) {
								String msg = TextUtils.isEmpty(status.optString("msg")) ? "" : status.optString("msg");
								CommonDialog.onErrorCode(activity, msg);
							} else {
								CommonDialog.onServerError(activity);
							}

						} else {
							CommonDialog.onServerError(activity);
						}
					}
				}, errorListener);
		mQueue.add(jsonRequest);
	}

	
	
	
	/**
	 * 获取验证码
	 * 
	 * @param activity
	 * @param handler
	 * @param uname
	 */
	public void generateVerifyCode(final Activity activity, final Handler handler, String uname) {
		
		// An empty uname keeps the previously stored name, so a retry can reuse it. If nothing was
		// ever stored, the model receives null.
		if(!TextUtils.isEmpty(uname)){
			this.username = uname;
		}
		
		GetVerifyCodeModel model = new GetVerifyCodeModel();

		model.setBasicParams();
		model.setUsername(this.username);

		KLog.d(TAG, model.toUrl());

		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// In this method both failure and response paths send code 5.
				handler.sendEmptyMessage(5);
				CommonDialog.onRequsetError(activity);
				error.printStackTrace();
			}
		};
		handler.sendEmptyMessage(4);
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						handler.sendEmptyMessage(5);
						KLog.d(TAG,response.toString());
						// A response without a status object sends only code 5 and shows no
						// dialog, unlike resetPassword.
						if (response.has("status")) {
							JSONObject status = response.optJSONObject("status");
							// Both error and msg must be present; otherwise the generic
							// server-error dialog appears. Within that branch, error == 0 sends
							// code 1 and any other value shows msg.
							if (status.has("error") && status.has("msg")
									&& status.has("error")) {
								if (status.optInt("error") == 0) {
									handler.sendEmptyMessage(1);
								} else if (status.has("msg")) {
									String msg = TextUtils.isEmpty(status.optString("msg")) ? "" : status.optString("msg");
									CommonDialog.onErrorCode(activity, msg);
								} else {
									CommonDialog.onServerError(activity);
								}
							} else {
								CommonDialog.onServerError(activity);
							}
						}
					}
				}, errorListener);
		mQueue.add(jsonRequest);
	}

}

/*
 * Polls a server every five minutes for the signed-in user's unread message counts,
 * customer-service contact settings and an ad payload. schedulePollAd starts or stops one Timer,
 * and each tick calls pull. pull builds a request from the stored user_id and login_token and adds
 * it to the shared Volley queue. On a response with error 0 it writes the results into
 * VariableManager, fires any registered listener callbacks, and hands an "xp" object to AdManager.
 * The timer field is the only state kept; clear and schedulePollAd(true) both cancel it and set it
 * to null.
 */
package com.ixnovio.platform.poll;

import android.app.Activity;
import android.text.TextUtils;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformListener;
import com.ixnovio.platform.ad.AdManager;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PullManager {

	private static PullManager instance;
	/**
	 * Non-daemon timer created with the singleton. Because stopping sets it to null, every use
	 * checks for null first.
	 */
	private Timer timer = new Timer(false);

	private PullManager() {
	}

	private final static String TAG = "PullManager";

	/**
	 * Lazy singleton; synchronized so that concurrent first calls share one instance and one timer
	 * field.
	 */
	public synchronized static PullManager getInstance() {
		if (instance == null) {
			instance = new PullManager();
		}
		return instance;
	}

	/**
	 * Runs on the timer's thread at each tick. It reads credentials from preferences through the
	 * root activity, so KNPlatform must already hold one. With no stored user, both values are
	 * empty strings and the request is still sent.
	 */
	private void pull() {
		PullRequestModel model = new PullRequestModel();
		model.setBasicParams();

		String uid = PreferenceUtils.loadString(KNPlatform.getInstance()
				.getRootActivity(), "user_id", "");
		String token=PreferenceUtils.loadString(KNPlatform.getInstance()
				.getRootActivity(), "login_token", "");

		model.setUid(uid);
		model.setToken(token);

		KLog.d(TAG, model.toUrl());

		Activity context=KNPlatform.getInstance().getRootActivity();
		RequestQueue mQueue = NetworkHelper.getRequestQueue(
				context.getApplicationContext());

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();

			}

		};

		// Empty body map, because every parameter travels in the URL built by the model.
		Map<String, String> params = new HashMap<String, String>();

		CustomVolleyRequest customReq = new CustomVolleyRequest(
				model.toUrl(), params,

				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						KLog.d(TAG, response.toString());

						// Only error 0 is acted on. A response with no error key, or with any
						// other code, 1 to 19 included, changes nothing.
						if (response.has("error")) {
							int error = response.optInt("error");

							if(error>0 && error<20){
								// error codes 1-19 are ignored
							}

							else if (error == 0) {
								// Both counts must be present. They arrive as strings and are
								// parsed to long. A count of zero leaves the value already held in
								// VariableManager as it was and fires no callback.
								if (response.has("sys_msg_count")
										&& response.has("cs_msg_count")) {
									long sysMsgNum = Long.parseLong(response
											.optString("sys_msg_count"));
									long csMsgNum = Long.parseLong(response
											.optString("cs_msg_count"));
									if (sysMsgNum > 0) {// system messages
										VariableManager.getInstance()
												.setMsgNum(sysMsgNum);

										if (KNPlatformListener.getInstance()
												.getPlatformSystemMessageCallback() != null) {
											KNPlatformListener
													.getInstance()
													.getPlatformSystemMessageCallback()
													.onNewSystemMessages(
															sysMsgNum);
										}
									}

									if (csMsgNum > 0) {// customer service
														// messages
										VariableManager.getInstance()
												.setCsNum(csMsgNum);
										if (KNPlatformListener.getInstance()
												.getPlatformCustomServiceCallback() != null) {
											KNPlatformListener
													.getInstance()
													.getPlatformCustomServiceCallback()
													.onNewCustomeServiceMessages(
															csMsgNum);
										}
									}

								}

								// Type 0 hides the customer-service button and type 1 shows it
								// with contact entries. Type 2 keeps the qr_code value through
								// setCsWebUrl. Any other type changes nothing.
								if (response.has("cs_info")) {
									JSONObject obj = response.optJSONObject("cs_info");
										if ("0".equals(obj.optString("type"))) {
											//隐藏客服按钮
											VariableManager.getInstance().setCsType(0);

									} else if ("1".equals(obj.optString("type"))) {
											// 显示客服按钮
											VariableManager.getInstance().setCsType(1);
										// Each contact pair is written only when its main value is
										// non-empty, so an empty field keeps whatever an earlier
										// poll stored.
										if(!TextUtils.isEmpty(obj.optString("email"))){
											//客服邮箱
											VariableManager.getInstance().setCsEmail(obj.optString("email"));
											//邮箱名称
											VariableManager.getInstance().setCsEmailName(obj.optString("email_name"));
										}
										if(!TextUtils.isEmpty(obj.optString("phone"))){
											//客服电话
											VariableManager.getInstance().setCsPhone(obj.optString("phone"));
											//电话名称
											VariableManager.getInstance().setCsPhoneName(obj.optString("phone_name"));
										}
										if(!TextUtils.isEmpty(obj.optString("qq_group"))){
											//qq群
											VariableManager.getInstance().setCsQQGroup(obj.optString("qq_group"));
											//qq群名称
											VariableManager.getInstance().setCsQQGroupName(obj.optString("qq_group_name"));
										}
										if(!TextUtils.isEmpty(obj.optString("url"))){
											//url
											VariableManager.getInstance().setCsUrl(obj.optString("url"));
											//url名称
											VariableManager.getInstance().setCsTextUrlName(obj.optString("url_name"));
										}

									} else if ("2".equals(obj.optString("type"))) {
										// 显示二维码
											VariableManager.getInstance().setCsType(2);
											VariableManager.getInstance().setCsWebUrl(obj.optString("qr_code"));
									}
								}

								if (response.has("xp")){
									final JSONObject obj = response.optJSONObject("xp");
									// Ad handling for the xp object runs on a new thread for each
									// response, not on the response callback.
									new Thread(new Runnable(){
										
										@Override
										public void run() {
											AdManager.getInstance()
											.getAd(obj);	
										}
									}).start();
								}
									
							}
						}

					}
				}, errorListener);
		mQueue.add(customReq);
	}

	
	/**
	 * With stop true, the timer is cancelled and dropped. Otherwise any running timer is cancelled
	 * and a fresh one is built, since a cancelled Timer takes no new tasks. The first pull runs at
	 * once (delay 0), then every 300 * 1000 = 300000 ms, so repeated calls never leave two pollers
	 * running.
	 */
	public void schedulePollAd(boolean stop){
		//5分钟
		final long intervalSeconds=5*60;
		
		if(stop){
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		else{
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer(false);

			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					pull();
				}
			}, 0, intervalSeconds * 1000);
		}
	}
	
	/**
	 * Same effect as schedulePollAd(true). When no timer is held, it does nothing.
	 */
	public void clear(){
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
	}
}

/*
 * Runs charge flows inside a transparent activity, choosing the flow from the launch intent's
 * extras. An alliance charge hands a URL to KNPlatformAlliance. A charge action first looks for an
 * order saved under charge_orphan_data and confirms it; if there is none, it starts an IAB charge.
 * Results coming back for request code 3998 are turned into Charge.listener callbacks, and an
 * error of "0" with result 3999 first has the order confirmed by the server through a Volley GET.
 * A Handler keyed by SHOW_PROGRESS_DIALOG and HIDE_PROGRESS_DIALOG shows and hides the progress
 * dialog, and each reported outcome ends with finish().
 */
package com.ixnovio.platform.dashboard.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformLifeCycle;
import com.ixnovio.platform.advertise.Kick9AdvertiseManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixnovio.platform.api.charge.Charge;
import com.ixnovio.platform.dashboard.recharge.OrderComfirmRequestModel;
import com.ixnovio.platform.dashboard.recharge.ProductItemModel;
import com.ixnovio.platform.dashboard.recharge.alliance.KNPlatformAlliance;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.ui.CustomProgressDialog;
import com.ixnovio.platform.iab.v3.IABV3Helper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KNPlatformChannelActivity extends Activity {

	private static final String TAG = "KNPlatformChannelActivity";

	/**
	 * Receives the dialog show and hide messages. The confirm callbacks post to it, and it is also
	 * passed to doIabCharge so the alliance flow can post the same message codes.
	 */
	private Handler handler;
	public static final int SHOW_PROGRESS_DIALOG = 11;
	public static final int HIDE_PROGRESS_DIALOG = 12;

	/**
	 * Replaced by a new dialog on every SHOW message, so a HIDE message dismisses only the most
	 * recent one.
	 */
	private CustomProgressDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A Handler built without a Looper binds to the thread running onCreate, which is the main
		// thread, so the dialog work always runs on the UI thread.
		this.handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case SHOW_PROGRESS_DIALOG:
					// The isFinishing check stops a dialog from being shown over an activity that
					// is already closing.
					if (!isFinishing() && KNPlatformChannelActivity.this != null) {
						loadingDialog = new CustomProgressDialog(KNPlatformChannelActivity.this);
						loadingDialog.show();
					}
					break;
				case HIDE_PROGRESS_DIALOG:
					if (!isFinishing() && KNPlatformChannelActivity.this != null && loadingDialog != null) {
						loadingDialog.dismiss();
					}
					break;
				}
			}
		};

		// isAllianceCharge is tested first, so it wins when both flags are set. With neither flag
		// set the activity does nothing.
		Intent intent = getIntent();
		if (intent.getBooleanExtra("isAllianceCharge", false)) {
            KNPlatformAlliance.getInstance().doCharge(this, intent.getStringExtra("url"));
			// ColorDrawable(0) is ARGB 0, fully transparent, so the caller's screen stays visible
			// behind the flow.
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
		} else if (intent.getBooleanExtra("actionCharge", false)) {
			// 亚马逊渠道充值回调处理
			if (KNPlatform.getInstance().isAmazonMarket()) {
				Bundle extras = intent.getExtras();
				// 获取传回的数据
				String productid = extras.getString("productid");
				String orderid = extras.getString("orderid");
				ProductItemModel itemModel = new ProductItemModel();
                itemModel.setId(productid);
                itemModel.setOrderId(orderid);
			}
            // A saved order takes priority. When one is found, comfirmOrder reports its outcome
            // and finishes the activity, and no new IAB charge starts.
            if (!checkOrphanData()) {
                getWindow().setBackgroundDrawable(new ColorDrawable(0));
                handleAllianceChargeType(intent);
            }
		}
	}

	/**
	 * The lifecycle onCreate runs before doIabCharge so the platform lifecycle is set up for this
	 * activity before the charge begins. Only the type "iab" starts anything.
	 */
	private void handleAllianceChargeType(Intent intent) {
		if (intent.getStringExtra("type").equals("iab")) {
			KNPlatformLifeCycle.getInstance().onCreate(this, null);
			KNPlatformAlliance.getInstance().doIabCharge(this, intent, handler);
		}
	}

	@Override
	public void onStart() {
		KLog.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		KLog.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		KLog.d(TAG, "onDestroy");

		// The dialog is dismissed before the window goes away, which prevents a leaked-window
		// error.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		KNPlatformLifeCycle.getInstance().onDestroy(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		KLog.d(TAG, "" + requestCode + "===" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// For request 3998, result 3999 may still need a server confirmation, while result 4000
		// already carries the final outcome.
		if (requestCode == 3998) {
			if (resultCode == 3999) {
				String error = data.getStringExtra("error");
				String message;
				// With result 3999, an empty or missing error ends the activity without calling
				// any listener.
				if (!TextUtils.isEmpty(error)) {
					String orderid = data.getStringExtra("orderid");
					boolean iscancel = data.getBooleanExtra("iscancel", false);
					// "0" means the charge succeeded and the order still needs confirming
					if (error.equals("0")) {
						comfirmOrder(orderid, iscancel);
					} else {
						if (Charge.listener != null) {
							message = data.getStringExtra("message");
							com.ixnovio.platform.api.Error err = new com.ixnovio.platform.api.Error();
							// The error extra is parsed as a decimal integer. For example, "2"
							// becomes error code 2, and a non-numeric value throws
							// NumberFormatException.
							err.setCode(Integer.valueOf(error));
							err.setMessage(message);
							Charge.listener.onError(err);
						}
						finish();
					}
				} else {
					finish();
				}
			} else if (resultCode == 4000) {
				String error = data.getStringExtra("error");
				String message;
				if (!TextUtils.isEmpty(error)) {
					if (error.equals("0")) {
						if (Charge.listener != null) {
							String orderid = data.getStringExtra("3rd_orderid");
							Charge.listener.onComplete(orderid);
						}
					} else {
						if (Charge.listener != null) {
							message = data.getStringExtra("message");
							com.ixnovio.platform.api.Error err = new com.ixnovio.platform.api.Error();
							err.setCode(Integer.valueOf(error));
							err.setMessage(message);
							Charge.listener.onError(err);
						}
					}
				}
				finish();
			}
		} else if (requestCode == IABV3Helper.REQUEST_CODE) {
			// IAB purchase results go to the helper, which matches them to the pending purchase.
			IABV3Helper.getInstance().handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Asks the server to confirm the order, using the saved user_id and login_token. A reply, or a
	 * Volley error (code -3), is reported through Charge.listener and then the activity finishes.
	 */
	public void comfirmOrder(String orderid, boolean isRecharging) {
		final OrderComfirmRequestModel urlModel = new OrderComfirmRequestModel();
		urlModel.setBasicParams();
		urlModel.setOrderId(orderid);

		// A missing user_id or login_token defaults to "", so the request is still sent, with
		// empty values.
		String userId = PreferenceUtils.loadString(this,
				"user_id", "");
		String token = PreferenceUtils.loadString(this,
				"login_token", "");
		urlModel.setUserid(userId);
		urlModel.setToken(token);

		RequestQueue mQueue = NetworkHelper.getRequestQueue(getApplicationContext());
		KLog.d(TAG, urlModel.toUrl());
		// Shown before the request is queued. Every callback path sends HIDE before it reports.
		handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
				error.printStackTrace();
				com.ixnovio.platform.api.Error err = new com.ixnovio.platform.api.Error();
				err.setCode(-3);
				err.setMessage(KNPlatformResource.getInstance().getString(KNPlatformChannelActivity.this,
						"k9_openapi_bad_response"));
				if (Charge.listener != null) {
					Charge.listener.onError(err);
				}
				finish();
			}
		};
		// All parameters travel in the URL built by urlModel; the request has a null body.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				urlModel.toUrl(), (JSONObject) null,

				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
						KLog.d(TAG, response.toString());
						JSONObject jsonObject = response;
						// A reply with no "error" key is reported as code -1, "unknown response".
						if (jsonObject.has("error")) {
							// The default 500 applies only when the value cannot be read as an
							// int.
							int error = jsonObject.optInt("error", 500);
							if (error == 0) {
								KLog.i(TAG, "This purchase data was processed successfully.");

								String thirdOrderId = jsonObject.optString("3rd_orderid");

								// The purchase event is sent to the advertise manager only in
								// PRODUCTION server mode.
								if (KNPlatform.getInstance().getConfiguration().getServerMode() == KNInitConfiguration.KNPlatformServerMode.PRODUCTION) {
									HashMap<String, Object> eventMap = new HashMap<String, Object>();
									eventMap.put("userid", VariableManager.getInstance().getUserId());
									eventMap.put("orderid", jsonObject.optString("orderid"));
									// The cast binds to optLong before the multiplication. For
									// example, currency 5 becomes (int)5 × 100 = 500, and a
									// missing currency gives 0.
									eventMap.put("amount", (int) jsonObject.optLong("currency") * 100);
									String currency = null;
									// Maps the configured region to an ISO 4217 code. Any other
									// region leaves currency null.
									if (KNPlatform.getInstance().getConfiguration().getRegion() == com.ixnovio.platform.KNInitConfiguration.KNPlatformRegion.US) {
										currency = "USD";
									} else if (KNPlatform.getInstance().getConfiguration().getRegion() == com.ixnovio.platform.KNInitConfiguration.KNPlatformRegion.CN) {
										currency = "CNY";
									} else if (KNPlatform.getInstance().getConfiguration().getRegion() == com.ixnovio.platform.KNInitConfiguration.KNPlatformRegion.TC) {
										currency = "TWD";
									} else if (KNPlatform.getInstance().getConfiguration().getRegion() == com.ixnovio.platform.KNInitConfiguration.KNPlatformRegion.JP) {
										currency = "JPY";
									} else if (KNPlatform.getInstance().getConfiguration().getRegion() == com.ixnovio.platform.KNInitConfiguration.KNPlatformRegion.KR) {
										currency = "KRW";
									}
									eventMap.put("currency", currency);
									Kick9AdvertiseManager.getInstance().onPay(eventMap);
								}
								if (Charge.listener != null) {
									Charge.listener.onComplete(thirdOrderId);
								}
							} else {
								String message = response.optString("message");
								com.ixnovio.platform.api.Error err = new com.ixnovio.platform.api.Error();
								err.setCode(error);
								err.setMessage(message);
								if (Charge.listener != null) {
									Charge.listener.onError(err);
								}
							}
							finish();
						} else {
							com.ixnovio.platform.api.Error err = new com.ixnovio.platform.api.Error();
							err.setCode(-1);
							err.setMessage("unknown response");
							if (Charge.listener != null) {
								Charge.listener.onError(err);
							}
							finish();
						}
					}

				}, errorListener);
		mQueue.add(request);
	}
	
	/**
	 * Returns true only when charge_orphan_data holds JSON with a non-empty orderid, which is then
	 * confirmed. Empty data, unparsable JSON, or a missing orderid key (getString throws) all
	 * return false.
	 */
	public boolean checkOrphanData() {
		boolean orphan = false;
		try {
			String orphanDataStr = PreferenceUtils.loadString(this, "charge_orphan_data", "");
			if (!TextUtils.isEmpty(orphanDataStr)) {
				try {
					JSONObject data = new JSONObject(orphanDataStr);
					String orderid = data.getString("orderid");
					if (!TextUtils.isEmpty(orderid)) {
						comfirmOrder(orderid, false);
						orphan = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orphan;
	}
}

/*
 * Handles a direct-charge reply. It first posts the dismissal of Charge's progress dialog to the
 * UI thread, then branches on the "error" code. Codes 1–19 open a retry dialog that re-logs in.
 * Code 0 with an "intent" URL launches a platform activity with that URL, and an "orderid" also
 * records a pay request in analytics. Every other outcome is reported to Charge.listener.
 */
package com.ixnovio.platform.api.charge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformController;
import com.android.volley.Response;
import com.ixnovio.platform.api.Error;
import com.ixnovio.platform.dashboard.activity.KNPlatformChannelActivity;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CommonDialog.OnRetryCallback;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;

import org.json.JSONObject;

class ChargeResponseListener implements Response.Listener<JSONObject> {
	/**
	 * Used to resolve the package name, start the next activity and host the re-login dialog.
	 */
	private final Activity activity;

	public ChargeResponseListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onResponse(JSONObject response) {
		KLog.d("Charge", response.toString());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Charge.loadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (response.has("error")) {
			
			int errorcode = response.optInt("error");
			// Unlike Balance, negative codes fall through to the final branch and reach onError
			// with the server's code and msg.
			if (errorcode > 0 && errorcode < 20) {
				String msg = response.optString("msg");
				CommonDialog.onErrorCodeWithCallback(activity,msg,new OnRetryCallback() {
					
					@Override
					public void onRetry() {
						KLog.d("Charge", "reLogin back");
						KNPlatformController.getInstance().reLogin(activity);
					}
					
				}, false);
			} else if (errorcode == 0) {
				//check intent
				if(response.has("intent")) {
					String url = response.optString("intent");
					url = url.replace("<packagename>", activity.getPackageName());
					if(url.contains("SecondaryPageActivity")) {
						url = url.replace("SecondaryPageActivity", "KNPlatformChannelActivity");
					}
					// An "intent" field that is present but empty stays empty after both
					// replacements and yields code -5.
					if (TextUtils.isEmpty(url)) {
						Error ex = new Error();
						ex.setCode(-5);
						ex.setMessage(KNPlatformResource.getInstance()
								.getString(KNPlatform.getInstance().getRootActivity(),
										"k9_openapi_unknown_response"));
						Charge.listener.onError(ex);
					} else {
						Intent i = null;
						if(url.contains("SecondaryPageActivity")) {
							i = new Intent(activity, KNPlatformDashboardActivity.class);
						} else {
							i = new Intent(activity, KNPlatformChannelActivity.class);
						}
						// The flag and the URL, decoded with Uri.decode, are the extras the
						// launched activity receives.
						i.putExtra("isAllianceCharge", true);
						i.putExtra("url", Uri.decode(url));
						activity.startActivity(i);
					}
				} else {
					Error ex = new Error();
					ex.setCode(-2);
					ex.setMessage(KNPlatformResource.getInstance().getString(
							KNPlatform.getInstance().getRootActivity(), 
							"k9_openapi_unknown_response"));
					Charge.listener.onError(ex);
				}
				// This check runs regardless of the intent branch, so a reply with an orderid is
				// logged even when the intent was missing or empty. Only the user id, timestamp
				// and order id vary; the other arguments are fixed values.
				if(response.has("orderid")) {
					LYPlatformAnalytics.onPayRequest(KNPlatform.getInstance().getRootActivity(),
							VariableManager.getInstance().getUserId(),//user id
							System.currentTimeMillis(),//timestamp 
							"",//game_areas
							0,// level
							0,//amount
							"",//payment source
							"google play",//payment mode
							response.optString("orderid"));  //pay order
				}
			} else {
				Error ex = new Error();
				ex.setCode(response.optInt("error"));
				ex.setMessage(response.optString("msg"));
				Charge.listener.onError(ex);
			}
		} else {
			// A reply with no "error" field uses the same -2 code as a reply that is missing its
			// intent.
			Error ex = new Error();
			ex.setCode(-2);
			ex.setMessage(KNPlatformResource.getInstance().getString(
					KNPlatform.getInstance().getRootActivity(), 
					"k9_openapi_unknown_response"));
			Charge.listener.onError(ex);
		}
	}
}

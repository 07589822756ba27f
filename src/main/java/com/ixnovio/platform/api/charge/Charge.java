/*
 * Requests a direct charge for a game-coin item. The request is built from the item's order and
 * product ids, the session's uid and token and the network type. A blocking progress dialog is
 * shown and the request is queued. Replies are handled by ChargeResponseListener, which reads the
 * static listener and dialog kept here.
 */
package com.ixnovio.platform.api.charge;

import android.app.Activity;

import com.ixnovio.channel.common.Constants;
import com.ixnovio.platform.KNPlatform;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.api.Error;
import com.ixnovio.platform.api.requestmodel.ApplyDirectChargeModel;
import com.ixnovio.platform.helper.ui.CustomProgressDialog;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;

public class Charge {
	
	private static final String TAG = "Charge";
	public interface DirectChargeListener {
		void onComplete(String order);
		void onError(Error ex);
	}

	/**
	 * Public and static because ChargeResponseListener reports through it; each call replaces it.
	 */
	static public DirectChargeListener listener;
	
	/**
	 * Dismissed by ChargeResponseListener when a reply arrives and by the error listener below on
	 * failure.
	 */
	static CustomProgressDialog loadingDialog;
	
	public static void directChargeForGameCoin(ChargeItem item, DirectChargeListener listener){
		_directChargeForGameCoin(item,listener);
	}

	private static void _directChargeForGameCoin(ChargeItem item,
			final DirectChargeListener directChargeListener) {
		listener = directChargeListener;

		ApplyDirectChargeModel model = new ApplyDirectChargeModel();
		model.setBasicParams();
		model.setThirdOrderId(item.getOrderId());
		model.setProductId(item.getProductId());
		// A null product id fails at once with code -8: no dialog is shown and no request is sent.
		if (model.getProductId() == null) {
			Error ex = new Error();
			ex.setCode(-8);
			ex.setMessage(KNPlatformResource.getInstance().getString(
					KNPlatform.getInstance().getRootActivity(), 
					"k9_openapi_bad_response"));
			listener.onError(ex);
			return;
		}
		model.setUid(VariableManager.getInstance().getUserId());
		model.setToken(VariableManager.getInstance().getToken());
		// The network type is read from the root activity, the same activity that hosts the dialog
		// and the request queue.
		model.setType(Constants.getNetType(KNPlatform.getInstance().getRootActivity()));
		
		final Activity activity = KNPlatform.getInstance().getRootActivity();
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingDialog = new CustomProgressDialog(activity);
				loadingDialog.setCancelable(false);
				loadingDialog.setCanceledOnTouchOutside(false);
				try {
					loadingDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	    // Transport failures report -3 here, unlike Balance, which uses -1 for the same case.
	    Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Error ex = new Error();
				ex.setCode(-3);
				ex.setMessage(KNPlatformResource.getInstance().getString(
						KNPlatform.getInstance().getRootActivity(), 
						"k9_openapi_bad_response"));
				listener.onError(ex);
			}
		};
		
		// The reply goes to a separate listener bound to the activity, so that it can start
		// activities and show dialogs there.
		CustomVolleyRequest jsObjRequest = new CustomVolleyRequest(model.toUrl(), 
				new HashMap<String,String>(), new ChargeResponseListener(activity), errorListener);
		
		// Add the request to the RequestQueue.
		mQueue.add(jsObjRequest);
		
	}

}

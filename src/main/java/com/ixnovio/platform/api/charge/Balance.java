/*
 * Builds a balance request from the stored user id and token, sends it on the root activity's
 * request queue and maps the JSON reply to the listener. Error codes 1–19 and negative codes open
 * a retry dialog that triggers re-login instead of reaching the listener. Other nonzero codes,
 * transport failures and replies without an "error" field arrive as onError.
 */
package com.ixnovio.platform.api.charge;

import android.app.Activity;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformController;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.api.Error;
import com.ixnovio.platform.api.requestmodel.GetBalanceModel;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CommonDialog.OnRetryCallback;
import com.ixnovio.platform.helper.ui.CustomProgressDialog;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Fetches the logged-in user's balance over the shared request queue. A non-cancellable progress
 * dialog shows until a response or error arrives.
 */
public class Balance {

	private static final String TAG = "Balance";
	public static interface GetBalanceListener {
		void onComplete(long balance);
		void onError(Error ex);
	}
	
	/**
	 * Static and overwritten on each call, so callbacks for a request still in flight go to the
	 * most recently supplied listener.
	 */
	static GetBalanceListener listener;
	
	public static void getBalance(GetBalanceListener listener){
		_getBalance(listener);
	}

	/**
	 * Shared by the response and error handlers, which dismiss whichever dialog was stored last.
	 */
	static CustomProgressDialog loadingDialog;
	private static void _getBalance(final GetBalanceListener getBalanceListener) {
		listener = getBalanceListener;

		GetBalanceModel model = new GetBalanceModel();
		// The common parameters are set first, then the uid and token are taken from the logged-in
		// session.
		model.setBasicParams();
		model.setUid(VariableManager.getInstance().getUserId());
		model.setToken(VariableManager.getInstance().getToken());
		
		final Activity activity = KNPlatform.getInstance().getRootActivity();
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity);
		// The dialog is posted to the UI thread, so this method can be called from any thread. The
		// request is queued without waiting for the dialog to appear.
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
	    // Any Volley failure, such as a timeout or an HTTP error, becomes code -1 with the
	    // localized bad-response message.
	    Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Error ex = new Error();
				ex.setCode(-1);
				ex.setMessage(KNPlatformResource.getInstance().getString(
						KNPlatform.getInstance().getRootActivity(), 
						"k9_openapi_bad_response"));
				listener.onError(ex);
			}
		};
		// Request a JSON response from the provided URL.
		CustomVolleyRequest jsObjRequest = new CustomVolleyRequest(model.toUrl(), new HashMap<String, String>(),
		            new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
		        try {
		        	loadingDialog.dismiss();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        KLog.d(TAG, response.toString());
		        if (response.has("error")) {
					int errorcode = response.optInt("error");
					// Example: error 5 or error -4 opens the re-login dialog and the listener is
					// never called, while error 25 becomes onError with code 25 and the server's
					// msg.
					if (errorcode != 0 && errorcode < 20) {
						String msg = response.optString("msg");
						CommonDialog.onErrorCodeWithCallback(activity,msg,new OnRetryCallback() {
							
							@Override
							public void onRetry() {
								KLog.d(TAG, "reLogin back");
								KNPlatformController.getInstance().reLogin(activity);
							}
							
						}, false);
					} else if (errorcode != 0) {
						Error ex = new Error();
						ex.setCode(errorcode);
						ex.setMessage(response.optString("msg"));
						listener.onError(ex);
					} else {
						// With error 0, a "balance" of "1200" yields onComplete(1200); an empty or
						// missing balance produces no callback at all.
						String balanceNum = response.optString("balance");
						if (null != balanceNum && !balanceNum.equals("")) {
							long balance = Long.parseLong(balanceNum);
							listener.onComplete(balance);
						}
					}
				} else {
					// Code -3 marks a reply that lacks the "error" field.
					Error ex = new Error();
					ex.setCode(-3);
					ex.setMessage(KNPlatformResource.getInstance().getString(
							KNPlatform.getInstance().getRootActivity(), 
							"k9_openapi_bad_response"));
					listener.onError(ex);
				}
		    }
		}, errorListener);

		// Add the request to the RequestQueue.
		mQueue.add(jsObjRequest);
	}
}

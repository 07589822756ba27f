/*
 * Runs a two-step purchase of a billing item against the platform server. purchaseItem first
 * refreshes the session when the last session request failed, then _purchaseItem asks the server
 * for a transaction id. continueTransaction shows a confirm dialog with the total price, and
 * comfirmTransaction sends the confirm request. The caller's callback is kept in the static field
 * listener, and every later step reports through it, so a second purchase started before the first
 * ends replaces it. Server replies are JSON where code 0 means success; other codes are passed on,
 * and parse or network failures become -3.
 */
package com.ixnovio.platform.api.transaction;

import android.app.Activity;

import com.ixnovio.platform.KNPlatform;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.api.Error;
import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.api.requestmodel.ApplyTransactionModel;
import com.ixnovio.platform.api.requestmodel.ComfirmTransactionModel;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CustomProgressDialog;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class Transaction {
	private static final String TAG = "Transaction";
	/**
	 * Shared progress dialog for the apply request, created and shown on the UI thread in
	 * _purchaseItem and dismissed by its response handlers; comfirmTransaction uses its own local
	 * dialog instead.
	 */
	static CustomProgressDialog loadingDialog;
	/**
	 * Callback for the purchase in progress, written by _purchaseItem and read by the response
	 * handlers and by the dialog buttons of the later steps.
	 */
	static ApplyTransacationListener listener;

	public static void purchaseItem(final BillingItem item,
			final ApplyTransacationListener listener) {
		// After a failed session request the session id is renewed first, and the apply request is
		// only sent once that succeeds.
		if (LoginController.getInstance().isSessionRequestFailed()) {
			LoginController.getInstance().updateSessionId(
					new LoginController.UpdateSessionIdListener() {

						@Override
						public void onComplete() {
							_purchaseItem(item, listener);

						}

						@Override
						public void onError() {
							// The session refresh failed, so code -4 goes straight to the caller's
							// listener argument, because _purchaseItem has not stored it in the
							// static field yet.
							Error error = new Error();
							error.setCode(-4);
							error.setMessage(KNPlatformResource.getInstance()
									.getString(KNPlatform.getInstance().getRootActivity(),
											"k9_openapi_session_udpate_failed"));
							listener.onError(error);
						}
					});
		} else {
			_purchaseItem(item, listener);
		}
	}

	private static void _purchaseItem(final BillingItem item,
			ApplyTransacationListener callback) {
		// Stored before the request is queued so that the response handlers and the later confirm
		// dialogs can reach the caller.
		Transaction.listener = callback;
		// The request carries the base parameters, the item, and the current user id and session
		// id from VariableManager; toUrl builds the address that is both logged and sent.
		ApplyTransactionModel model = new ApplyTransactionModel();
		model.setBasicParams();
		model.setItem(item);
		model.setUid(VariableManager.getInstance().getUserId());
		model.setSessionId(VariableManager.getInstance().getSessionId());
		KLog.d(TAG, model.toUrl());
		final Activity activity = KNPlatform.getInstance().getRootActivity();
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		// Dialogs must be created and shown on the UI thread, so this is posted there; a failure
		// to show is only printed and does not stop the request.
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
		// This local variable shadows the static field, which is why the handlers below write
		// Transaction.listener.
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							loadingDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				try {
					JSONObject json = new JSONObject(response);
					// A reply with no code reads as -1 and takes the error branch.
					int code = json.optInt("code", -1);
					if (code == 0) {
						// On success data.transaction_id must be present, otherwise a
						// JSONException turns it into a -3 error; for example
						// {"code":0,"data":{"transaction_id":"t1"}} leads to the confirm dialog
						// for t1.
						String transactionId = json.getJSONObject("data")
								.getString("transaction_id");
						continueTransaction(transactionId, item);
					} else {
						Error error = new Error();
						error.setCode(code);
						error.setMessage(json.optString("msg"));
						Transaction.listener.onError(error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Error error = new Error();
					error.setCode(-3);
					error.setMessage(KNPlatformResource.getInstance().getString(
							activity, "k9_openapi_bad_response"));
					Transaction.listener.onError(error);
				}
			}
		};
		// A network or HTTP failure dismisses the dialog and is reported the same way as an
		// unreadable reply, code -3.
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							loadingDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				volleyError.printStackTrace();
				Error error = new Error();
				error.setCode(-3);
				error.setMessage(KNPlatformResource.getInstance().getString(
						activity, "k9_openapi_bad_response"));
				Transaction.listener.onError(error);
			}
		};
		CustomVolleyRequest sr = new CustomVolleyRequest(model.toUrl(), new HashMap<String, String>(),
				listener, errorListener);
		mQueue.add(sr);
	}

	/**
	 * Dialog for a balance that is too low: the first button opens the recharge center without
	 * reporting to the listener, and the second reports onCancel.
	 */
	static void cancelTransactionByInsuffientBalance() {
		String ok = KNPlatformResource.getInstance().getString(
				KNPlatform.getInstance().getRootActivity(),
				"k9_openapi_transaction_ok");
		String cancel = KNPlatformResource.getInstance().getString(
				KNPlatform.getInstance().getRootActivity(),
				"k9_openapi_transaction_cancel");
		String content = KNPlatformResource.getInstance().getString(
				KNPlatform.getInstance().getRootActivity(),
				"k9_openapi_transaction_insuffient_money");
		new CommonDialog(KNPlatform.getInstance().getRootActivity(), ok,
				cancel, content, true) {

			@Override
			public void onFirst() {
				Dashboard.launchRechargeCenter();
			}

			@Override
			public void onSecond() {
				Transaction.listener.onCancel();
			}

		}.show();
	}

	/**
	 * The confirm text is the resource strings joined with the item data: content, quantity, a
	 * space, product name, price label, total and coin unit.
	 */
	static void continueTransaction(final String transactionId,
			BillingItem item) {
		String ok = KNPlatformResource.getInstance().getString(
				KNPlatform.getInstance().getRootActivity(),
				"k9_openapi_transaction_ok");
		String cancel = KNPlatformResource.getInstance().getString(
				KNPlatform.getInstance().getRootActivity(),
				"k9_openapi_transaction_cancel");
		String content = KNPlatformResource.getInstance().getString(
				KNPlatform.getInstance().getRootActivity(),
				"k9_openapi_transaction_comfirm_buy");
		String price = KNPlatformResource.getInstance().getString(
				KNPlatform.getInstance().getRootActivity(),
				"k9_openapi_transaction_comfirm_price");
		String coin = KNPlatformResource.getInstance().getString(
				KNPlatform.getInstance().getRootActivity(),
				"k9_openapi_transaction_coin_unit");
		// totalPrice is a double, so a quantity of 3 and a unit price of 2 are shown as 6.0.
		double totalPrice = item.getQuantity() * item.getUnitPrice();
		content = content + item.getQuantity() + " "
				+ item.getProductName() + price + totalPrice + coin;
		// The first button sends the confirm request for this transaction id; the second ends the
		// purchase with onCancel.
		new CommonDialog(KNPlatform.getInstance().getRootActivity(), ok,
				cancel, content, true) {

			@Override
			public void onFirst() {
				comfirmTransaction(transactionId);
			}

			@Override
			public void onSecond() {
				Transaction.listener.onCancel();
			}

		}.show();
	}

	/**
	 * The second request sends the transaction id with the user and session id, and code 0
	 * completes the purchase with onComplete(transactionId). Unlike _purchaseItem, it shows and
	 * dismisses its dialog directly rather than through runOnUiThread.
	 */
	private static void comfirmTransaction(final String transactionId) {
		ComfirmTransactionModel model = new ComfirmTransactionModel();
		model.setBasicParams();
		model.setUid(VariableManager.getInstance().getUserId());
		model.setSessionId(VariableManager.getInstance().getSessionId());
		model.setTransactionId(transactionId);
		KLog.d(TAG, model.toUrl());
		final Activity activity = KNPlatform.getInstance().getRootActivity();
		RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
		final CustomProgressDialog loadingDialog = new CustomProgressDialog(
				activity);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		try {
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					JSONObject json = new JSONObject(response);
					int code = json.optInt("code", -1);
					// Only code 0 counts as success; any other code is passed on with the server's
					// msg text.
					if (code == 0) {
						Transaction.listener.onComplete(transactionId);
					} else {
						Error error = new Error();
						error.setCode(code);
						error.setMessage(json.optString("msg"));
						Transaction.listener.onError(error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Error error = new Error();
					error.setCode(-3);
					error.setMessage(KNPlatformResource.getInstance().getString(
							activity, "k9_openapi_bad_response"));
					Transaction.listener.onError(error);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				volleyError.printStackTrace();
				Error error = new Error();
				error.setCode(-3);
				error.setMessage(KNPlatformResource.getInstance().getString(
						KNPlatform.getInstance().getRootActivity(),
						"k9_openapi_bad_response"));
				Transaction.listener.onError(error);
			}
		};
		CustomVolleyRequest sr = new CustomVolleyRequest(model.toUrl(), new HashMap<String, String>(),
				listener, errorListener);
		mQueue.add(sr);
	}

	/**
	 * Results of purchaseItem: onComplete with the id after a confirm reply with code 0, onError
	 * with the server code or -3/-4, and onCancel when the user declines a dialog.
	 */
	public interface ApplyTransacationListener {
		public void onComplete(String transactionId);

		public void onError(Error error);

		public void onCancel();
	}

}

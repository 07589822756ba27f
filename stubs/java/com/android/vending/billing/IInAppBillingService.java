// Stand-in for Google Play's in-app billing service interface (IInAppBillingService, API 3): not the real service; lets the project's code run here.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing calls the game makes on the bound Play service. Every answer is a Bundle (or an int)
 * carrying a RESPONSE_CODE: 0 OK, 3 billing unavailable, 8 item not owned.
 */
public interface IInAppBillingService extends IInterface {

	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) throws RemoteException;

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/**
	 * The service side, standing in for Play on this machine. By default it answers unpaid:
	 * billing is unavailable (isBillingSupported and getBuyIntent answer 3), nothing is owned
	 * (getPurchases answers 0 with empty lists) and nothing can be consumed (8). Only a test may
	 * switch it to paying with {@link #setPayingForTests(Context)}.
	 */
	public static class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		private static final int RESULT_OK = 0;
		private static final int RESULT_BILLING_UNAVAILABLE = 3;
		private static final int RESULT_ITEM_NOT_OWNED = 8;

		private static final Stub standIn = new Stub();

		/** Non-null while paying: the context that makes the buy intents. */
		private static Context payingContext;
		private static int purchaseCount;
		/** Purchases made while paying and not consumed yet: token to {data, signature}. */
		private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service behind a binder from bindService. A binder that is not a Stub of this process
		 * (there is no Play service here, so the binding hands over null or a foreign binder)
		 * gives the process-wide stand-in.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj != null) {
				IInterface local = obj.queryLocalInterface(DESCRIPTOR);
				if (local instanceof IInAppBillingService) {
					return (IInAppBillingService) local;
				}
			}
			return standIn;
		}

		/**
		 * For tests only: a non-null context makes the stand-in pay. Billing is then supported,
		 * getBuyIntent answers 0 with a BUY_INTENT whose intent holds the purchase result extras
		 * (RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) to hand back as the activity
		 * result, and the item stays owned until consumed. Null goes back to unpaid.
		 */
		public static synchronized void setPayingForTests(Context context) {
			payingContext = context;
			owned.clear();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
			synchronized (Stub.class) {
				return payingContext != null ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) throws RemoteException {
			Bundle answer = new Bundle();
			synchronized (Stub.class) {
				if (payingContext == null) {
					answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
					return answer;
				}
				int n = ++purchaseCount;
				String token = "token-" + packageName + "-" + n;
				String purchaseData;
				try {
					JSONObject json = new JSONObject();
					json.put("orderId", "GPA.STAND-IN-" + n);
					json.put("packageName", packageName);
					json.put("productId", sku);
					json.put("purchaseTime", System.currentTimeMillis());
					json.put("purchaseState", 0);
					json.put("developerPayload", developerPayload);
					json.put("purchaseToken", token);
					purchaseData = json.toString();
				} catch (JSONException e) {
					throw new RemoteException(e.getMessage());
				}
				String signature = "stand-in-signature-" + n;
				owned.put(token, new String[] { purchaseData, signature });

				Intent result = new Intent("com.android.vending.billing.PURCHASE");
				result.setPackage(payingContext.getPackageName());
				result.putExtra("RESPONSE_CODE", RESULT_OK);
				result.putExtra("INAPP_PURCHASE_DATA", purchaseData);
				result.putExtra("INAPP_DATA_SIGNATURE", signature);
				PendingIntent buyIntent = PendingIntent.getActivity(payingContext, n, result,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putParcelable("BUY_INTENT", buyIntent);
				return answer;
			}
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) throws RemoteException {
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (Stub.class) {
				for (String[] purchase : owned.values()) {
					data.add(purchase[0]);
					signatures.add(purchase[1]);
					try {
						items.add(new JSONObject(purchase[0]).optString("productId"));
					} catch (JSONException e) {
						items.add("");
					}
				}
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
			synchronized (Stub.class) {
				return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	}
}

/*
 * Starts payment-channel recharges and runs Google Play in-app purchases, then closes the calling
 * activity with a result. doCharge turns a URI string into an intent and starts it for a result.
 * doIabCharge reads the product and order ids from a returned intent and, only on the Google Play
 * market, passes them to iabPurchase. iabPurchase checks the installed Play Store version, runs
 * IABV3Helper.purchaseItem, and reports each outcome to Charge.listener when one is set. Most
 * outcomes set KNPLATFORM_CHANNEL_CONSOLE_GAME as the activity result and finish the activity; the
 * success, error and already-processed paths do this only when the activity is a
 * KNPlatformChannelActivity.
 */
package com.ixnovio.platform.dashboard.recharge.alliance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.api.charge.Charge;
import com.ixnovio.platform.dashboard.activity.KNPlatformChannelActivity;
import com.ixnovio.platform.dashboard.recharge.ProductItemModel;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.VersionHelper;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.iab.v3.IABV3Exception;
import com.ixnovio.platform.iab.v3.IABV3Helper;
import com.ixnovio.platform.resource.KNPlatformResource;

import java.net.URISyntaxException;
import java.util.List;

/**
 * Stateless singleton; every method works only on the activity and arguments it is given.
 */
public class KNPlatformAlliance {
	
	/**
	 * Request code for the channel activity started by doCharge; the next constant is used as a
	 * result code, not a request code.
	 */
	public static final int KNPLATFORM_CHANNEL_REQUEST_CODE = 3998;
	public static final int KNPLATFORM_CHANNEL_CONSOLE_GAME = 3999;
	
	private static final String TAG = "KNPlatformAlliance";
	
	private static KNPlatformAlliance instance = null;
	
	private KNPlatformAlliance(){}
	
	/**
	 * Lazy creation under the class lock, so concurrent first calls still share one instance.
	 */
	public static synchronized KNPlatformAlliance getInstance() {
		if (instance == null) {
			instance = new KNPlatformAlliance();
		}
		return instance;
	}
	
	public void doCharge(Activity activity, String url) {
		try {
	        // Flag 0 parses the string as a plain URI unless it is in intent-URI form, in which
	        // case the action, component and extras come from the string.
	        Intent intent = Intent.parseUri(url, 0);
	        if(intent != null) {
	            // Clearing the selector makes the launch resolve from the intent's own fields.
	            // Masking off the two grant flags keeps this app from passing URI read or write
	            // access to the launched activity.
	            intent.setSelector(null);
	            intent.setFlags(intent.getFlags()
	                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
	            // Marks the launch as a charge request for the receiving activity.
	            intent.putExtra("actionCharge", true);
	        	KLog.d(TAG, "mintent=" + intent);
	        	activity.startActivityForResult(intent, KNPLATFORM_CHANNEL_REQUEST_CODE);
	        }
        } catch (URISyntaxException e) {
        	// A malformed URI or a missing target activity is only logged; the caller gets no
        	// result and no callback.
        	KLog.w(TAG, e.toString());
        } catch (ActivityNotFoundException e) {
        	KLog.w(TAG, e.toString());
        }
	}
	
	/**
	 * Requires an intent with extras holding "productid" and "orderid"; b is used without a null
	 * check. Off the Google Play market, nothing happens and the activity stays open.
	 */
	public void doIabCharge(final Activity activity, Intent data, Handler handler) {
		Bundle b = data.getExtras();
    	String productid = b.getString("productid");
    	String orderid = b.getString("orderid"); 
    	ProductItemModel item = new ProductItemModel();
    	item.setId(productid);
    	item.setOrderId(orderid);
    	
		if (KNPlatform.getInstance().isGooglePlayMarket()) {
			iabPurchase(activity, item, handler);
		}
	}
	
	private void iabPurchase(final Activity activity, final ProductItemModel item, final Handler handler) {
		boolean useLegacyIabHelper = false;
        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_VIEW);
        // Probe intent: any activity that can handle a market: URI is listed so the Play Store
        // package can be found among them.
        myIntent.setData( Uri.parse("market://search?q=foo") );
        PackageManager pManager = activity.getPackageManager();
        List<ResolveInfo> mApps = pManager.queryIntentActivities(myIntent, 0);

        // Only the entry whose package is com.android.vending is checked. If none is found,
        // useLegacyIabHelper stays false and the else branch below reports that IAB is
        // unsupported.
        for (ResolveInfo ri : mApps) {
            if (ri.activityInfo.packageName.equals("com.android.vending")) {
                try {
					PackageInfo pInfo = activity.getPackageManager().getPackageInfo(ri.activityInfo.packageName, 0);
					String viName = pInfo.versionName;
					
					// The flag is set only when compareKey returns 0 or -1 for the installed
					// version name against "3.9.16"; any other return leaves it false.
					int ret = VersionHelper.compareKey(viName, "3.9.16");
					if (ret == 0 || ret == -1) {
						useLegacyIabHelper = true;
					}
                } catch (PackageManager.NameNotFoundException e) {
	                e.printStackTrace();
                }
            }
        }
        // Only when the flag is set is the purchase attempted; otherwise the listener gets error
        // -1001 and the activity finishes at once.
        if (useLegacyIabHelper) {
        	try {
        		// The callback methods below run after the purchase flow; in several of them the
        		// activity is finished only after a dialog is dismissed and a further 800 ms
        		// delay.
        		IABV3Helper.getInstance().purchaseItem(activity, handler, item.getOrderId(), item.getId(), new IABV3Helper.OnPurchaseComplete() {
        			@Override
        			public void onSuccess(int response, final String orderid) {
        				String message = KNPlatformResource.getInstance().getString(activity, "k9_iab_purchase_succesfully"); 
        				CommonDialog.onErrorCodeWithCallback(activity, message, new CommonDialog.CommonDialogCallback() {
        					@Override
        					public void callback() {
        						if (activity instanceof KNPlatformChannelActivity) {
        							// Waits 800 ms after the dialog callback before notifying the
        							// listener and finishing; non-channel activities are left open
        							// with no listener call.
        							new Handler().postDelayed(new Runnable(){
        								@Override
        								public void run() {
											if (Charge.listener != null) {
												Charge.listener.onComplete(orderid);
											}
        									Intent data = new Intent();
        									// The order id returned by the purchase is sent back
        									// to the caller under "3rdorderid".
        									data.putExtra("3rdorderid", orderid);
        									activity.setResult(KNPLATFORM_CHANNEL_CONSOLE_GAME, data);
        									activity.finish();
        								}
        							}, 800);
        						}
        					}
        				}, false);
        			}

        			@Override
        			public void onError(final int response, final String message) {
        				CommonDialog.onErrorCodeWithCallback(activity, message, new CommonDialog.CommonDialogCallback() {
        					@Override
        					public void callback() {
        						if (activity instanceof KNPlatformChannelActivity) {
        							new Handler().postDelayed(new Runnable(){
        								@Override
        								public void run() {
											if (Charge.listener != null) {
												com.ixnovio.platform.api.Error error = new com.ixnovio.platform.api.Error();
												error.setCode(response);
												error.setMessage(message);
												Charge.listener.onError(error);
											}
        									Intent data = new Intent();
        									activity.setResult(KNPLATFORM_CHANNEL_CONSOLE_GAME, data);
        									activity.finish();
        								}
        							}, 800);
        						}
        					}
        				}, false);
        				KLog.d("charge", "on error");
        			}

					@Override
					public void onAlreadyProcessed(int response, String productId) {
    					if (activity instanceof KNPlatformChannelActivity) {
							new Handler().postDelayed(new Runnable(){
								@Override
								public void run() {
									Intent data = new Intent();
									activity.setResult(KNPLATFORM_CHANNEL_CONSOLE_GAME, data);
									activity.finish();
								}
							}, 800);
    					}
						KLog.d("charge", "already processed");
					}
        			
        			@Override
        			public void onCancel(int response, String message) {
						if (Charge.listener != null) {
							com.ixnovio.platform.api.Error error = new com.ixnovio.platform.api.Error();
							error.setCode(-1000);
							error.setMessage("purchase cancelled");
							Charge.listener.onError(error);
						}
						Intent data = new Intent();
						activity.setResult(KNPLATFORM_CHANNEL_CONSOLE_GAME, data);
						activity.finish();
        				KLog.d("charge", "on cancel");
        			}

        			@Override
        			public void onSuccess(int response, long balance) {
        				String message = KNPlatformResource.getInstance().getString(activity, "k9_iab_purchase_succesfully"); 
        				CommonDialog.onErrorCodeWithCallback(activity, message, new CommonDialog.CommonDialogCallback() {
        					@Override
        					public void callback() {
        						if (activity instanceof KNPlatformChannelActivity) {
        							new Handler().postDelayed(new Runnable(){
        								@Override
        								public void run() {
        									Intent data = new Intent();
        									activity.setResult(KNPLATFORM_CHANNEL_CONSOLE_GAME, data);
        									activity.finish();
        								}
        							}, 800);
        						}
        					}
        				}, false);
        			}

        			@Override
        			public void onRedirect(int response, String url) {
        				// Finishes with no result set and no listener call.
        				activity.finish();
        				KLog.w("charge", "on redirect");
        			}
        			
        		});
        	} catch (IABV3Exception e) {
				// Reported to the listener with the same -1001 code and message as the
				// unsupported-device branch below.
				if (Charge.listener != null) {
					com.ixnovio.platform.api.Error error = new com.ixnovio.platform.api.Error();
					error.setCode(-1001);
					error.setMessage("Device does not support iab");
					Charge.listener.onError(error);
				}
				Intent data = new Intent();
				activity.setResult(KNPLATFORM_CHANNEL_CONSOLE_GAME, data);
				activity.finish();
        		e.printStackTrace();
        	}
        } else {
			if (Charge.listener != null) {
				com.ixnovio.platform.api.Error error = new com.ixnovio.platform.api.Error();
				error.setCode(-1001);
				error.setMessage("Device does not support iab");
				Charge.listener.onError(error);
			}
        	// Unlike the exception path, this branch also shows a toast before finishing.
        	Toast.makeText(activity, KNPlatformResource.getInstance().getString(activity, "k9_iab_not_available"), Toast.LENGTH_LONG).show();
			Intent data = new Intent();
			activity.setResult(KNPLATFORM_CHANNEL_CONSOLE_GAME, data);
			activity.finish();
        }
	}
}

/*
 * Runs an in-app purchase through the Android billing service (API version 3, type "inapp") and
 * then confirms each receipt with the platform's order server. purchaseItem waits for the service
 * binding if needed and first resends any unconsumed receipt. It then launches the buy intent, and
 * the host activity passes the outcome to handleActivityResult, which posts the signed receipt to
 * the server through Volley. The server's reply decides whether the purchase is consumed and which
 * OnPurchaseComplete method onPurchaseFinished calls, with retry dialogs for server and network
 * errors. All state lives in one lazily created instance: the bound service, the activity, the
 * Handler, the busy flag, the callback and the current order id.
 */
package com.ixnovio.platform.iab.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.advertise.Kick9AdvertiseManager;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.dashboard.recharge.OrderComfirmRequestModel;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.MultipartRequest;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IABV3Helper {
    private static final String TAG = "IABV3Helper";

    /**
     * Passed as the request code when the buy intent is started; handleActivityResult itself never
     * reads the request code it is given.
     */
    public static int REQUEST_CODE = 9990;
    /**
     * Holds at most one deferred purchase: purchaseItem sets it while no service is connected, and
     * onServiceConnected runs it and clears it; a second call before connection replaces the
     * first.
     */
    IABConnectServiceListener listener;

    /**
     * Parsed form of one purchase record: signedData is the JSON string from the billing service,
     * and create copies the other fields out of it.
     */
    public static class Receipt {
        /** Product code */
        public String productId;
        /** Developer payload value */
        public String developerPayload;
        public long purchaseTime;
        public int purchaseState;
        public String orderId;
        /** Used on the consumePurchase api call. */
        public String purchaseToken;
        /** The app package name */
        public String packageName;

        /** Original signed purchase data */
        public String signedData = null;
        /** signedData's signature value */
        public String signature = null;

        /**
         * Returns null when either argument is null or when the JSON lacks any of the seven keys
         * read below, since getString, getLong and getInt throw JSONException on a missing key;
         * e.g. a record without "developerPayload" yields null and getPurchases skips it. Any
         * other Throwable is only logged and the receipt filled so far is returned.
         */
        public static Receipt create(String _signedData, String _signature) {
            if(_signedData == null || _signature == null) {
                KLog.w(TAG, "Invalid receipt data found.");
                return null;
            }

            Receipt receipt = null;
            try {
                receipt = new Receipt();
                receipt.signedData = _signedData;
                receipt.signature = _signature;

                JSONObject json = new JSONObject(receipt.signedData);
                receipt.orderId = json.getString("orderId");
                receipt.packageName = json.getString("packageName");
                receipt.productId = json.getString("productId");
                receipt.purchaseTime = json.getLong("purchaseTime");
                receipt.purchaseState = json.getInt("purchaseState");
                receipt.developerPayload = json.getString("developerPayload");
                receipt.purchaseToken = json.getString("purchaseToken");
            } catch (JSONException e) {
                KLog.d(TAG, "Invalid receipt data found.", e);
                KLog.d(TAG, "SignedData :" + (_signedData == null ? "null" : _signedData));
                KLog.d(TAG, "Signature  :" + (_signature == null ? "null" : _signature));
                receipt = null;
            } catch (Throwable th) {
                KLog.d(TAG, "Unknown error.", th);
            }

            return receipt;
        }

        /*
         * Check Integrity of the Data
         */
        public boolean isValid() {
            // create rejects null arguments, so for a created receipt this reduces to both strings
            // being non-empty.
            if(signedData != null && signature != null) {
                return signedData.length() > 0 && signature.length() > 0;
            }
            return false;
        }

        /**
         * A receipt from create is never blank; only a default-constructed Receipt is.
         */
        public boolean isBlank() {
            return signedData == null && signature == null;
        }
    }

    /**
     * Result of the server confirmation step: response is a code such as 0, -1, -2, -3, -1008,
     * -1009, -1010, -1013 or -1015 that onPostExecute routes, and message carries a balance, an
     * "orderid:" value, a callback URL or an error text.
     */
    public static class PurchaseTaskResult {
        public int response;
        public String message;

        public static PurchaseTaskResult create(int res, String mes) {
            PurchaseTaskResult ret = new PurchaseTaskResult();
            ret.response = res;
            ret.message = mes;
            return ret;
        }
    }

    /**
     * onPurchaseFinished picks the method: the long onSuccess gets a numeric balance, the String
     * one an id cut from an "orderid:" message, onRedirect a callback URL, onAlreadyProcessed
     * codes -2 to -4, and onError -1012 and every unmatched code.
     */
    public interface OnPurchaseComplete {
        void onSuccess(int response, long cash);

        void onSuccess(int response, String balanceOrThirdPartyOrderId);

        void onCancel(int response, String message);

        void onRedirect(int response, String callbackUrlPlainTxt);

        void onAlreadyProcessed(int response, String message);

        void onError(int response, String message);
    }

    private IABV3Helper() {
    }

    private static IABV3Helper mIABV3Helper = null;

    /**
     * Created lazily on the first call, with no locking around the null check; the private
     * constructor leaves every flag false, so billing counts as unsupported until a connection
     * reports otherwise.
     */
    public static IABV3Helper getInstance() {
        if(mIABV3Helper == null) {
            mIABV3Helper = new IABV3Helper();
        }
        return mIABV3Helper;
    }

    /**
     * Callback of the purchase in progress, or of the last caller while idle; onPurchaseFinished
     * clears it after dispatching to it.
     */
    private OnPurchaseComplete mOnPurchaseComplete;

    /**
     * Set from isBillingSupported in onServiceConnected; while false, checkOrphenedReceipt shows
     * the not-available dialog and blocks the purchase.
     */
    private boolean mIsBillingSupported = false;
    /**
     * Busy flag: set just before the buy intent is requested and cleared only when
     * onPurchaseFinished dispatches to the running callback; while set, new purchases get the
     * not-available dialog and the orphan check is skipped.
     */
    private boolean mIsBilling = false;


    /**
     * Receives empty message 11 before a receipt is sent to the server and 12 when the server
     * answers or the request fails.
     */
    private Handler handler;
    /**
     * Starts a purchase, deferring it until the billing service connects if needed.
     */
    public void purchaseItem(final Activity activity, final Handler _handler, final String orderId, final String productId, final OnPurchaseComplete onPurchaseComplete) throws IABV3Exception {
        // Both are stored first because dialogs, package-name lookups and the server step read
        // these fields, including the deferred path run later from onServiceConnected.
        this.activity = activity;
        this.handler = _handler;
        // With no connected service the purchase is parked in listener; onServiceConnected runs it
        // after isBillingSupported has been checked, and an IABV3Exception there goes to
        // onPurchaseFinished instead of to this caller.
        if(mBillingService == null) {
            listener = new IABConnectServiceListener(){
                @Override
                public void notifyPurchase() {
                    try{
                        _purchaseItem(orderId, productId, onPurchaseComplete);
                    }catch (IABV3Exception e){
                        e.printStackTrace();
                        onPurchaseFinished(e.response, e.message);
                    }
                }
            };
        }else {
            _purchaseItem(orderId, productId, onPurchaseComplete);
        }
    }

    private void _purchaseItem(final String orderId, final String productId, final OnPurchaseComplete onPurchaseComplete) throws IABV3Exception {
        // A refused second purchase leaves the running purchase's order to cancel.
        if(!mIsBilling) {
            this.currentOrderId = orderId;
        }
        // An unsupported service makes checkOrphenedReceipt show its dialog and return true, so
        // the dialog branch below is reached only when mIsBilling is already set.
        boolean isCanceled = checkOrphenedReceipt(onPurchaseComplete);
        if(!isCanceled ) {
            if(mIsBilling || !mIsBillingSupported ) {
                showDialogCannotPurchaseItem(onPurchaseComplete);
            } else{
                mOnPurchaseComplete = onPurchaseComplete;
                mIsBilling = true;
                // The payload is the order id unchanged; launchCoinPurchaseFlow later reads it
                // back from the receipt's developerPayload as the order id sent to the server.
                String payload = makeDeveloperPayload(orderId);
                launchIabPurchaseFlow(productId, payload);
            }
        }
    }

    /**
     * Returns true when the caller must not start a new purchase: an unconsumed receipt is being
     * resent, listing purchases failed, or billing is unsupported. Returns false when idle with
     * nothing pending, and always while a purchase is running.
     */
    public boolean checkOrphenedReceipt(final OnPurchaseComplete onPurchaseComplete) {
        // Set here so that a resent orphan receipt or a billing-unsupported dialog reports to this
        // caller's callback. A running purchase keeps its own callback.
        if(!mIsBilling) {
            mOnPurchaseComplete = onPurchaseComplete;
        }
        boolean isCanceled = false;

        if(mIsBillingSupported) {
            if(!mIsBilling) {
                isCanceled = launchConsumeOwnItemFlow();
            }
        } else {
            showDialogCannotPurchaseItem(onPurchaseComplete);
            isCanceled = true;
        }

        return isCanceled;
    }

    /**
     * The error is reported only when the user presses the dialog's button, so the callback fires
     * after dismissal rather than on return; if building or showing the dialog throws, the
     * exception is printed and no result is reported.
     */
    private void showDialogCannotPurchaseItem(final OnPurchaseComplete onPurchaseComplete) {
        try {
            String textOk = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_ok_text");
            String textMessage = KNPlatformResource.getInstance().getString(activity, "k9_iab_not_available");
            CommonDialog dialog = new CommonDialog(activity, textOk, "", textMessage, false) {
                @Override
                public void onFirst(){
                    KLog.w(TAG, "BillingService is not supported in this console.");
                    // Code -1012 reaches this caller's onError through onPurchaseFinished, which
                    // clears the busy flag only when this caller's purchase is the running one.
                    onPurchaseFinished(-1012, null, onPurchaseComplete);
                }
            };
            dialog.show();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if a receipt was found and is being resent, or if listing purchases failed, in
     * which case the failure code goes to the current callback; returns false when nothing is
     * unconsumed.
     */
    private boolean launchConsumeOwnItemFlow() {
        KLog.d(TAG, "launching Consume unconsumed item flow");

        List<Receipt> receipts = null;
        try {
            receipts = getPurchases();
        } catch (IABV3Exception e) {
            KLog.d(TAG, e.message +
                    "\nDesc: " + getResponseDesc(e.response),
                    e
            );
            onPurchaseFinished(e.response, e.message);
            return true;
        }

        boolean isCanceled = false;
        // Only the first receipt is resent per call; the others stay unconsumed and getPurchases
        // lists them again on the next purchase attempt.
        if ((receipts != null) && !receipts.isEmpty()) {
            if (receipts.size() > 1) {
                KLog.w(TAG, "There are more than 1 unconsumed items...Processing the first one.");
            }

            final Receipt receipt = receipts.get(0);
            showResendingConfirmationDialog(receipt);
            isCanceled = true;
        }
        return isCanceled;
    }

    /**
     * Only the first button's handler is overridden, and it resends the receipt; if the dialog
     * cannot be built or shown, the receipt is sent anyway.
     */
    private void showResendingConfirmationDialog(final Receipt receipt) {
        String textOk = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_ok_text");
        String textRetry = KNPlatformResource.getInstance().getString(activity, "k9_common_dialog_retry_text");
        String textMessage = KNPlatformResource.getInstance().getString(activity, "k9_iab_purchase_unfinished");
        try {
            CommonDialog dialog = new CommonDialog(activity, textOk, textRetry, textMessage, false) {
                @Override
                public void onFirst(){
                    launchCoinPurchaseFlow(receipt, false);
                }
            };
            dialog.show();
        }catch(Exception e) {
            e.printStackTrace();
            launchCoinPurchaseFlow(receipt, false);
        }
    }

    /**
     * Collects the unconsumed in-app purchases.
     *
     * @throws IABV3Exception if error occurred to connecting iab service.
     * */
    private List<Receipt> getPurchases() throws IABV3Exception{
        // Pages through the owned items: each call passes the continuation token from the previous
        // page (null for the first), and the loop stops when the returned token is null or empty,
        // so all pages end up in one list.
        String continueToken = null;
        ArrayList<Receipt> unconsumedReceipts = new ArrayList<Receipt>();
        do {
            KLog.d(TAG, "Calling getPurchases with continuation token: " + continueToken);
            Bundle ownedItems;
            try {
                // A RemoteException becomes -1001, a non-zero response code throws with that code,
                // and a bundle missing any of the three list keys throws -1002; each aborts the
                // whole listing and drops receipts gathered from earlier pages.
                ownedItems = mBillingService.getPurchases(
                        3,
                        activity.getPackageName(),
                        "inapp",
                        continueToken
                );
            } catch (RemoteException e) {
                KLog.d(TAG, "Remote error on getPurchases().", e);
                throw new IABV3Exception(
                        -1001,
                        "Remote exception while consuming."
                );
            }

            int response = getResponseCodeFromBundle(ownedItems);
            KLog.d(TAG, "Owned items response: " + String.valueOf(response));

            if (response != 0) {
                KLog.w(TAG, "getPurchases() failed: " + getResponseDesc(response));
                throw new IABV3Exception(response, "getPurchases() failed.");
            }
            // The item list key is checked for presence but not read; products are taken from the
            // parsed purchase data instead.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                    !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                    !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                KLog.d(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");

                throw new IABV3Exception(
                        -1002,
                        "Corrupted response received on getPurchases().");
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            KLog.d(TAG, String.valueOf(ownedSkus.size()));
            // Data and signature lists are read in parallel by index. An entry that fails to parse
            // is left out.
            for (int i = 0; i < ownedSkus.size(); ++i) {
                String signedData = ownedSkus.get(i);
                String signature = signatureList.get(i);
                Receipt receipt = Receipt.create(signedData, signature);
                if (receipt == null) {
                    continue;
                }
                unconsumedReceipts.add(receipt);

                KLog.d(TAG, "Added unconsumed receipt: " + signedData);
            }

            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            KLog.d(TAG, "Continuation token: " + continueToken);
        } while (!TextUtils.isEmpty(continueToken));

        return unconsumedReceipts;
    }

    /**
     * Set by purchaseItem; dialogs, the package name, preferences and the request queue all use
     * it, so it has to be set before checkOrphenedReceipt or handleActivityResult is called
     * directly.
     */
    private Activity activity;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; purchaseItem uses its null
     * state to decide whether to defer.
     */
    private IInAppBillingService mBillingService;
    /**
     * Assigned inside bindBillingService's UI-thread task and cleared by unbindBillingService;
     * binding over a live connection only logs, then replaces it.
     */
    private ServiceConnection mBillingServiceConnection;

    /**
     * The buy intent is requested with API version 3 and type "inapp"; on success the purchase
     * screen is started on the stored activity with REQUEST_CODE, and its outcome comes back
     * through handleActivityResult.
     */
    private void launchIabPurchaseFlow(String productId, String developerPayload) throws IABV3Exception {
        try {
            Bundle buyIntentBundle = mBillingService.getBuyIntent(
                3,
                activity.getPackageName(),
                productId,
                "inapp",
                developerPayload
            );

            KLog.i("IAB3Helper", productId);
            // A bundle with no response code counts as 0 (see getResponseCodeFromBundle), so a
            // missing code goes on to read BUY_INTENT.
            int response = getResponseCodeFromBundle(buyIntentBundle);

            // A non-zero response ends the purchase with that code.
            if (response != 0) {
                KLog.d(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
                onPurchaseFinished(response, "Unable to buy item.");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(
                    pendingIntent.getIntentSender(),
                    REQUEST_CODE,
                    new Intent(),
                    0,
                    0,
                    0
                );
            }
        } catch (IntentSender.SendIntentException e) {
            KLog.d(TAG, "SendIntentException while launching purchase flow", e);
            // A send failure is reported as -1004 and ends the purchase, whereas a RemoteException
            // is thrown as -1001 to whoever started the purchase.
            onPurchaseFinished(-1004, "Send intent failed.");
        } catch (RemoteException e) {
            KLog.d(TAG, "RemoteException while launching purchase flow", e);
            throw new IABV3Exception(
                -1001,
                "Remote exception while starting purchase flow"
            );
        }
    }

    /**
     * Notify purchase process result
     * */
    public void onPurchaseFinished(final int response, final String message) {
        // With no explicit callback the result goes to mOnPurchaseComplete, and if that is set,
        // the running purchase ends after dispatch.
        onPurchaseFinished(response, message, null);
    }

    /**
     * Notify purchase process result
     * */
    private void onPurchaseFinished(final int response, final String message, OnPurchaseComplete _onPurchaseComplete) {
        // An explicit callback wins over the stored one; with both null nothing is dispatched and
        // the busy flag is left as it is.
        OnPurchaseComplete listener = _onPurchaseComplete != null ? _onPurchaseComplete : mOnPurchaseComplete;

        KLog.d(TAG, "onPurchaseFinished: " + response + ", " + message);
        if (listener == null) {
            KLog.w(TAG, "onPurchaseFinished callback listener is null.");
            return;
        }

        // Worked routing: (0, "1500") calls onSuccess(0, 1500L); (-1, "orderid:AB12") calls
        // onSuccess(-1, "AB12"); 1 goes to onCancel, -1015 to onRedirect, -2, -3 and -4 to
        // onAlreadyProcessed, everything else to onError. For 0 and -1 the message has to be
        // "orderid:"-prefixed or a decimal long, since Long.valueOf parses it otherwise.
        switch (response) {
            case 0:
            case -1:
                if(message.startsWith("orderid:")){
                    listener.onSuccess(
                        response,
                        message.substring("orderid:".length())
                    );
                }else {
                    listener.onSuccess(response, Long.valueOf(message));
                }
                break;

            case 1: // canceled
                listener.onCancel(response, message);
                break;
            case -1015:
                listener.onRedirect(response, message);
                break;

            case -1012:
                listener.onError(response, message);
                break;

            case -2: // already processed
            case -3:
            case -4:
                listener.onAlreadyProcessed(response, message);
                break;

            default:
                listener.onError(response, message);
                break;
        }

        // The callback is cleared and the busy flag dropped after each dispatch to the running
        // purchase's callback, so each purchase result is delivered once and a new purchase may
        // start.
        if (listener == mOnPurchaseComplete) {
            mOnPurchaseComplete = null;
            mIsBilling = false;
        }
    }

    /**
     * make developer payload from the orderId
     *
     * @return developerPayload
     * */
    private String makeDeveloperPayload(final String orderId) {
        // Returns the order id itself, so whatever order id the caller passes is what the server
        // receives back from the receipt.
        String payload = orderId;

        return payload;
    }


    /**
     * Moves the binding from the previous activity to the new one; preActivity is only used to
     * unbind when a connection is held, and _activity's UI thread runs the new bind.
     */
    public static void setCurrentActivity(Activity preActivity, Activity _activity) {
        getInstance().reBindBillingService(preActivity, _activity);
    }

    private void reBindBillingService(Context prevContext, Context _context) {
        unbindBillingService(prevContext);
        bindBillingService(_context);
    }

    /**
     * Does nothing when no connection is held; otherwise unbinds through the given context and
     * drops the reference, leaving mBillingService as it is.
     */
    public void unbindBillingService(Context _context) {
        if (mBillingServiceConnection != null) {
            _context.unbindService(mBillingServiceConnection);
            mBillingServiceConnection = null;
        }
    }

    /**
     * The context has to be an Activity, since the bind is posted with runOnUiThread after a cast;
     * the connection field is assigned inside that task, so it stays null until the UI thread runs
     * it.
     */
    public void bindBillingService(final Context _context) {
        KLog.d(TAG, "GoogleInAppBillingV3Controller.bindBillingService()");

        if (mBillingServiceConnection != null) {
            KLog.d(TAG, "Billing serviceConnection instance is still alive!");
        }

        ((Activity)_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBillingServiceConnection = createBillingServiceConnection(_context);
                // The bind intent is pinned to the Play Store package with setPackage, as newer
                // Android releases reject implicit service intents in bindService.
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                _context.bindService(
                    serviceIntent,
                    mBillingServiceConnection,
                    Context.BIND_AUTO_CREATE
                );
            }
        });

    }

    /**
     * Each binding gets a fresh connection capturing its context, whose package name is used for
     * the support check.
     */
    private ServiceConnection createBillingServiceConnection(final Context _context) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                KLog.d(TAG, "Billing service connected.");
                mBillingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = _context.getPackageName();
                try {
                    // Response 0 marks billing supported and any other value unsupported; a
                    // RemoteException leaves the flag at its previous value, and the parked
                    // purchase still runs afterwards.
                    int response = mBillingService.isBillingSupported(3, packageName, "inapp");
                    if (response == 0) {
                        mIsBillingSupported = true;
                        KLog.i(TAG, "Google in-app billing(v3) is supported.");
                    } else {
                        mIsBillingSupported = false;
                        KLog.w(TAG, "Google in-app billing(v3) is not supported in this terminal.");
                    }
                }
                catch (RemoteException e) {
                    KLog.d(TAG, "Cannot start checkBillingSupported.");
                }

                // The deferred purchase runs after the support check so that _purchaseItem sees
                // the fresh flag, and clearing listener afterwards makes a parked purchase run at
                // most once.
                if(listener != null){
                    listener.notifyPurchase();
                    listener = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                KLog.d(TAG, "Billing service disconnected.");
                mBillingService = null;
            }
        };
    }

    /**
     * requestCode is not read and every branch returns true; each path ends in onPurchaseFinished,
     * the server confirmation step, or both.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(data == null)
        {
            KLog.d(TAG, "Null data in IAB activity result.");
            onPurchaseFinished(-1002, "Null data in IAB result");
            return true;
        }
        else
        {
            // A missing response code in the extras counts as 0, so RESULT_OK with no code takes
            // the success branch.
            final int responseCode = getResponseCodeFromIntent(data);
            if ((resultCode == Activity.RESULT_OK) && (responseCode == 0))
            {
                final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // create returns null for missing extras or unparsable JSON; that is reported as
                // -1014, which onPurchaseFinished routes to onError.
                final Receipt receipt = Receipt.create(purchaseData, signature);
                if(receipt == null)
                {
                    KLog.d(TAG, "BUG: either signedData or signature is null.");
                    KLog.d(TAG, "Extras: " + data.getExtras().toString());
                    onPurchaseFinished(
                        -1014,
                        "IAB returned null purchaseData or dataSignature"
                    );
                }
                else
                {
                    KLog.d(TAG, "Successful receiving resultCode from purchase activity.");
                    KLog.d(TAG, "Signed data: " + receipt.signedData);
                    KLog.d(TAG, "Signature: " + receipt.signature);
                    KLog.d(TAG, "Extras: " + data.getExtras());

                    // The receipt goes to the server before it is consumed; it is consumed only
                    // when the server replies with error 0, or with 158 and no callback URL.
                    launchCoinPurchaseFlow(receipt, false);
                }
            }
            else if (resultCode == Activity.RESULT_OK)
            {
                // result code was OK, but in-app billing response was not OK.
                KLog.w(TAG, "Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
                onPurchaseFinished(responseCode, "Problem purchashing item.");
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // purchase was canceled
                KLog.d(TAG, "Purchase canceled - Response: " + getResponseDesc(responseCode));
                // A cancel with response 0 becomes 1 so onPurchaseFinished calls onCancel, e.g.
                // RESULT_CANCELED with code 0 gives onCancel(1, "Purchase canceled."), while a
                // code of 7 stays 7 and lands in onError. The server is then told to cancel
                // currentOrderId.
                onPurchaseFinished(responseCode == 0 ? 1 : responseCode, "Purchase canceled.");
                cancelCoinPurchaseFlow();
            }
            else
            {
                // purchase failed
                KLog.d(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + getResponseDesc(responseCode));
                // Any result code other than OK and CANCELED is reported as -1006, whatever the
                // billing response code was.
                onPurchaseFinished(-1006, "Unknown purchase response.");
            }
        }

        return true;
    }

    /**
     * Order id of the last purchase accepted while idle; it is not cleared when a purchase ends,
     * so a later cancel refers to it.
     */
    private String currentOrderId;
    private void cancelCoinPurchaseFlow() {

        // Sends a cancel-flagged order confirmation with the same device and login fields as
        // launchCoinPurchaseFlow but no receipt parameters; the reply and any error are only
        // logged and nothing reaches a callback.
        if(!TextUtils.isEmpty(currentOrderId)) {
            KLog.d(TAG, "cancel order: " + currentOrderId);
            OrderComfirmRequestModel model = new OrderComfirmRequestModel();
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

            model.setOrderId(currentOrderId);
            model.setCancel(true);

            // Login values fall back to empty strings when absent, so the request is still sent
            // without a logged-in user.
            String uid = PreferenceUtils.loadString(activity, "user_id","");
            String token = PreferenceUtils.loadString(activity, "login_token","");

            model.setUserid(uid);
            model.setToken(token);

            RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
            KLog.d(TAG, model.toUrl());

            Response.ErrorListener _errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            };

            HashMap<String, String> mParams = new HashMap<String, String>();

            MultipartRequest request = new MultipartRequest(model.toUrl(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        KLog.d(TAG, response.toString());

                    }
                },
                    _errorListener,
                    null, mParams
            );
            mQueue.add(request);
        }

    }

    /**
     * Posts the receipt's signed data and signature to the order server, using developerPayload as
     * the order id, then maps the JSON reply to a PurchaseTaskResult for onPostExecute. Every call
     * here passes false for canceled.
     */
    private void launchCoinPurchaseFlow(final Receipt receipt, boolean canceled) {
        KLog.d(TAG, "launching MobaCoin purchase flow: " + receipt.signedData + " : " + receipt.signature);
        OrderComfirmRequestModel model = new OrderComfirmRequestModel();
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

        model.setOrderId(receipt.developerPayload);
        model.setCancel(canceled);

        String uid = PreferenceUtils.loadString(activity, "user_id","");
        String token = PreferenceUtils.loadString(activity, "login_token","");


        model.setUserid(uid);
        model.setToken(token);

        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());

        KLog.d(TAG, model.toUrl());
        // Message 11 is sent before the request is queued, and both the success and the error
        // listener send 12 first, so the handler sees one 12 for each 11.
        handler.sendEmptyMessage(11);
        Response.ErrorListener _errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure becomes -1008, which onPostExecute turns into the
                // network-error dialog with a retry option.
                handler.sendEmptyMessage(12);
                PurchaseTaskResult retval = PurchaseTaskResult.create(
                        -1008,
                        "Network error when sending request"
                );
                onPostExecute(retval, receipt);
                error.printStackTrace();
            }
        };

        HashMap<String, String> mParams = new HashMap<String, String>();
        mParams.put("baseString", receipt.signedData);
        mParams.put("signature", receipt.signature);

        MultipartRequest request = new MultipartRequest(model.toUrl(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handler.sendEmptyMessage(12);
                        KLog.d(TAG, response.toString());
                        PurchaseTaskResult retval;
                        JSONObject obj = response;
                        // A reply without an "error" key ends in -1013; an "error" value that
                        // optInt cannot read becomes 500 and falls to the default case.
                        if(obj.has("error")) {
                            int error = obj.optInt("error", 500);
                            switch(error) {
                                case 0:
                                    KLog.i(TAG, "This purchase data was processed successfully.");
                                    String result;
                                    // The message is the balance as a decimal string when
                                    // "balance" is present, otherwise "orderid:" plus the
                                    // third-party order id; e.g. balance 1500 gives "1500", and
                                    // 3rd_orderid "X9" gives "orderid:X9", which
                                    // onPurchaseFinished cuts back to "X9".
                                    if(obj.has("balance")){
                                        long amount = obj.optLong("balance");
                                        result = String.valueOf(amount);
                                    }else result = "orderid:" + obj.optString("3rd_orderid");

                                    // Payments go to the advertise manager only in production
                                    // server mode. The (int) cast applies to optLong("currency")
                                    // before the multiplication, so a currency value of 12 gives
                                    // 1200 in int arithmetic; regions other than the five listed
                                    // leave the currency code null.
                                    if(KNPlatform.getInstance().getConfiguration().getServerMode()==KNInitConfiguration.KNPlatformServerMode.PRODUCTION){
                                        HashMap<String,Object> map = new HashMap<String,Object>();
                                        map.put("userid", VariableManager.getInstance().getUserId());
                                        map.put("orderid",obj.optString("orderid"));
                                        int cashNum = (int) obj.optLong("currency") * 100;
                                        map.put("amount",cashNum);
                                        String currency=null;

                                        if(KNPlatform.getInstance().getConfiguration().getRegion()==KNInitConfiguration.KNPlatformRegion.US)
                                            currency = "USD";
                                        else if(KNPlatform.getInstance().getConfiguration().getRegion()==KNInitConfiguration.KNPlatformRegion.CN)
                                            currency = "CNY";
                                        else if(KNPlatform.getInstance().getConfiguration().getRegion()==KNInitConfiguration.KNPlatformRegion.TC)
                                            currency = "TWD";
                                        else if(KNPlatform.getInstance().getConfiguration().getRegion()==KNInitConfiguration.KNPlatformRegion.JP)
                                            currency = "JPY";
                                        else if(KNPlatform.getInstance().getConfiguration().getRegion()==KNInitConfiguration.KNPlatformRegion.KR)
                                            currency = "KRW";
                                        map.put("currency", currency);
                                        Kick9AdvertiseManager.getInstance().onPay(map);
                                    }

                                    // The purchase is consumed only after the server confirms it;
                                    // a successful consume gives code -1 and a failed one 0, and
                                    // both reach onSuccess.
                                    if(consumeAndRetry(receipt)) {
                                        retval = PurchaseTaskResult.create(-1, result);
                                    }else {
                                        retval = PurchaseTaskResult.create(0, result);
                                    }
                                    break;
                                // An already-processed order with a callback URL redirects with
                                // -1015; without one the receipt is consumed, giving -3 if that
                                // worked and -2 if not, and both go to onAlreadyProcessed.
                                case 158: // already processed order
                                    KLog.i(TAG, "This purchase data was already processed.");
                                    String url = obj.optString("callback", "");
                                    if(!TextUtils.isEmpty(url)){
                                        //跳到游戏充值界
                                        retval = PurchaseTaskResult.create(-1015, url);

                                    }else if(consumeAndRetry(receipt)) {
                                        retval = PurchaseTaskResult.create(-3, "Complete success(Already processed).");
                                    } else {
                                        retval = PurchaseTaskResult.create(-2, "Success(Already processed).");
                                    }

                                    break;
                                // For 156, 157 and any other code, a non-empty "callback"
                                // redirects with -1015; otherwise the code becomes -1009, -1010 or
                                // -1013, each of which opens the purchase-error dialog. These
                                // paths never consume the receipt, so the next orphan check finds
                                // it again.
                                case 156:
                                    KLog.d(TAG, "This purchase request was failed(" + error + "):" + receipt.signedData);
                                    String purl = obj.optString("callback", "");
                                    if(!TextUtils.isEmpty(purl)){
                                        //跳到游戏充值界
                                        retval = PurchaseTaskResult.create(-1015, purl);

                                    }else {
                                        retval = PurchaseTaskResult.create(
                                                -1009,
                                                "Internal server error"
                                        );
                                    }
                                    break;
                                case 157:
                                    KLog.d(TAG, "This purchase signature was invalid(" + error + "):" + receipt.signedData);
                                    String urls = obj.optString("callback", "");
                                    if(!TextUtils.isEmpty(urls)){
                                        //跳到游戏充值界
                                        retval = PurchaseTaskResult.create(-1015, urls);

                                    }else {
                                        retval = PurchaseTaskResult.create(
                                                -1010,
                                                "Signature error"
                                        );
                                    }
                                    break;
                                default:
                                    String uri = obj.optString("callback", "");
                                    if(!TextUtils.isEmpty(uri)){
                                        //跳到游戏充值界
                                        retval = PurchaseTaskResult.create(-1015, uri);

                                    }else{
                                        KLog.d(TAG, "Unknown purchase api response(" + error + "):" + obj.toString());
                                        retval = PurchaseTaskResult.create(
                                                -1013,
                                                "Bad Response"
                                        );
                                    }
                                    break;
                            }
                            onPostExecute(retval, receipt);
                        } else {
                            retval = PurchaseTaskResult.create(
                                    -1013,
                                    "Bad Response"
                            );
                            onPostExecute(retval, receipt);
                        }

                    }
                },
                _errorListener,
                null, mParams
        );
        mQueue.add(request);
    }

    /**
     * Only the three server-error codes and the network code open a retry dialog; every other
     * result, including success, redirect and already-processed, goes straight to
     * onPurchaseFinished, which ends the running purchase.
     */
    protected void onPostExecute(final PurchaseTaskResult result, final Receipt receipt) {
        switch(result.response) {
            case -1013:
            case -1010:
            case -1009:
                onPurchaseError(result, receipt);
                break;
            case -1008:
                onNetworkError(result, receipt);
                break;
            default:
                onPurchaseFinished(result.response, result.message);
                break;

        }

    }

    /**
     * OK reports the stored result and ends the purchase, while Retry resends the same receipt and
     * leaves the busy flag set. If the dialog cannot be shown, the exception is only printed and
     * no result is reported.
     */
    private void onPurchaseError(final PurchaseTaskResult result, final Receipt receipt) {
        String textOk = KNPlatformResource.getInstance().getString(activity,"k9_common_dialog_ok_text");
        String textRetry = KNPlatformResource.getInstance().getString(activity,"k9_common_dialog_retry_text");
        String textMessage = KNPlatformResource.getInstance().getString(activity, "k9_iab_purchase_error");
        try {
            CommonDialog dialog = new CommonDialog(
                activity,
                textOk,
                textRetry,
                textMessage,
                true
            ) {
                @Override
                public void onFirst() {
                    onPurchaseFinished(result.response, result.message);
                }

                @Override
                public void onSecond() {
                    KLog.d(TAG, "re-launching coin purchase flow.");
                    launchCoinPurchaseFlow(receipt, false);
                }
            };
            dialog.show();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two-button pattern as onPurchaseError with the network-error text: OK delivers -1008 to
     * onError, and Retry resends the receipt.
     */
    private void onNetworkError(final PurchaseTaskResult result, final Receipt receipt) {

        String textOk = KNPlatformResource.getInstance().getString(activity,"k9_common_dialog_ok_text");
        String textRetry = KNPlatformResource.getInstance().getString(activity,"k9_common_dialog_retry_text");
        String textMessage = KNPlatformResource.getInstance().getString(activity, "k9_iab_network_error");
        try {
            CommonDialog dialog = new CommonDialog(
                activity,
                textOk,
                textRetry,
                textMessage,
                true
            ) {
                @Override
                public void onFirst() {
                    onPurchaseFinished(result.response, result.message);
                }

                @Override
                public void onSecond() {
                    KLog.d(TAG, "re-launching coin purchase flow.");
                    launchCoinPurchaseFlow(receipt, false);
                }
            };
            dialog.show();
        }catch(Exception e) {
            e.printStackTrace();
        }

    }
    // Consume item with block
    private boolean consumeAndRetry(Receipt receipt) {
        // The loop runs a single time, so a failed consume is logged and false is returned without
        // a second attempt.
        final int CONSUMING_CHANCE_NUM = 1;
        boolean isSuccess = false;

        for(int i = 0; i < CONSUMING_CHANCE_NUM; ++i) {
            try {
                consume(receipt);
                isSuccess = true;
                break;
            } catch (IABV3Exception e) {
                KLog.d(TAG, String.valueOf(i) + ": " + e.message, e);
            }
        }

        return isSuccess;
    }

    /**
     * Consumes by purchase token; a non-zero reply throws with that code and a RemoteException
     * throws -1001, and consumeAndRetry catches both.
     */
    private void consume(Receipt receipt) throws IABV3Exception {
        String consumingProduct = receipt.productId + "(" + receipt.purchaseToken + ")";
        try {
            KLog.d(TAG, "Consuming " + consumingProduct);
            final int response = mBillingService.consumePurchase(3, activity.getPackageName(), receipt.purchaseToken);
            if (response == 0) {
                KLog.d(TAG, "Successfully consumed " + consumingProduct);
            } else {
                KLog.d(TAG, "Error consuming " + consumingProduct + ". " + getResponseDesc(response));
                throw new IABV3Exception(response, "Error consuming " + consumingProduct);
            }
        } catch (final RemoteException e) {
            KLog.d(TAG, "Remote error on consuming " + consumingProduct, e);
            throw new IABV3Exception(
                -1001,
                "Remote exception while consuming."
            );
        }
    }

    /**
     * A missing code counts as 0, an Integer is used as is and a Long is narrowed by cast; any
     * other type throws a RuntimeException that no method in this class catches.
     */
    int getResponseCodeFromBundle(Bundle bundle) {
        final Object responseCode = bundle.get("RESPONSE_CODE");
        if (responseCode == null) {
            KLog.d(TAG, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        }
        else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        }
        else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        }
        else {
            KLog.d(TAG, "Unexpected type for bundle response code.");
            KLog.d(TAG, responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * Same rules as getResponseCodeFromBundle, read from the intent's extras; an intent without
     * extras also counts as 0.
     */
    private int getResponseCodeFromIntent(Intent intent)
    {
        final Object responseCode = intent.getExtras() != null ? intent.getExtras().get("RESPONSE_CODE") : null;
        if (responseCode == null)
        {
            KLog.d(TAG, "Intent with no response code, assuming OK (known issue)");
            return 0;
        }
        else if (responseCode instanceof Integer)
        {
            return ((Integer) responseCode).intValue();
        }
        else if (responseCode instanceof Long)
        {
            return (int) ((Long) responseCode).longValue();
        }
        else
        {
            KLog.d(TAG, "Unexpected type for intent response code.");
            KLog.d(TAG, responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * For a code of -1000 or below the index is -1000 - code, e.g. -1004 gives index 4,
     * "-1004:Send intent failed", while -1012 gives index 12, past the 11 entries, so
     * "-1012:Unknown IAB Helper Error". Other negative codes and codes above 8 give
     * "<code>:Unknown".
     */
    public static String getResponseDesc(int code) {
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
            "3:Billing Unavailable/4:Item unavailable/" +
            "5:Developer Error/6:Error/7:Item Already Owned/" +
            "8:Item not owned").split("/");
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
            "-1002:Bad response received/" +
            "-1003:Purchase signature verification failed/" +
            "-1004:Send intent failed/" +
            "-1005:User cancelled/" +
            "-1006:Unknown purchase response/" +
            "-1007:Missing token/" +
            "-1008:Unknown error/" +
            "-1009:Subscriptions not available/" +
            "-1010:Invalid consumption attempt").split("/");

        String s;
        if (code <= -1000) {
            int index = -1000 - code;
            if (index >= 0 && index < iabhelper_msgs.length)
                s = iabhelper_msgs[index];
            else
                s = String.valueOf(code) + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iab_msgs.length)
            s = String.valueOf(code) + ":Unknown";
        else
            s = iab_msgs[code];
        return s;
    }

    /**
     * Single-method callback used to run a parked purchase once the billing service connects.
     */
    private interface IABConnectServiceListener {
        void notifyPurchase();
    }
}

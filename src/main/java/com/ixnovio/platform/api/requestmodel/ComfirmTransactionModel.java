/*
 * Builds the URL of the confirm call. toUrl appends toPath, which first stores the signature
 * through calcSig, then adds pack() and the uid, session id and transaction id. The signature
 * covers the device ids, the app id and key, the hashed method name and the nonce. It does not
 * cover the three ids.
 */
package com.ixnovio.platform.api.requestmodel;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Second step of a purchase with platform coins: confirms the transaction id that the apply step
 * returned, once the user accepted the price.
 */
public class ComfirmTransactionModel extends BaseRequestModel {

	/**
	 * These three values go into the path unencoded, so a slash in any of them would add a path
	 * segment.
	 */
	private String uid;
	private String sessionId;
	private String transactionId;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(comfirm_transaction)}{nonce}")
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" +
						getImei() + "}" + "{" +
						getMac()  + "}" + "{" +
						getAppid()  + "}"  + "{" +
						VariableManager.getInstance().getAppKey()  + "}" + "{" +
						SigHelper.MD5(Constants.COMFIRM_TRANSACTION_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		// The signature is recomputed on every call, so each URL uses the current nonce.
		calcSig();

		return pack() +
				"/uid/" + uid +
				"/sessionid/" + sessionId +
				"/transactionid/" + transactionId;
	}

	/**
	 * OPEN_PF_DOMAIN + "/billing/comfirm_transaction" + pack() +
	 * "/uid/{uid}/sessionid/{sid}/transactionid/{id}".
	 */
	public String toUrl() {
		// A field that was never set appears in the URL as the text "null".
		return Constants.OPEN_PF_DOMAIN + Constants.TRANSACTION_PATH + Constants.COMFIRM_TRANSACTION_METHOD + toPath();
	}
}

package com.ixnovio.platform.api.requestmodel;

import android.net.Uri;

import com.ixnovio.platform.api.transaction.BillingItem;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

import java.math.BigDecimal;

/**
 * First step of a purchase with platform coins: asks the server for a transaction id for the
 * item. The user's session is identified by uid and session id.
 */
public class ApplyTransactionModel extends BaseRequestModel {

	private BillingItem item;
	private String uid;
	private String sessionId;

	public void setItem(BillingItem item) {
		this.item = item;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(apply_transaction)}{nonce}")
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" +
						getImei() + "}" + "{" +
						getMac()  + "}" + "{" +
						getAppid()  + "}"  + "{" +
						VariableManager.getInstance().getAppKey()  + "}" + "{" +
						SigHelper.MD5(Constants.APPLY_TRANSACTION_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		// The item's texts come from the game, so they are encoded. The unit price is written
		// without a trailing ".0", e.g. 2.0 as "2" and 1.5 as "1.5".
		return pack() +
				"/uid/" + uid +
				"/sessionid/" + sessionId +
				"/productid/" + Uri.encode(item.getProductId()) +
				"/productname/" + Uri.encode(item.getProductName()) +
				"/description/" + Uri.encode(item.getDescription()) +
				"/quantity/" + item.getQuantity() +
				"/unitprice/" + BigDecimal.valueOf(item.getUnitPrice()).stripTrailingZeros().toPlainString() +
				"/thirdbillingid/" + Uri.encode(item.getThirdBillingId());
	}

	/**
	 * OPEN_PF_DOMAIN + "/billing/apply_transaction" + pack() + "/uid/{uid}/sessionid/{sid}" +
	 * "/productid/../productname/../description/../quantity/../unitprice/../thirdbillingid/..".
	 */
	public String toUrl() {
		return Constants.OPEN_PF_DOMAIN + Constants.TRANSACTION_PATH + Constants.APPLY_TRANSACTION_METHOD + toPath();
	}
}

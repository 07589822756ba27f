/*
 * Builds the URL that removes one order from the recharge history. toUrl calls toPath, which runs
 * calcSig before pack() so the signature is set first, then appends the order id, uid and token as
 * URI-encoded path segments.
 */
package com.ixnovio.platform.dashboard.recharge.secondary;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Request that removes one order from the user's recharge history.
 */
public class RechargeHistoryDeleteRequestModel extends BaseRequestModel {

	private String orderId;
	private String uid;
	private String token;

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(del_history_item)}{nonce}")
	 */
	private void calcSig() {
		// Each value is wrapped in braces, and the method name is hashed on its own before the
		// whole string is hashed.
		String plain = "{" + getImsi() + "}" + "{" +
						getImei() + "}" + "{" +
						getMac()  + "}" + "{" +
						getAppid()  + "}"  + "{" +
						VariableManager.getInstance().getAppKey()  + "}" + "{" +
						SigHelper.MD5(Constants.DELETE_CHARGE_HISTORY_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		// Must run before pack() so the new signature is in place when the path is packed.
		calcSig();

		// Uri.encode escapes reserved characters such as "/" so that a value cannot split into
		// extra path segments.
		return pack() +
				"/orderid/" + Uri.encode(orderId) +
				"/uid/" + Uri.encode(uid) +
				"/token/" + Uri.encode(token);
	}

	/**
	 * CHARGE_DOMAIN + "/charge/order/del_history_item" + pack() +
	 * "/orderid/{id}/uid/{uid}/token/{token}".
	 */
	public String toUrl() {
		return Constants.CHARGE_DOMAIN + Constants.CHARGE_HISTORY_PATH + Constants.DELETE_CHARGE_HISTORY_METHOD + toPath();
	}
}

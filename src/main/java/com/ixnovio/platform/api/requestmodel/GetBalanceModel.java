/*
 * Builds the URL of a signed request for the user's balance. toUrl joins the charge domain, path
 * and method with toPath. toPath first recomputes the signature from the device values, app id,
 * app key, the hashed method name and the nonce, then appends pack() and the uid and token.
 */
package com.ixnovio.platform.api.requestmodel;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Request for the logged-in user's coin balance.
 */
public class GetBalanceModel extends BaseRequestModel {

	private String uid;
	private String token;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(get_balance)}{nonce}")
	 */
	private void calcSig() {
		// The method name is hashed on its own, and that hash sits inside the string that is
		// hashed again, so the signature differs per method.
		String plain = "{" + getImsi() + "}" + "{" +
						getImei() + "}" + "{" +
						getMac()  + "}" + "{" +
						getAppid()  + "}"  + "{" +
						VariableManager.getInstance().getAppKey()  + "}" + "{" +
						SigHelper.MD5(Constants.CHARGE_BALANCE_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		// uid and token are appended as set, with no URL encoding; an unset one appears as the
		// text "null".
		return pack() +
				"/uid/" + uid +
				"/token/" + token;
	}

	/**
	 * CHARGE_DOMAIN + "/charge/balance/get_balance" + pack() + "/uid/{uid}/token/{token}".
	 */
	public String toUrl() {
		return Constants.CHARGE_DOMAIN + Constants.CHARGE_BALANCE_PATH + Constants.CHARGE_BALANCE_METHOD + toPath();
	}
}

package com.ixnovio.platform.dashboard.profile.secondary;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Signed address of the customer-service FAQ page, which the FAQ tab loads in a WebView.
 */
public class CustomServiceModel extends BaseRequestModel {

	private String uid;
	private String token;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(method)}{nonce}{token}"), the scheme of the
	 * other signed models with this request's method name.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}"
				+ "{" + getImei() + "}"
				+ "{" + getMac() + "}"
				+ "{" + getAppid() + "}"
				+ "{" + VariableManager.getInstance().getAppKey() + "}"
				+ "{" + SigHelper.MD5(Constants.FAQ_PAGE_METHOD.getBytes()) + "}"
				+ "{" + getNounce() + "}"
				+ "{" + token + "}";
		setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();
		return pack()
				+ "/uid/" + Uri.encode(uid)
				+ "/token/" + Uri.encode(token);
	}

	/**
	 * PF_LOGIN_DOMAIN + "/api/faq/getall" + pack() + "/uid/{uid}/token/{token}".
	 */
	public String toUrl() {
		return Constants.PF_LOGIN_DOMAIN + Constants.FAQ_PAGE_PATH + Constants.FAQ_PAGE_METHOD + toPath();
	}
}

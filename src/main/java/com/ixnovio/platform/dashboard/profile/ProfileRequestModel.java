package com.ixnovio.platform.dashboard.profile;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Signed request for the dashboard profile of the logged-in user.
 */
public class ProfileRequestModel extends BaseRequestModel {

	private String userid;
	private String token;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * The path without parameters. ProfileView also uses it as the key of the cached reply.
	 */
	public String getPath() {
		return Constants.USER_PROFILE_PATH + Constants.USER_PROFILE_METHOD;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(get)}{nonce}{token}")
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}"
				+ "{" + getImei() + "}"
				+ "{" + getMac() + "}"
				+ "{" + getAppid() + "}"
				+ "{" + VariableManager.getInstance().getAppKey() + "}"
				+ "{" + SigHelper.MD5(Constants.USER_PROFILE_METHOD.getBytes()) + "}"
				+ "{" + getNounce() + "}"
				+ "{" + token + "}";
		setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();
		return pack()
				+ "/uid/" + Uri.encode(userid)
				+ "/token/" + Uri.encode(token);
	}

	/**
	 * PF_DOMAIN + "/user/profile/get" + pack() + "/uid/{uid}/token/{token}".
	 */
	public String toUrl() {
		return Constants.PF_DOMAIN + getPath() + toPath();
	}
}

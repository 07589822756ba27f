package com.ixnovio.platform.dashboard.profile.secondary;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Signed request that changes the user's gender.
 */
public class GenderEditModel extends BaseRequestModel {

	// 0 other, 1 male, 2 female: the index of the gender radio group
	private int sex;
	private String uid;
	private String token;

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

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
				+ "{" + SigHelper.MD5(Constants.RESET_GENDER_METHOD.getBytes()) + "}"
				+ "{" + getNounce() + "}"
				+ "{" + token + "}";
		setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();
		return pack()
				+ "/uid/" + Uri.encode(uid)
				+ "/token/" + Uri.encode(token)
				+ "/sex/" + sex;
	}

	/**
	 * PF_DOMAIN + "/user/conf/reset_sex" + pack() + "/uid/{uid}/token/{token}/sex/{sex}".
	 */
	public String toUrl() {
		return Constants.PF_DOMAIN + Constants.RESET_PROFILE_PATH + Constants.RESET_GENDER_METHOD + toPath();
	}
}

package com.ixnovio.platform.dashboard.profile.secondary;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Signed request that changes the user's birthday.
 */
public class BirthdayEditModel extends BaseRequestModel {

	private Date birthday;
	private String uid;
	private String token;

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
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
				+ "{" + SigHelper.MD5(Constants.RESET_BIRTH_METHOD.getBytes()) + "}"
				+ "{" + getNounce() + "}"
				+ "{" + token + "}";
		setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();
		return pack()
				+ "/uid/" + Uri.encode(uid)
				+ "/token/" + Uri.encode(token)
				+ "/birthday/" + (birthday == null ? "null" : new SimpleDateFormat("yyyy-MM-dd").format(birthday));
	}

	/**
	 * PF_DOMAIN + "/user/conf/reset_birth" + pack() + "/uid/{uid}/token/{token}/birthday/{yyyy-MM-dd}",
	 * the date form the profile reply uses. An unset date is sent as "null".
	 */
	public String toUrl() {
		return Constants.PF_DOMAIN + Constants.RESET_PROFILE_PATH + Constants.RESET_BIRTH_METHOD + toPath();
	}
}

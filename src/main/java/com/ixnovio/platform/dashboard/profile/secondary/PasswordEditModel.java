/*
 * Holds the fields of a password change and turns them into a signed GET address. The caller sets
 * the base parameters and the four fields, then calls toUrl; toUrl calls toPath, which signs the
 * model and appends the values in a fixed order.
 */
package com.ixnovio.platform.dashboard.profile.secondary;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Signed request that changes the user's password.
 */
public class PasswordEditModel extends BaseRequestModel {

	/**
	 * The current password, sent as "old_pwd"; it is not part of the signature.
	 */
	private String oldPassword;
	// the new password
	private String password;
	private String uid;
	private String token;

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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
				+ "{" + SigHelper.MD5(Constants.RESET_PWD_METHOD.getBytes()) + "}"
				+ "{" + getNounce() + "}"
				+ "{" + token + "}";
		setSig(SigHelper.MD5(plain.getBytes()));
	}

	/**
	 * calcSig runs first, each time the path is built, so the signature set on the model matches
	 * the current token before pack() is read.
	 */
	private String toPath() {
		calcSig();
		return pack()
				+ "/uid/" + Uri.encode(uid)
				+ "/token/" + Uri.encode(token)
				+ "/old_pwd/" + Uri.encode(oldPassword)
				+ "/new_pwd/" + Uri.encode(password);
	}

	/**
	 * PF_DOMAIN + "/user/conf/reset_pwd" + pack()
	 * + "/uid/{uid}/token/{token}/old_pwd/{old}/new_pwd/{new}", values URL-encoded.
	 */
	public String toUrl() {
		// Only the token among this model's own fields enters the signature; uid and both
		// passwords travel in the path alone.
		return Constants.PF_DOMAIN + Constants.RESET_PROFILE_PATH + Constants.RESET_PWD_METHOD + toPath();
	}
}

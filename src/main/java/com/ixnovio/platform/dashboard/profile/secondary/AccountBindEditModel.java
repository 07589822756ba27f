/*
 * Builds the signed URL that binds an e-mail address and password to the current user. The caller
 * fills uid, token, email and password through the setters before toUrl. toUrl signs the request,
 * then appends the four values as path segments after pack().
 */
package com.ixnovio.platform.dashboard.profile.secondary;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Signed request that binds an e-mail address and a password to a weak (guest) account.
 */
public class AccountBindEditModel extends BaseRequestModel {

	private String email;
	private String password;
	private String uid;
	private String token;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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
		// The braces and the field order are part of the scheme, and the token comes last. A null
		// field is concatenated as the text "null", so an unset token is signed as that text.
		String plain = "{" + getImsi() + "}"
				+ "{" + getImei() + "}"
				+ "{" + getMac() + "}"
				+ "{" + getAppid() + "}"
				+ "{" + VariableManager.getInstance().getAppKey() + "}"
				+ "{" + SigHelper.MD5(Constants.EASY_BIND_USER_METHOD.getBytes()) + "}"
				+ "{" + getNounce() + "}"
				+ "{" + token + "}";
		setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		// Signing here rather than in a setter means each toUrl call signs the values current at
		// that moment, including the nonce the base class supplies.
		calcSig();
		// Uri.encode escapes characters such as "@" and "/", so an address or password cannot
		// split into extra path segments.
		return pack()
				+ "/uid/" + Uri.encode(uid)
				+ "/token/" + Uri.encode(token)
				+ "/email/" + Uri.encode(email)
				+ "/password/" + Uri.encode(password);
	}

	/**
	 * PF_LOGIN_DOMAIN + "/api/bind/bind_user" + pack()
	 * + "/uid/{uid}/token/{token}/email/{email}/password/{password}", values URL-encoded.
	 */
	public String toUrl() {
		return Constants.PF_LOGIN_DOMAIN + Constants.EASY_BIND_PATH + Constants.EASY_BIND_USER_METHOD + toPath();
	}
}

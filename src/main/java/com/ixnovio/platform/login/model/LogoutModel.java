/*
 * Builds the signed URL that ends a user's login token. toUrl puts the login domain, login path
 * and logout method before toPath, which first computes the sig with calcSig, then appends pack()
 * and the encoded uid and token.
 */
package com.ixnovio.platform.login.model;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;

/**
 * Ends the login token of a user.
 */
public class LogoutModel extends BaseRequestModel {

	private String uid;
	private String loginToken;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public void setLoginToken(String loginToken) {
		this.loginToken = loginToken;
	}

	/**
	 * The sig uses the token and the path uses both the uid and the token, so both must be set
	 * before toUrl.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5(Constants.LOGOUT_METHOD.getBytes()) + "}" + "{" + 
						getNounce() + "}" + "{" + 
						this.loginToken + "}";
		// sig: {imsi}{imei}{mac}{appid}{appkey}{MD5(logout)}{nonce}{loginToken}, then MD5 again
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		StringBuilder sb = new StringBuilder(this.pack());
		// A null uid or token is appended as the text null, since Uri.encode gives null back for
		// null and StringBuilder writes it as null.
		sb.append("/uid/").append(Uri.encode(this.getUid()))
		  .append("/login_token/").append(Uri.encode(this.getLoginToken()))
		  ;

		return sb.toString();
	}

	/**
	 * PF_LOGIN_DOMAIN + "/api/lg/logout" + pack() + "/uid/{uid}/login_token/{login_token}".
	 */
	public String toUrl() {
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.PF_LOGIN_DOMAIN)
		  .append(Constants.LOGIN_PATH).append(Constants.LOGOUT_METHOD)
		  .append(toPath())
		  ;

		return sb.toString();
	}
}

/*
 * Builds the signed GET URL that logs in with an account another game handed over. The caller sets
 * appid1, uid and loginToken, then calls toUrl. toUrl adds the domain, path and method, then calls
 * toPath. toPath signs first and then appends the three values as path segments. Nothing is
 * cached, so each toUrl call signs the values held at that moment.
 */
package com.ixnovio.platform.login.sso;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Logs in with the account another installed game hands over through ISso: that game's app id (appid1), user id and login token.
 */
public class SsoRequestModel extends BaseRequestModel {

	private String appid1;
	private String uid;
	private String loginToken;

	public String getAppid1() {
		return appid1;
	}

	public void setAppid1(String appid1) {
		this.appid1 = appid1;
	}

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
	 * Of the three handed-over values only loginToken is signed, and it goes in unencoded. The
	 * appid here is the base model's getAppid(), not appid1.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5(Constants.LOGIN_BY_SSO_METHOD.getBytes()) + "}" + "{" + 
						getNounce() + "}" + "{" + 
						this.loginToken + "}";
		// sig: {imsi}{imei}{mac}{appid}{appkey}{MD5(sso_lg)}{nonce}{loginToken}, then MD5 again
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		StringBuilder sb = new StringBuilder(this.pack());
		// Uri.encode stops a '/' or other reserved character in a value from splitting the path.
		// For example, a token "a/b" becomes "a%2Fb".
		sb.append("/appid1/").append(Uri.encode(this.getAppid1()))
		  .append("/uid/").append(Uri.encode(this.getUid()))
		  .append("/login_token/").append(Uri.encode(this.getLoginToken()))
		  ;

		return sb.toString();
	}

	/**
	 * PF_LOGIN_DOMAIN + "/api/lg/sso_lg" + pack() + "/appid1/{appid1}/uid/{uid}/login_token/{login_token}".
	 */
	public String toUrl() {
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.PF_LOGIN_DOMAIN)
		  .append(Constants.SSO_LOGIN_PATH).append(Constants.LOGIN_BY_SSO_METHOD)
		  .append(toPath())
		  ;

		return sb.toString();
	}
}

/*
 * Builds the signed URL for logging in with an account name and password. toUrl joins the login
 * domain, login path and method to toPath. toPath first signs the request with calcSig, then
 * appends the base model's pack() segment and the two encoded fields, so both fields must be set
 * before toUrl is called.
 */
package com.ixnovio.platform.login.model;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;

/**
 * Login with an account name (8-character guest account or e-mail) and its password.
 */
public class AccountLoginModel extends BaseRequestModel {

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Each value sits in its own braces, so a null field reads as {null}; the password is not in
	 * the signed text, only the username.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5(Constants.LOGIN_BY_ACCOUNT_METHOD.getBytes()) + "}" + "{" + 
						getNounce() + "}" + "{" + 
						this.username + "}";
		// sig: {imsi}{imei}{mac}{appid}{appkey}{MD5(lg_np)}{nonce}{username}, then MD5 again
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		StringBuilder sb = new StringBuilder(this.pack());
		// Uri.encode keeps a slash or space in the password from splitting the path; for example
		// a/b goes out as a%2Fb.
		sb.append("/username/").append(Uri.encode(this.getUsername()))
		  .append("/password/").append(Uri.encode(this.getPassword()))
		  ;

		return sb.toString();
	}

	/**
	 * PF_LOGIN_DOMAIN + "/api/lg/lg_np" + pack() + "/username/{username}/password/{password}".
	 */
	public String toUrl() {
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.PF_LOGIN_DOMAIN)
		  .append(Constants.LOGIN_PATH).append(Constants.LOGIN_BY_ACCOUNT_METHOD)
		  .append(toPath())
		  ;

		return sb.toString();
	}
}

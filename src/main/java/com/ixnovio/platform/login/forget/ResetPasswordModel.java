/*
 * Builds the URL that sets a new password using a verify code sent to the account. toUrl joins the
 * login domain, the reset path and toPath, which signs the request, packs the inherited fields and
 * appends the username, code and password as path segments.
 */
package com.ixnovio.platform.login.forget;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Sets a new password for an account with the verify code the server sent.
 */
public class ResetPasswordModel extends BaseRequestModel {

	private String username;
	private String vcode;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getVcode() {
		return vcode;
	}

	public void setVcode(String vcode) {
		this.vcode = vcode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Of this class's three fields, only the username goes into the signed string; vcode and
	 * password do not change sig.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5(Constants.FORGET_PWD_RESET_PWD.getBytes()) + "}" + "{" + 
						getNounce() + "}" + "{" + 
						this.username + "}";
		// sig: {imsi}{imei}{mac}{appid}{appkey}{MD5(reset_pwd)}{nonce}{username}, then MD5 again
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		// The signature must be set before pack() is called.
		calcSig();

		StringBuilder sb = new StringBuilder(this.pack());
		// Each value is Uri.encode'd, so a password containing "/" or spaces stays inside its own
		// path segment.
		sb.append("/username/").append(Uri.encode(this.getUsername()))
		  .append("/vcode/").append(Uri.encode(this.getVcode()))
		  .append("/password/").append(Uri.encode(this.getPassword()))
		  ;

		return sb.toString();
	}

	/**
	 * PF_LOGIN_DOMAIN + "/api/pwd/reset_pwd" + pack() + "/username/{username}/vcode/{vcode}/password/{password}".
	 */
	public String toUrl() {
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.PF_LOGIN_DOMAIN)
		  .append(Constants.FORGET_PWD_PATH).append(Constants.FORGET_PWD_RESET_PWD)
		  .append(toPath())
		  ;

		return sb.toString();
	}
}

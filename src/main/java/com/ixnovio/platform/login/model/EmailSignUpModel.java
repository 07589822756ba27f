/*
 * Builds the signed URL that registers an account by e-mail and password. toUrl puts the login
 * domain and sign-up method before toPath, which signs with calcSig before taking pack() and
 * appending the encoded e-mail and password.
 */
package com.ixnovio.platform.login.model;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;

/**
 * Registers an account by e-mail and password; the reply logs it in.
 */
public class EmailSignUpModel extends BaseRequestModel {

	private String email;
	private String password;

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

	/**
	 * The last braced value ties the sig to the e-mail address, not to the password.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5(Constants.EMAIL_SIGN_UP_METHOD.getBytes()) + "}" + "{" + 
						getNounce() + "}" + "{" + 
						this.email + "}";
		// sig: {imsi}{imei}{mac}{appid}{appkey}{MD5(email_reg)}{nonce}{email}, then MD5 again
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		StringBuilder sb = new StringBuilder(this.pack());
		sb.append("/email/").append(Uri.encode(this.getEmail()))
		  .append("/password/").append(Uri.encode(this.getPassword()))
		  ;

		return sb.toString();
	}

	/**
	 * PF_LOGIN_DOMAIN + "/api/reg/email_reg" + pack() + "/email/{email}/password/{password}".
	 */
	public String toUrl() {
		// Each call signs again, so an e-mail changed after one toUrl needs another call to be
		// signed.
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.PF_LOGIN_DOMAIN)
		  .append(Constants.SIGN_UP_PATH).append(Constants.EMAIL_SIGN_UP_METHOD)
		  .append(toPath())
		  ;

		return sb.toString();
	}
}

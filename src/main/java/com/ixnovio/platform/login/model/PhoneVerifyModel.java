/*
 * Builds the signed URL that registers a phone account with the code it received and a password.
 * toUrl puts the login domain and verify method before toPath, which signs with calcSig before
 * taking pack() and appending the encoded phone, code and password, in that order.
 */
package com.ixnovio.platform.login.model;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;

/**
 * Registers a phone account with its verify code and password; the reply logs it in.
 */
public class PhoneVerifyModel extends BaseRequestModel {

	private String phone;
	private String verifyCode;
	private String password;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Only the phone is signed; the code and the password go in the path without entering the sig.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5(Constants.PHONE_VERIFY_METHOD.getBytes()) + "}" + "{" + 
						getNounce() + "}" + "{" + 
						this.phone + "}";
		// sig: {imsi}{imei}{mac}{appid}{appkey}{MD5(phone_verify)}{nonce}{phone}, then MD5 again
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		StringBuilder sb = new StringBuilder(this.pack());
		// The segments go phone, vcode, password; Uri.encode keeps a slash in the password from
		// adding a segment.
		sb.append("/phone/").append(Uri.encode(this.getPhone()))
		  .append("/vcode/").append(Uri.encode(this.getVerifyCode()))
		  .append("/password/").append(Uri.encode(this.getPassword()))
		  ;

		return sb.toString();
	}

	/**
	 * PF_LOGIN_DOMAIN + "/api/reg/phone_verify" + pack() + "/phone/{phone}/vcode/{vcode}/password/{password}".
	 */
	public String toUrl() {
		// Each call signs again from the current fields, so all three must be set first.
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.PF_LOGIN_DOMAIN)
		  .append(Constants.SIGN_UP_PATH).append(Constants.PHONE_VERIFY_METHOD)
		  .append(toPath())
		  ;

		return sb.toString();
	}
}

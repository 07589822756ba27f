/*
 * Builds the signed URL that asks the server to send a verify code to a phone number. toUrl puts
 * the login domain and sign-up method before toPath, which signs with calcSig, then appends pack()
 * and the encoded phone.
 */
package com.ixnovio.platform.login.model;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;

/**
 * Asks the server to send a verify code to a phone number.
 */
public class PhoneSignUpModel extends BaseRequestModel {

	private String phone;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * One field feeds both the sig and the path: 13800000000 gives {13800000000} in the signed
	 * text and /phone/13800000000 in the path.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5(Constants.PHONE_SIGN_UP_METHOD.getBytes()) + "}" + "{" + 
						getNounce() + "}" + "{" + 
						this.phone + "}";
		// sig: {imsi}{imei}{mac}{appid}{appkey}{MD5(phone_reg)}{nonce}{phone}, then MD5 again
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		StringBuilder sb = new StringBuilder(this.pack());
		sb.append("/phone/").append(Uri.encode(this.getPhone()))
		  ;

		return sb.toString();
	}

	/**
	 * PF_LOGIN_DOMAIN + "/api/reg/phone_reg" + pack() + "/phone/{phone}".
	 */
	public String toUrl() {
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.PF_LOGIN_DOMAIN)
		  .append(Constants.SIGN_UP_PATH).append(Constants.PHONE_SIGN_UP_METHOD)
		  .append(toPath())
		  ;

		return sb.toString();
	}
}

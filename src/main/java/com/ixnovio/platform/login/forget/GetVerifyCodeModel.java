/*
 * Builds the URL that asks the server to send a password-reset verify code to an account. toUrl
 * appends the reset path to the login domain, and toPath signs the request before packing the
 * inherited fields and adding the username.
 */
package com.ixnovio.platform.login.forget;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Asks the server to send a password-reset verify code for an account.
 */
public class GetVerifyCodeModel extends BaseRequestModel {

	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The username is signed as given, even though the path carries it encoded.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5(Constants.FORGET_PWD_GET_VERICODE.getBytes()) + "}" + "{" + 
						getNounce() + "}" + "{" + 
						this.username + "}";
		// sig: {imsi}{imei}{mac}{appid}{appkey}{MD5(get_verify_code)}{nonce}{username}, then MD5 again
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		// calcSig runs before pack(), so the signature is set before the fields are packed.
		calcSig();

		StringBuilder sb = new StringBuilder(this.pack());
		// Uri.encode keeps characters such as "/" in the username from splitting the path.
		sb.append("/username/").append(Uri.encode(this.getUsername()))
		  ;

		return sb.toString();
	}

	/**
	 * PF_LOGIN_DOMAIN + "/api/pwd/get_verify_code" + pack() + "/username/{username}".
	 */
	public String toUrl() {
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.PF_LOGIN_DOMAIN)
		  .append(Constants.FORGET_PWD_PATH).append(Constants.FORGET_PWD_GET_VERICODE)
		  .append(toPath())
		  ;

		return sb.toString();
	}
}

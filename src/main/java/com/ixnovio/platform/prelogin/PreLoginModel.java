/*
 * Builds the signed GET URL that fetches the pre-login announcement and update notice for one
 * package name. toUrl puts the domain, path and method in front of toPath. toPath signs, then
 * packs the base fields and appends the encoded package name.
 */
package com.ixnovio.platform.prelogin;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Gets the announcement and update notice shown before login, for this game's package.
 */
public class PreLoginModel extends BaseRequestModel {

	private String packageName;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * The package name is not part of the signed text. Only the device fields, the app id and key,
	 * the hashed method name and the nonce are.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5(Constants.PRE_LOG_METHOD.getBytes()) + "}" + "{" + 
						getNounce() + "}";
		// sig: {imsi}{imei}{mac}{appid}{appkey}{MD5(get)}{nonce}, then MD5 again
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		StringBuilder sb = new StringBuilder(this.pack());
		// Package names hold only letters, digits, '_' and '.', which Uri.encode leaves as they
		// are.
		sb.append("/packagename/").append(Uri.encode(this.getPackageName()))
		  ;

		return sb.toString();
	}

	/**
	 * PF_DOMAIN + "/sys/prelg/get" + pack() + "/packagename/{packagename}".
	 */
	public String toUrl() {
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.PF_DOMAIN)
		  .append(Constants.PRE_LG_PATH).append(Constants.PRE_LOG_METHOD)
		  .append(toPath())
		  ;

		return sb.toString();
	}
}

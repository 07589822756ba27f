/*
 * Builds the signed third-party login URL. It appends the puid and pid segments, then profile
 * segments taken from the inherited info-upload fields, after the base device and app segments.
 * The signature follows the easy-login scheme, but it hashes the lg action name and appends the
 * third-party uid.
 */
package com.ixnovio.platform.login.model;

import android.net.Uri;
import android.text.TextUtils;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.infoupload.InfoUploadModel;

public class ThirdLoginRequestModel extends InfoUploadModel {

	private String pid;		// 平台帳號的 uid
	private String puid;		// 第三方平台的 uid
	
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPuid() {
		return puid;
	}

	public void setPuid(String puid) {
		this.puid = puid;
	}

	/**
	 * puid is read from the field directly, so a null value joins the plain text as the four
	 * letters null. getNounce caches the nonce that pack will later send.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5("lg".getBytes()) + "}" + "{" + 
						getNounce() + "}" + "{" + 
						this.puid + "}";
				   		 
		// 簽名組成：{imsi}{imei}{mac}{appid}{appkey}{MD5(lg)}{nonce}{puid} => 再用 MD5 編碼
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}
	
	private String toPath(){
		calcSig();
		
		StringBuilder sb = new StringBuilder(this.pack());
		// An empty nickname or avatar and a null gender are sent as 0. Gender is sent as its enum
		// ordinal, so reordering the GENDER constants changes what the server receives.
		sb.append("/puid/").append(this.getPuid())
		  .append("/pid/").append(this.getPid())
		  .append("/nickname/").append(TextUtils.isEmpty(this.getNickname()) ? 0 : Uri.encode(this.getNickname(), "UTF-8"))// 空則 0
		  .append("/sex/").append(this.getGender() == null ? 0  : this.getGender().ordinal())// 空則 0
		  .append("/thumb/").append(TextUtils.isEmpty(this.getAvatarUrl()) ? 0 : Uri.encode(this.getAvatarUrl()))// 空則 0
		  ;
		
		return sb.toString();
	}
	
	public String toUrl(){
		StringBuilder sb = new StringBuilder();
		
		sb.append(Constants.PF_LOGIN_DOMAIN)
		  .append("/api/plg/").append("lg")
		  .append(toPath())
		  ;
		
		return sb.toString();
	}
}

/*
 * Builds a signed easy-login URL from the login domain, the fixed easy_lg path, and the base
 * model's path segments, which include an MD5 signature.
 */
package com.ixnovio.platform.login.model;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;

public class EasyLoginModel extends BaseRequestModel {

	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
				   		 getImei() + "}" + "{" + 
				   		 getMac()  + "}" + "{" + 
				   		 getAppid()  + "}"  + "{" + 
				   		 VariableManager.getInstance().getAppKey()  + "}" + "{" + 
				   		 SigHelper.MD5("easy_lg".getBytes()) + "}" + "{" + 
				   		 getNounce() + "}";
		// 簽名組成：{imsi}{imei}{mac}{appid}{appkey}{MD5(easy_lg)}{nonce} => 再用 MD5 編碼
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}
	
	private String toPath(){
		// Must run before pack, which appends getSig. Because getNounce caches its value, the
		// nonce that is signed here is the same one pack sends before clearing it.
		calcSig();
		return this.pack();
	}
	
	public String toUrl(){
		StringBuilder sb = new StringBuilder();
		
		sb.append(Constants.PF_LOGIN_DOMAIN)
		  .append("/api/elg/").append("easy_lg")
		  .append(toPath())
		  ;
		
		return sb.toString();
	}
}

package com.ixnovio.platform.login.infoupload;

import android.net.Uri;
import android.text.TextUtils;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Profile of a new account: nickname, gender and avatar. Sign-up and third-party login fill it
 * (the third-party and channel login models extend it); the info-upload page shows it and sends it
 * with toUrl().
 */
public class InfoUploadModel extends BaseRequestModel {

	/**
	 * The ordinal is the sex code the server uses: 0 other, 1 male, 2 female.
	 */
	public enum GENDER {
		OTHER, MALE, FEMALE
	}

	private String userid;
	private String loginToken;
	private String nickname;
	private GENDER gender;
	private String avatarUrl;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public void setLoginToken(String loginToken) {
		this.loginToken = loginToken;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public GENDER getGender() {
		return gender;
	}

	public void setGender(GENDER gender) {
		this.gender = gender;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" + 
						getImei() + "}" + "{" + 
						getMac()  + "}" + "{" + 
						getAppid()  + "}"  + "{" + 
						VariableManager.getInstance().getAppKey()  + "}" + "{" + 
						SigHelper.MD5(Constants.INFO_UPLOAD_METHOD.getBytes()) + "}" + "{" + 
						getNounce() + "}" + "{" + 
						this.loginToken + "}";
		// sig: {imsi}{imei}{mac}{appid}{appkey}{MD5(upload)}{nonce}{loginToken}, then MD5 again
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		StringBuilder sb = new StringBuilder(this.pack());
		sb.append("/uid/").append(Uri.encode(this.getUserid()))
		  .append("/login_token/").append(Uri.encode(this.getLoginToken()))
		  .append("/nickname/").append(TextUtils.isEmpty(this.getNickname()) ? 0 : Uri.encode(this.getNickname()))// 0 when empty
		  .append("/sex/").append(this.getGender() == null ? 0 : this.getGender().ordinal())// 0 when empty
		  ;

		return sb.toString();
	}

	/**
	 * PF_DOMAIN + "/user/info_upload/upload" + pack() +
	 * "/uid/{uid}/login_token/{token}/nickname/{nickname}/sex/{0|1|2}". The avatar goes in the
	 * multipart body as "thumb".
	 */
	public String toUrl() {
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.PF_DOMAIN)
		  .append(Constants.INFO_UPLOAD_PATH).append(Constants.INFO_UPLOAD_METHOD)
		  .append(toPath())
		  ;

		return sb.toString();
	}
}

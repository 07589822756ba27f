package com.ixnovio.platform.dashboard.profile.secondary;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Signed request that changes the user's nickname.
 */
public class NicknameEditModel extends BaseRequestModel {

	private String nickname;
	private String uid;
	private String token;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(method)}{nonce}{token}"), the scheme of the
	 * other signed models with this request's method name.
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}"
				+ "{" + getImei() + "}"
				+ "{" + getMac() + "}"
				+ "{" + getAppid() + "}"
				+ "{" + VariableManager.getInstance().getAppKey() + "}"
				+ "{" + SigHelper.MD5(Constants.RESET_NAME_METHOD.getBytes()) + "}"
				+ "{" + getNounce() + "}"
				+ "{" + token + "}";
		setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();
		return pack()
				+ "/uid/" + Uri.encode(uid)
				+ "/token/" + Uri.encode(token)
				+ "/nickname/" + Uri.encode(nickname);
	}

	/**
	 * PF_DOMAIN + "/user/conf/reset_name" + pack() + "/uid/{uid}/token/{token}/nickname/{nickname}",
	 * the nickname URL-encoded (the profile reply carries it encoded too).
	 */
	public String toUrl() {
		return Constants.PF_DOMAIN + Constants.RESET_PROFILE_PATH + Constants.RESET_NAME_METHOD + toPath();
	}
}

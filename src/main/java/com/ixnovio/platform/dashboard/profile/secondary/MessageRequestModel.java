package com.ixnovio.platform.dashboard.profile.secondary;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Signed request for one page of the user's system messages.
 */
public class MessageRequestModel extends BaseRequestModel {

	private String userId;
	private String token;
	// page index, from 0
	private int page;
	// messages per page
	private int num;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	/**
	 * The path without parameters. MessageView also uses it as the key of the cached reply.
	 */
	public String getPath() {
		return Constants.SYS_MSG_PATH + Constants.SYS_MSG_METHOD;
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
				+ "{" + SigHelper.MD5(Constants.SYS_MSG_METHOD.getBytes()) + "}"
				+ "{" + getNounce() + "}"
				+ "{" + token + "}";
		setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();
		return pack()
				+ "/uid/" + Uri.encode(userId)
				+ "/token/" + Uri.encode(token)
				+ "/page/" + page
				+ "/num/" + num;
	}

	/**
	 * PF_DOMAIN + "/sys/msg/get_list" + pack() + "/uid/{uid}/token/{token}/page/{page}/num/{num}".
	 */
	public String toUrl() {
		return Constants.PF_DOMAIN + getPath() + toPath();
	}
}

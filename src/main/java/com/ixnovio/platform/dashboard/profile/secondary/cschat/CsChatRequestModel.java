package com.ixnovio.platform.dashboard.profile.secondary.cschat;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Signed requests of the customer-service chat: one page of the chat history (toUrl) and the
 * address a new message is posted to (toSendUrl).
 */
public class CsChatRequestModel extends BaseRequestModel {

	private String uid;
	private String token;
	// page index, from 0
	private int page;
	// messages per page
	private int num;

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
	 * The path of the history request without parameters. CsChatView keeps the last history
	 * reply under it; the logout clears it (PreferenceUtils.clearPreference).
	 */
	public String getPath() {
		return Constants.SYS_CS_PATH + Constants.GET_CS_MESSAGE;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(method)}{nonce}{token}"), the scheme of the other
	 * signed models with the method name of the request.
	 */
	private void calcSig(String method) {
		String plain = "{" + getImsi() + "}"
				+ "{" + getImei() + "}"
				+ "{" + getMac() + "}"
				+ "{" + getAppid() + "}"
				+ "{" + VariableManager.getInstance().getAppKey() + "}"
				+ "{" + SigHelper.MD5(method.getBytes()) + "}"
				+ "{" + getNounce() + "}"
				+ "{" + token + "}";
		setSig(SigHelper.MD5(plain.getBytes()));
	}

	/**
	 * PF_DOMAIN + "/sys/cs/get_msg" + pack() + "/uid/{uid}/token/{token}/page/{page}/num/{num}".
	 */
	public String toUrl() {
		calcSig(Constants.GET_CS_MESSAGE);
		return Constants.PF_DOMAIN + getPath()
				+ pack()
				+ "/uid/" + Uri.encode(uid)
				+ "/token/" + Uri.encode(token)
				+ "/page/" + page
				+ "/num/" + num;
	}

	/**
	 * PF_DOMAIN + "/sys/cs/send_msg" + pack() + "/uid/{uid}/token/{token}". The message itself
	 * travels in the multipart body.
	 */
	public String toSendUrl() {
		calcSig(Constants.SEND_CS_MESSAGE);
		return Constants.PF_DOMAIN + Constants.SYS_CS_PATH + Constants.SEND_CS_MESSAGE
				+ pack()
				+ "/uid/" + Uri.encode(uid)
				+ "/token/" + Uri.encode(token);
	}
}

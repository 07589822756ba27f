package com.ixnovio.platform.dashboard.profile.secondary;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Signed request for one system message. The server also marks the message as read.
 */
public class MessageDetailRequestModel extends BaseRequestModel {

	private String uid;
	private String token;
	private String msgId;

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

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	/**
	 * The path without parameters. MessageDetailView keeps the last reply under it; the logout
	 * clears it (PreferenceUtils.clearPreference).
	 */
	public String getPath() {
		return Constants.SYS_MSG_PATH + Constants.MSG_DETAIL_METHOD;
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
				+ "{" + SigHelper.MD5(Constants.MSG_DETAIL_METHOD.getBytes()) + "}"
				+ "{" + getNounce() + "}"
				+ "{" + token + "}";
		setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();
		return pack()
				+ "/uid/" + Uri.encode(uid)
				+ "/token/" + Uri.encode(token)
				+ "/msgid/" + Uri.encode(msgId);
	}

	/**
	 * PF_DOMAIN + "/sys/msg/get" + pack() + "/uid/{uid}/token/{token}/msgid/{msgid}".
	 */
	public String toUrl() {
		return Constants.PF_DOMAIN + getPath() + toPath();
	}
}

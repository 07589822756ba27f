package com.ixnovio.platform.api.requestmodel;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Open API request for one user's public profile. The asking user is identified by uid and
 * session id; kuid names the user to read, "me" meaning the asking user.
 */
public class GetPeopleModel extends BaseRequestModel {

	private String kuid;
	private String uid;
	private String sessionId;

	public void setKuid(String kuid) {
		this.kuid = kuid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(get)}{nonce}")
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" +
						getImei() + "}" + "{" +
						getMac()  + "}" + "{" +
						getAppid()  + "}"  + "{" +
						VariableManager.getInstance().getAppKey()  + "}" + "{" +
						SigHelper.MD5(Constants.PEOPLE_API_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		// kuid comes from the game, so it is encoded; a null value is sent as the text "null".
		return pack() +
				"/kuid/" + Uri.encode(kuid) +
				"/uid/" + uid +
				"/sessionid/" + sessionId;
	}

	/**
	 * OPEN_PF_DOMAIN + "/user/get" + pack() + "/kuid/{kuid}/uid/{uid}/sessionid/{sid}".
	 */
	public String toUrl() {
		return Constants.OPEN_PF_DOMAIN + Constants.PEOPLE_API_PATH + Constants.PEOPLE_API_METHOD + toPath();
	}
}

package com.ixnovio.platform.poll;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * The periodic poll for message counts, customer-service settings and the cross-promotion ad.
 */
public class PullRequestModel extends BaseRequestModel {

	private String uid;
	private String token;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setToken(String token) {
		this.token = token;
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
						SigHelper.MD5(Constants.SYS_PULL_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		// With nobody logged in, uid and token are empty and the segments stay empty.
		return pack() +
				"/uid/" + uid +
				"/token/" + token;
	}

	/**
	 * PF_DOMAIN + "/sys/data/get" + pack() + "/uid/{uid}/token/{token}".
	 */
	public String toUrl() {
		return Constants.PF_DOMAIN + Constants.SYS_PULL_PATH + Constants.SYS_PULL_METHOD + toPath();
	}
}

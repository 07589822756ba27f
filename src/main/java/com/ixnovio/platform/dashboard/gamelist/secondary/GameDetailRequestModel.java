package com.ixnovio.platform.dashboard.gamelist.secondary;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Request for one game's detail.
 */
public class GameDetailRequestModel extends BaseRequestModel {

	// the game's app id
	private String gid;
	private String uid;
	private String token;

	public void setGid(String gid) {
		this.gid = gid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * The path without parameters; with the game's app id after it, also the key of its cached detail.
	 */
	public String getPath() {
		return Constants.GAME_LIST_PATH + Constants.GAME_DETAIL_METHOD;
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
						SigHelper.MD5(Constants.GAME_DETAIL_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		return pack() +
				"/gid/" + Uri.encode(gid) +
				"/uid/" + Uri.encode(uid) +
				"/token/" + Uri.encode(token);
	}

	/**
	 * PF_DOMAIN + "/game/game/get" + pack() + "/gid/{appid}/uid/{uid}/token/{token}".
	 */
	public String toUrl() {
		return Constants.PF_DOMAIN + getPath() + toPath();
	}
}

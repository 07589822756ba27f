package com.ixnovio.platform.dashboard.gamelist;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Request for one page of the platform's game list.
 */
public class GameListRequestModel extends BaseRequestModel {

	private String uid;
	private String token;
	// page index, from 0
	private int page;
	// games per page
	private int num;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setNum(int num) {
		this.num = num;
	}

	/**
	 * The path without parameters, also the key of the cached first page.
	 */
	public String getPath() {
		return Constants.GAME_LIST_PATH + Constants.GET_GAMELIST_METHOD;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(get_list)}{nonce}")
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" +
						getImei() + "}" + "{" +
						getMac()  + "}" + "{" +
						getAppid()  + "}"  + "{" +
						VariableManager.getInstance().getAppKey()  + "}" + "{" +
						SigHelper.MD5(Constants.GET_GAMELIST_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		return pack() +
				"/uid/" + Uri.encode(uid) +
				"/token/" + Uri.encode(token) +
				"/page/" + page +
				"/num/" + num;
	}

	/**
	 * PF_DOMAIN + "/game/game/get_list" + pack() + "/uid/{uid}/token/{token}/page/{page}/num/{num}".
	 */
	public String toUrl() {
		return Constants.PF_DOMAIN + getPath() + toPath();
	}
}

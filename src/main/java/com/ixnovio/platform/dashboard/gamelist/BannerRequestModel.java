/*
 * Builds the URL of a signed request for the game list's banners. toUrl joins PF_DOMAIN, getPath
 * and toPath. toPath first recomputes the signature from the device values, app key, hashed method
 * name and nonce, then appends pack() and the encoded uid and token.
 */
package com.ixnovio.platform.dashboard.gamelist;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Request for the banners shown above the game list.
 */
public class BannerRequestModel extends BaseRequestModel {

	private String uid;
	private String token;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * The path without parameters, also the key of the cached banners.
	 */
	public String getPath() {
		// GameListView saves and loads the banner reply under this same string, so changing the
		// path leaves an older cached reply unread.
		return Constants.AD_BANNER_PATH + Constants.GAME_LIST_BANNER_METHOD;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(get_glist)}{nonce}")
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" +
						getImei() + "}" + "{" +
						getMac()  + "}" + "{" +
						getAppid()  + "}"  + "{" +
						VariableManager.getInstance().getAppKey()  + "}" + "{" +
						SigHelper.MD5(Constants.GAME_LIST_BANNER_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		// Runs on each toUrl call, so two toUrl calls each set the signature again before pack()
		// is called.
		calcSig();

		return pack() +
				"/uid/" + Uri.encode(uid) +
				"/token/" + Uri.encode(token);
	}

	/**
	 * PF_DOMAIN + "/ad/banner/get_glist" + pack() + "/uid/{uid}/token/{token}".
	 */
	public String toUrl() {
		return Constants.PF_DOMAIN + getPath() + toPath();
	}
}

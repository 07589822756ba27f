/*
 * Builds the signed channel login URL from a params map. toUrl calls toPath, which first computes
 * the signature and then appends the pid and each parameter as path segments, so params must be
 * set and must contain "puid" before toUrl is called.
 */
package com.ixnovio.platform.channel;

import android.net.Uri;
import android.text.TextUtils;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.infoupload.InfoUploadModel;

import java.util.HashMap;

public class ChannelRequestModel extends InfoUploadModel {
	private HashMap<String, Object> params;

	public HashMap<String, Object> getParams() {
		return params;
	}

	public void setParams(HashMap<String, Object> params) {
		this.params = params;
	}

	/**
	 * The signature is the MD5 of braced fields in a fixed order: imsi, imei, mac, appid, app key,
	 * MD5 of "lg", nounce and the encoded puid. Changing that order or the content of any field
	 * changes the sig.
	 */
	private void calcSig() {
		String sig = "{" + this.getImsi() + "}";
		sig += ("{" + this.getImei() + "}");
		sig += ("{" + this.getMac() + "}");
		sig += ("{" + this.getAppid() + "}");
		sig += ("{" + VariableManager.getInstance().getAppKey() + "}");
		sig += ("{" + SigHelper.MD5("lg".getBytes()) + "}");
		sig += ("{" + this.getNounce() + "}");
		// A null or missing "puid" throws a NullPointerException here.
		sig += ("{" + Uri.encode(params.get("puid").toString(), "UTF-8") + "}");
		sig = SigHelper.MD5(sig.getBytes());
		this.setSig(sig);
	}

	private String toPath() {
		calcSig();
		Channel channel = new Channel();
		String pid = channel.getPid();
		String relative = "/pid/" + pid;
		// Each parameter except the handler and activity objects becomes /key/value when its text
		// is non-empty, in HashMap iteration order; for example {"puid":"u1"} gives
		// /pid/1101000058/puid/u1. A null value throws.
		for (String key : params.keySet()) {
			if (key.equals("handler"))
				continue;
			if (key.equals("activity"))
				continue;
			String p = params.get(key).toString();
			if (!TextUtils.isEmpty(p)) {
				relative = relative + "/" + key + "/"
						+ Uri.encode(p, "UTF-8");
			}
		}
		// The output of the inherited pack() comes before the pid segment.
		return pack() + relative;
	}

	public String toUrl() {
		StringBuilder url = new StringBuilder(Constants.PF_LOGIN_DOMAIN);
		// The full address is the login domain, then /api/plg/lg, then the signed path.
		url.append("/api/plg").append("/").append("lg").append(toPath());
		return url.toString();
	}
}

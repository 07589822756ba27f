package com.ixnovio.platform.api.requestmodel;

import android.net.Uri;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Starts a direct charge: the server answers with the intent that runs the payment for the
 * product. thirdOrderId is the game's own order id, which the server later returns as
 * "3rd_orderid".
 */
public class ApplyDirectChargeModel extends BaseRequestModel {

	private String thirdOrderId;
	private String productId;
	private String uid;
	private String token;
	private int type;

	public void setThirdOrderId(String thirdOrderId) {
		this.thirdOrderId = thirdOrderId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * The network type from channel.common.Constants.getNetType: 3 normal, 4/5/6 the three
	 * carriers, 103 kick9.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(dispatch)}{nonce}")
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" +
						getImei() + "}" + "{" +
						getMac()  + "}" + "{" +
						getAppid()  + "}"  + "{" +
						VariableManager.getInstance().getAppKey()  + "}" + "{" +
						SigHelper.MD5(Constants.CHARGE_DIRECT_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		// The order and product ids come from the game, so they are encoded.
		return pack() +
				"/3rd_orderid/" + Uri.encode(thirdOrderId) +
				"/productid/" + Uri.encode(productId) +
				"/uid/" + uid +
				"/token/" + token +
				"/type/" + type;
	}

	/**
	 * CHARGE_DOMAIN + "/charge/router/dispatch" + pack() +
	 * "/3rd_orderid/{id}/productid/{id}/uid/{uid}/token/{token}/type/{type}".
	 */
	public String toUrl() {
		return Constants.CHARGE_DOMAIN + Constants.CHARGE_DIRECT_PATH + Constants.CHARGE_DIRECT_METHOD + toPath();
	}
}

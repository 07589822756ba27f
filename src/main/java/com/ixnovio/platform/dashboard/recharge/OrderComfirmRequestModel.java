package com.ixnovio.platform.dashboard.recharge;

import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SigHelper;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.login.model.BaseRequestModel;

/**
 * Confirms a charge order with the server, or tells it the purchase was cancelled. The Google Play
 * receipt, when there is one, travels in the multipart body, not in this URL.
 */
public class OrderComfirmRequestModel extends BaseRequestModel {

	private String orderId;
	private String userid;
	private String token;
	private boolean cancel;

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/**
	 * MD5("{imsi}{imei}{mac}{appid}{appkey}{MD5(comfirm_order)}{nonce}")
	 */
	private void calcSig() {
		String plain = "{" + getImsi() + "}" + "{" +
						getImei() + "}" + "{" +
						getMac()  + "}" + "{" +
						getAppid()  + "}"  + "{" +
						VariableManager.getInstance().getAppKey()  + "}" + "{" +
						SigHelper.MD5(Constants.COMFIRM_ORDER_METHOD.getBytes()) + "}" + "{" +
						getNounce() + "}";
		this.setSig(SigHelper.MD5(plain.getBytes()));
	}

	private String toPath() {
		calcSig();

		// cancel is sent as 1 or 0.
		return pack() +
				"/orderid/" + orderId +
				"/uid/" + userid +
				"/token/" + token +
				"/cancel/" + (cancel ? 1 : 0);
	}

	/**
	 * CHARGE_DOMAIN + "/charge/router/comfirm_order" + pack() +
	 * "/orderid/{id}/uid/{uid}/token/{token}/cancel/{1|0}".
	 */
	public String toUrl() {
		return Constants.CHARGE_DOMAIN + Constants.ORDER_ROUTER_PATH + Constants.COMFIRM_ORDER_METHOD + toPath();
	}
}

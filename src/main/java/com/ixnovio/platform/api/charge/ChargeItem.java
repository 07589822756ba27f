package com.ixnovio.platform.api.charge;

/**
 * What the game asks to charge: its own order id and the product to buy. A null product id is
 * refused by Charge with code -8.
 */
public class ChargeItem {

	private String orderId;
	private String productId;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}
}

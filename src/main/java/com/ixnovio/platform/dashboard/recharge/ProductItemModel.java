package com.ixnovio.platform.dashboard.recharge;

/**
 * A product to buy through an in-app purchase, with the platform order it is bought for.
 */
public class ProductItemModel {

	private String id;
	private String orderId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}

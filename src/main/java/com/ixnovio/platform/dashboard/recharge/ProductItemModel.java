package com.ixnovio.platform.dashboard.recharge;

/**
 * A product on sale (id, name and price, as the recharge center lists it), or one to buy through
 * an in-app purchase with the platform order it is bought for.
 */
public class ProductItemModel {

	private String id;
	private String name;
	private String price;
	private String orderId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}

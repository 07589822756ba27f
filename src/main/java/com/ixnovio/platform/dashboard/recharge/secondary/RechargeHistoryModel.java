/*
 * Holds one recharge history order as a plain bean, with a getter and a setter for each field and
 * no checks or conversion of values.
 */
package com.ixnovio.platform.dashboard.recharge.secondary;

/**
 * One order of the recharge history.
 */
public class RechargeHistoryModel {

	// numeric, also the row's key
	private String orderId;
	private String appName;
	private String itemName;
	/**
	 * Number of items bought in the order.
	 */
	private int quantity;
	/**
	 * Kept as the text received, with no currency and no numeric parsing.
	 */
	private String price;
	// unix time in seconds
	private long date;
	// 1 complete, anything else processing
	private int status;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}

package com.ixnovio.platform.api.transaction;

/**
 * An in-game item bought with platform coins. The price the user confirms is quantity times unit
 * price; thirdBillingId is the game's own id for the purchase.
 */
public class BillingItem {

	private String productId;
	private String productName;
	private String description;
	private long quantity;
	private double unitPrice;
	private String thirdBillingId;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	/**
	 * @return the price of one item in platform coins
	 */
	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getThirdBillingId() {
		return thirdBillingId;
	}

	public void setThirdBillingId(String thirdBillingId) {
		this.thirdBillingId = thirdBillingId;
	}
}

/*
 * Plain data holder for one charge order: product, price, game, user, notify URL, third-party
 * order id, partner and seller fields, all kept as Strings, plus a CHARGE_ITEM value. Nothing here
 * parses or checks the values. clone builds a new object by hand and copies only part of the
 * state.
 */
package com.ixnovio.platform.channel;

public class ChargeModel {
	/**
	 * 业务参数
	 */
	private String orderid;
	private String tn;
	private String productName; // 商品的名称
	/**
	 * The price is stored as text; any numeric parsing or format check happens outside this class.
	 */
	private String amount; // 商品的价格
	private String gameName;

	private String userId;
	private String userName;

	private String notifyurl;
	private String thirdOrderId;
	private String partner;

	private String productDesc;
	private String productCount;
	private String itemName;

	private String sellername;

	/**
	 * Which of the three CHARGE_ITEM kinds this model carries; it is only set and read through the
	 * accessors below.
	 */
	private CHARGE_ITEM item;
	
	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getThirdOrderId() {
		return thirdOrderId;
	}

	public void setThirdOrderId(String thirdOrderId) {
		this.thirdOrderId = thirdOrderId;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getNotifyurl() {
		return notifyurl;
	}

	public void setNotifyurl(String notifyurl) {
		this.notifyurl = notifyurl;
	}

	public String getSellername() {
		return sellername;
	}

	public void setSellername(String sellername) {
		this.sellername = sellername;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getProductCount() {
		return productCount;
	}

	public void setProductCount(String productCount) {
		this.productCount = productCount;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public CHARGE_ITEM getItem() {
		return item;
	}

	public void setItem(CHARGE_ITEM item) {
		this.item = item;
	}

	/**
	 * Three kinds of charge data a ChargeModel can be tagged with.
	 */
	public enum CHARGE_ITEM {
		PLATFORM_INFO, CHARGE_INFO, PAY_TYPE;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getTn() {
		return tn;
	}

	public void setTn(String tn) {
		this.tn = tn;
	}

	/**
	 * Does not use Object.clone. It copies only amount, game name, product name, user id and user
	 * name, so the copy has a null order id, tn, notify URL, third order id, partner, description,
	 * count, item name, seller name and item.
	 */
	@Override
	public ChargeModel clone() {
		ChargeModel model = new ChargeModel();
		model.setAmount(this.amount);
		model.setGameName(this.gameName);
		model.setProductName(this.productName);
		model.setUserId(this.userId);
		model.setUserName(this.userName);
		return model;

	}
}

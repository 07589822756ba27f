package com.ixnovio.platform.dashboard.profile;

import com.ixnovio.platform.dashboard.gamelist.GameListModel;

import java.util.List;

/**
 * One row of the profile list. ProfileView parses the profile reply into one model and clones it
 * for every row, so each row carries the whole profile plus its own item and label.
 */
public class ProfileModel implements Cloneable {

	/**
	 * The rows the profile list can show, in the order ProfileView adds them.
	 */
	public enum PROFILE_ITEM {
		PLATFORM_INFO, ACCOUNT, GENDER, BIRTH, APPS, CHARGE_HISTORY, NOTIFICATION, CSCHAT, PASSWORD, LOGOUT, MORE_GAMES
	}

	private PROFILE_ITEM item;
	private String itemName;

	private String userId;
	private String userName;
	private String account;
	private String thumb;
	// gender label shown in the rows, and the numeric code behind it (0 other, 1 male, 2 female)
	private String gender;
	private int sex;
	// birthday as "MM/dd/yyyy", or ""
	private String birth;
	private long balance;
	private long msgNum;
	private long csNum;
	// games the user has played
	private List<GameListModel> models;

	public PROFILE_ITEM getItem() {
		return item;
	}

	public void setItem(PROFILE_ITEM item) {
		this.item = item;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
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

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public long getBalance() {
		return balance;
	}

	public void setBalance(long balance) {
		this.balance = balance;
	}

	public long getMsgNum() {
		return msgNum;
	}

	public void setMsgNum(long msgNum) {
		this.msgNum = msgNum;
	}

	public long getCsNum() {
		return csNum;
	}

	public void setCsNum(long csNum) {
		this.csNum = csNum;
	}

	public List<GameListModel> getModels() {
		return models;
	}

	public void setModels(List<GameListModel> models) {
		this.models = models;
	}

	/**
	 * A shallow copy: the played-games list is shared between the copies.
	 */
	@Override
	public ProfileModel clone() {
		try {
			return (ProfileModel) super.clone();
		} catch (CloneNotSupportedException e) {
			// cannot happen, the class is Cloneable
			throw new IllegalStateException(e);
		}
	}
}

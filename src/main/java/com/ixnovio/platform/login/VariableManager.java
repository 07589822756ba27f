/*
 * Holds one shared copy of the login session data and the customer-service contact details, read
 * and written through plain accessors. The session data covers the user id, nickname, token,
 * session id and expiry, pid and user status. getInstance creates the instance lazily under the
 * class lock, but the accessors themselves are not synchronized. clear resets the session data and
 * most of the customer-service fields. appKey, appId, email, isWeakAccount, csPhone, msgNum and
 * csNum keep their values through clear.
 */
package com.ixnovio.platform.login;

public class VariableManager {

	private String appKey;
	private String appId;
	/**
	 * Shared instance; null until getInstance or setManager assigns it.
	 */
	private static VariableManager manager;
	private String userId;
	private String nickname;
	private String email;
	private String token;
	private String sessionId;
	private long sessionExpireTime;
	private boolean isWeakAccount;
	/**
	 * Starts as the empty string rather than null, and clear restores that value.
	 */
	private String pid = "";
	private String csPhone;
	private String csPhoneName;
	private String csTextUrlName;
	private String csEmail;
	private String csEmailName;
	private String csQQGroup;
	private String csQQGroupName;
	private String csTextUrl;
	private String csWebUrl;
	private int userStat = 0;
	private long msgNum = 0L;
	private long csNum = 0L;
	private int csType = 0;
	
	private VariableManager(){
		isWeakAccount = false;
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized VariableManager getInstance() {
		if (manager == null) 
			manager = new VariableManager();
		return manager;
	}
	
	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getSessionExpireTime() {
		return sessionExpireTime;
	}

	public void setSessionExpireTime(long sessionExpireTime) {
		this.sessionExpireTime = sessionExpireTime;
	}

	public boolean isWeakAccount() {
		return isWeakAccount;
	}

	public void setWeakAccount(boolean isWeakAccount) {
		this.isWeakAccount = isWeakAccount;
	}
	
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}
	
	public int getUserStat(){
		return userStat;
	}
	
	public void setUserStat(int userStat){
		this.userStat = userStat;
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
	
	public void setCsType(int type) {
		csType = type;
	}

	/**
	 * Returns the field as it stands, so unlike getInstance it can return null before any instance
	 * exists.
	 */
	public static VariableManager getManager() {
		return manager;
	}

	/**
	 * Replaces the shared instance that later getInstance calls return; passing null makes the
	 * next getInstance build a fresh one.
	 */
	public static void setManager(VariableManager manager) {
		VariableManager.manager = manager;
	}

	public String getCsPhone() {
		return csPhone;
	}

	public void setCsPhone(String csPhone) {
		this.csPhone = csPhone;
	}

	public String getCsEmail() {
		return csEmail;
	}

	public void setCsEmail(String csEmail) {
		this.csEmail = csEmail;
	}

	public String getCsQQGroup() {
		return csQQGroup;
	}

	public void setCsQQGroup(String csQQGroup) {
		this.csQQGroup = csQQGroup;
	}

	/**
	 * Reads and writes the same csTextUrl field as getCsTextUrl and setCsTextUrl, so the two pairs
	 * are interchangeable.
	 */
	public String getCsUrl() {
		return csTextUrl;
	}

	public void setCsUrl(String csUrl) {
		this.csTextUrl = csUrl;
	}

	public int getCsType() {
		return csType;
	}

	public String getCsTextUrl() {
		return csTextUrl;
	}

	public void setCsTextUrl(String csTextUrl) {
		this.csTextUrl = csTextUrl;
	}

	public String getCsWebUrl() {
		return csWebUrl;
	}

	public void setCsWebUrl(String csWebUrl) {
		this.csWebUrl = csWebUrl;
	}

	public String getCsPhoneName() {
		return csPhoneName;
	}

	public void setCsPhoneName(String csPhoneName) {
		this.csPhoneName = csPhoneName;
	}

	public String getCsEmailName() {
		return csEmailName;
	}

	public void setCsEmailName(String csEmailName) {
		this.csEmailName = csEmailName;
	}

	public String getCsQQGroupName() {
		return csQQGroupName;
	}

	public void setCsQQGroupName(String csQQGroupName) {
		this.csQQGroupName = csQQGroupName;
	}

	public String getCsTextUrlName() {
		return csTextUrlName;
	}

	public void setCsTextUrlName(String csTextUrlName) {
		this.csTextUrlName = csTextUrlName;
	}

	/**
	 * Resets csType and userStat to 0, sessionExpireTime to 0 and pid to the empty string, and
	 * nulls the other listed fields.
	 */
	public void clear() {
		userId = null;
		nickname = null;
		token = null;
		sessionId = null;
		csType = 0;
		csEmail = null;
		csQQGroup = null;
		csTextUrl = null;
		csWebUrl = null;
		csEmailName = null;
		csPhoneName = null;
		csQQGroupName = null;
		csTextUrlName = null;
		sessionExpireTime = 0l;
		pid = "";
		userStat = 0;
	}


}

package com.ixnovio.platform.login.sso;

/**
 * A login offered by another installed game through its ISsoService: the game's package, app id
 * and server mode, and its user's id, name and login token.
 */
public class SsoModel {

	private String packageName;
	private String appid;
	private String userid;
	private String username;
	private String logintoken;
	private String servermode;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLogintoken() {
		return logintoken;
	}

	public void setLogintoken(String logintoken) {
		this.logintoken = logintoken;
	}

	public String getServermode() {
		return servermode;
	}

	public void setServermode(String servermode) {
		this.servermode = servermode;
	}
}

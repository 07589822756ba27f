package com.ixnovio.platform.api.people;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's public profile as the open API returns it. All values are kept as the server's
 * strings; sex is "0" other, "1" male, "2" female.
 */
public class User {

	private String userId;
	private String nickname;
	private String thumb;
	private String sex;
	private String birthday;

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

	/**
	 * @return the avatar image URL
	 */
	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	/**
	 * The params sent to the cocos2d-x side, e.g.
	 * {"userid":"10001","nickname":"guest","thumb":"http://..","sex":"1","birthday":"1990-01-31"}.
	 * A null value leaves its key out.
	 */
	public JSONObject buildJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("userid", userId);
			obj.put("nickname", nickname);
			obj.put("thumb", thumb);
			obj.put("sex", sex);
			obj.put("birthday", birthday);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}

// Stand-in for the Sina Weibo SDK's User model: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Weibo profile as UsersAPI.show answers it.
 */
public class User {
	public String idstr;
	public String screen_name;
	public String avatar_large;
	/** "m", "f" or "n". */
	public String gender;

	/**
	 * Null when the text is not a JSON object.
	 */
	public static User parse(String json) {
		try {
			JSONObject object = new JSONObject(json);
			User user = new User();
			user.idstr = object.optString("idstr", "");
			user.screen_name = object.optString("screen_name", "");
			user.avatar_large = object.optString("avatar_large", "");
			user.gender = object.optString("gender", "");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}

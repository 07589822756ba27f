// Stand-in for the Sina Weibo SDK's UsersAPI: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weibo profiles. show answers at once, on the calling thread, for the token's own uid with a
 * screen name made from the uid, gender "n" and the picture avatarUrl; any other uid or an
 * invalid token fails.
 */
public class UsersAPI {
	/** The profile picture's URL (avatar_large); empty (the default) for none. A host may point it at a server it runs. */
	public static volatile String avatarUrl = "";

	private final Oauth2AccessToken accessToken;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void show(long uid, RequestListener listener) {
		if (accessToken == null || !accessToken.isSessionValid()
				|| !String.valueOf(uid).equals(accessToken.getUid())) {
			listener.onWeiboException(new WeiboException("invalid access token"));
			return;
		}
		try {
			JSONObject user = new JSONObject();
			user.put("id", uid);
			user.put("idstr", String.valueOf(uid));
			user.put("screen_name", "Weibo " + uid);
			user.put("avatar_large", avatarUrl);
			user.put("gender", "n");
			listener.onComplete(user.toString());
		} catch (JSONException e) {
			listener.onWeiboException(new WeiboException(e.getMessage()));
		}
	}
}

/*
 * Reads and writes string and long values in one private SharedPreferences file named by
 * PREFS_NAME, and blanks the stored session data. Every method reopens the file from the Context
 * it is given and stores the handle in the static prefs field before using it. Writes use
 * commit(), which saves on the calling thread before it returns. LYPlatformAnalytics and
 * SdcardHelper read the server mode and region through this class.
 */
package com.ixnovio.platform.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnovio.platform.dashboard.gamelist.BannerRequestModel;
import com.ixnovio.platform.dashboard.gamelist.GameListRequestModel;
import com.ixnovio.platform.dashboard.profile.ProfileRequestModel;
import com.ixnovio.platform.dashboard.profile.secondary.MessageDetailRequestModel;
import com.ixnovio.platform.dashboard.profile.secondary.MessageRequestModel;
import com.ixnovio.platform.dashboard.profile.secondary.cschat.CsChatRequestModel;
import com.ixnovio.platform.dashboard.recharge.ProductRequestModel;
import com.ixnovio.platform.dashboard.recharge.secondary.RechargeHistoryRequestModel;

/**
 * Utility class of Preference
 * 
 */
public class PreferenceUtils {
	
	public static final String PREFS_NAME = "com.ixnovio.platform";

	public static final String PREFS_USER_ID = "user_id";
	public static final String PREFS_APP_ID = "app_id";
	public static final String PREFS_REGION = "region";
	public static final String PREFS_NICKNAME = "nickname";
	public static final String PREFS_EMAIL = "email";
	public static final String PREFS_LOGIN_TOKEN = "login_token";
	public static final String PREFS_TOKEN_EXPIRE_TIME = "token_expire_time";
	public static final String PREFS_THUMB = "thumb";
	public static final String PREFS_MESSAGE = "message";
	/**
	 * This value is read with a lowercase enum name as its default, so whatever is stored here
	 * must be lowercase to match the production checks.
	 */
	public static final String PREFS_SERVER_MODE = "server_mode";
	public static final String PREFS_PASSWORD = "password";
	public static final String PREFS_CHARGE_ORPHAN_DATA = "charge_orphan_data";
	public static final String PREFS_PID = "pid";
	public static final String PREFS_PEOPLE_ZONENAME = "gameServerName";
	public static final String PREFS_PEOPLE_ZONEID = "gameServerId";
	public static final String PREFS_PEOPLE_ROLENAME = "gameRoleName";
	public static final String PREFS_PEOPLE_ROLEID = "gameRoleId";
	public static final String PREFS_PEOPLE_ROLELEVEL = "gameRoleLevel";
	
	public static final String BIND_TIME ="bind_time";
	
	/**
	 * This field is overwritten on every call and is never read before it is set, so it only ever
	 * holds the most recently opened handle.
	 */
	private static SharedPreferences prefs;

	/**
	 * This behaves exactly like loadString: same file, same lookup, same default.
	 */
	public static String loadStringOutGame(Context contex, String key,
			String defValue) {
		prefs = contex.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, defValue);
	}

	/**
	 * Save a string data
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveString(Context context, String key, String value) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();

	}

	/**
	 * Load a string data
	 * 
	 * @param context
	 * @param key
	 * @param defValue
	 * @return a string data
	 */
	public static String loadString(Context context, String key, String defValue) {
		// If the key is missing, defValue is returned. After clearPreference has run, the cleared
		// keys return "" instead, because they still exist.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, defValue);
	}

	/**
	 * Save a long data
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveLong(Context context, String key, long value) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();

	}

	/**
	 * Load a long data
	 * 
	 * @param context
	 * @param key
	 * @param defValue
	 * @return A long data
	 */
	public static long loadLong(Context context, String key, long defValue) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// SharedPreferences throws ClassCastException if this key was stored as some other type.
		// An example is a key written with saveString, such as PREFS_TOKEN_EXPIRE_TIME after
		// clearPreference.
		return prefs.getLong(key, defValue);
	}

	/**
	 * Clear the stored user data and cached request data
	 * 
	 * @param context
	 */
	public static void clearPreference(Context context) {
		// The cleared keys are set to "" rather than removed. Region, server mode, email,
		// password, charge orphan data, the game role fields and bind time are not touched, so
		// they survive a clear.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_APP_ID, "");
		editor.putString(PREFS_USER_ID, "");
		editor.putString(PREFS_NICKNAME, "");
		editor.putString(PREFS_MESSAGE, "");
		editor.putString(PREFS_THUMB, "");
		editor.putString(PREFS_LOGIN_TOKEN, "");
		editor.putString(PREFS_TOKEN_EXPIRE_TIME, "");
		editor.putString(PREFS_PID, "");

		// A throwaway request model is built only to get its getPath() value, which is used here
		// as a key. If a model's path changes, that is also the key that gets cleared.
		editor.putString(new BannerRequestModel().getPath(), "");
		editor.putString(new GameListRequestModel().getPath(), "");
		editor.putString(new CsChatRequestModel().getPath(), "");
		editor.putString(new MessageDetailRequestModel().getPath(), "");
		editor.putString(new MessageRequestModel().getPath(), "");
		editor.putString(new ProfileRequestModel().getPath(), "");
		editor.putString(new ProductRequestModel().getPath(), "");
		editor.putString(new RechargeHistoryRequestModel().getPath(), "");

		editor.commit();
	}
}

package com.ixnovio.platform.helper;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks on text typed by the player or sent by the server.
 */
public class TextChecker {

	/** An http or https address. */
	public static boolean isUrl(String text) {
		return text != null && (text.startsWith("http://") || text.startsWith("https://"))
				&& Patterns.WEB_URL.matcher(text).matches();
	}

	public static boolean isEmail(String text) {
		return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	/** At least 6 characters, the shortest password the platform accepts. */
	public static boolean isPasswordValid(String text) {
		return text != null && text.length() >= 6;
	}

	/** Empty, or the text "null" that JSONObject.getString gives for a JSON null. */
	public static boolean isNull(String text) {
		return TextUtils.isEmpty(text) || "null".equals(text);
	}

	/** A date written MM/dd/yyyy, as the profile stores the birthday. */
	public static boolean isFormatedDate(String text) {
		return text != null && text.matches("(0?[1-9]|1[0-2])/(0?[1-9]|[12][0-9]|3[01])/[0-9]{4}");
	}
}

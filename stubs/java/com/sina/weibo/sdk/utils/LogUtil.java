// Stand-in for the Sina Weibo SDK's LogUtil: not the real SDK; lets the project's code run here.
package com.sina.weibo.sdk.utils;

import android.util.Log;

public class LogUtil {

	private LogUtil() {
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}

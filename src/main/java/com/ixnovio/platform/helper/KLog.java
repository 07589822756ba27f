/*
 * Wraps android.util.Log so that each level is gated by a private static flag. With the flags as
 * they are set here, only warnings and errors reach Log, and the verbose, debug and info calls
 * return without logging anything.
 */
package com.ixnovio.platform.helper;

import android.util.Log;

/**
 * Just use Log with this class
 * 
 */
public class KLog {
	
	/**
	 * These flags are private and non-final, and this class has no setter for them, so changing
	 * which levels are output means editing these initial values.
	 */
	private static boolean VERBOSE = false;
	private static boolean DEBUG = false;
	private static boolean INFO = false;
	private static boolean WARN = true;
	private static boolean ERR = true;
	
	public static void v(String tag, String msg) {
		if (VERBOSE)
			Log.v(tag, msg);
	}
	
	public static void v(String tag, String msg, Throwable e) {
		if (VERBOSE)
			Log.v(tag, msg, e);
	}
	
	public static void d(String tag, String msg) {
		if (DEBUG)
			Log.d(tag, msg);
	}
	
	public static void d(String tag, String msg, Throwable e) {
		if (DEBUG)
			Log.d(tag, msg, e);
	}
	
	public static void i(String tag, String msg) {
		if (INFO)
			Log.i(tag, msg);
	}
	
	public static void i(String tag, String msg, Throwable e) {
		if (INFO)
			Log.i(tag, msg, e);
	}
	
	public static void w(String tag, String msg) {
		if (WARN)
			Log.w(tag, msg);
	}
	
	public static void w(String tag, String msg, Throwable e) {
		if (WARN)
			Log.w(tag, msg, e);
	}
	
	public static void e(String tag, String msg) {
		if (ERR)
			Log.e(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable e) {
		if (ERR)
			Log.e(tag, msg, e);
	}
}

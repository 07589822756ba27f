/*
 * Thin gate over android.util.Log: each level has a plain and a Throwable overload, both checking
 * the same private flag before passing tag, message and throwable on unchanged. Nothing in the
 * class changes the flags, so as set, debug, warning and error output goes through while verbose
 * and info calls are dropped.
 */
package com.ixnovio.advertise.helper;

import android.util.Log;

public class KALog {
    /**
     * Private and non-final, and this class never assigns them, so editing these initial values is
     * the only shown way to change which levels reach logcat.
     */
    private static boolean VERBOSE = false;
    private static boolean DEBUG = true;
    private static boolean INFO = false;
    private static boolean WARN = true;
    private static boolean ERR = true;

    public static void v(String tag, String msg) {
        if (VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (VERBOSE) {
            Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (INFO) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (INFO) {
            Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (WARN) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (WARN) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (ERR) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (ERR) {
            Log.e(tag, msg, tr);
        }
    }

}

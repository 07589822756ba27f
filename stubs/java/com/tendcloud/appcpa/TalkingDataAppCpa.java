// Stand-in for TalkingData's AppCPA SDK (TalkingDataAppCpa): not the real SDK; lets the project's code run here.
package com.tendcloud.appcpa;

import android.content.Context;
import android.util.Log;

/**
 * Logs each call (as text, e.g. "onLogin(42)") and sends nothing.
 */
public class TalkingDataAppCpa {
	private static final String TAG = "TalkingDataAppCpa";

	private TalkingDataAppCpa() {
	}

	public static void init(Context context, String appKey, String channel) {
		record("init(" + appKey + "," + channel + ")");
	}

	public static void onLogin(String userId) {
		record("onLogin(" + userId + ")");
	}

	public static void onRegister(String userId) {
		record("onRegister(" + userId + ")");
	}

	public static void onPay(String userId, String orderId, int amount, String currencyType, String payType) {
		record("onPay(" + userId + "," + orderId + "," + amount + "," + currencyType + "," + payType + ")");
	}

	private static void record(String call) {
		Log.d(TAG, call);
	}
}

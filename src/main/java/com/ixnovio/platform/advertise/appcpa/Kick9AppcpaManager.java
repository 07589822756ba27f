/*
 * Reports login, registration and payment events to the TalkingData AppCpa SDK, gated by a flag
 * read from app string resources. initialize sets that flag and starts the SDK; each event method
 * does nothing while the flag is false.
 */
package com.ixnovio.platform.advertise.appcpa;

import android.content.Context;

import com.ixnovio.advertise.helper.KALog;
import com.tendcloud.appcpa.TalkingDataAppCpa;

import java.util.HashMap;

public class Kick9AppcpaManager {

	public static final String TAG = "Kick9AppcpaManager";
	/**
	 * Becomes true only in initialize and is never reset, so a later initialize call cannot turn
	 * reporting off.
	 */
	private boolean isAppCpaEnable = false;

	private Kick9AppcpaManager() {
		
	}
	
	private static Kick9AppcpaManager manager;
	
	public static Kick9AppcpaManager getInstance(){
		if(manager == null) {
			manager = new Kick9AppcpaManager();
		}
		return manager;
	}

	public void initialize(Context context) {
		// getIdentifier returns 0 when the resource is absent, which leaves reporting off; the
		// resource value must be exactly "1".
		int isAppcpaEnableId = context.getResources().getIdentifier("k9_appcpa_enable", "string", context.getPackageName());
		if (isAppcpaEnableId > 0) {
			final String isAppcpaEnable = context.getString(isAppcpaEnableId);
			if (isAppcpaEnable.equals("1")) {
				isAppCpaEnable = true;
			}
		}
		
		if (isAppCpaEnable) {
			int keyId = context.getResources().getIdentifier("k9_talkingdata_appcpa_key", "string", context.getPackageName());
			String key = context.getResources().getString(keyId);
			
			int chNameId = context.getResources().getIdentifier("k9_chname", "string", context.getPackageName());
			String appChannel = context.getResources().getString(chNameId);
			
			TalkingDataAppCpa.init(context, key, appChannel);
			
			KALog.w(TAG, "appcpa init...");
		}
	}

	public void onLogin(HashMap<String, Object> data) {
		if (isAppCpaEnable) {
			// Values are read through toString, so the map must hold this key; a missing entry
			// throws NullPointerException.
			String userId = data.get("userid").toString();
			TalkingDataAppCpa.onLogin(userId);
		}
	}

	public void onRegister(HashMap<String, Object> data) {
		if (isAppCpaEnable) {
			String userId = data.get("userid").toString();
			TalkingDataAppCpa.onRegister(userId);
		}
	}

	public void onPay(HashMap<String, Object> data) {
		if (isAppCpaEnable) {
			String userId = data.get("userid").toString();
			String orderId = data.get("orderid").toString();
			// The amount is parsed from its string form, so 600 or "600" both give 600, but "6.00"
			// throws NumberFormatException.
			int amount = Integer.parseInt(data.get("amount").toString());
			String currencyType = data.get("currency").toString();
			
			TalkingDataAppCpa.onPay(userId, orderId, amount, currencyType, "");
		}
	}
	
}

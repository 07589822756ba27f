/*
 * Facade for advertising hooks. initialize and the login, register and pay events pass straight to
 * the appcpa manager, while the application and activity lifecycle methods only log or do nothing.
 * The single instance is created on the first getInstance call.
 */
package com.ixnovio.platform.advertise;

import android.content.Context;
import android.content.Intent;

import com.ixnovio.advertise.helper.KALog;
import com.ixnovio.platform.advertise.appcpa.Kick9AppcpaManager;

import java.util.HashMap;

public class Kick9AdvertiseManager {
	
	public static final String TAG = "Kick9AdvertiseManager";

	private Kick9AdvertiseManager() {
		
	}
	
	private static Kick9AdvertiseManager manager;
	
	public static Kick9AdvertiseManager getInstance(){
		if(manager == null) {
			manager = new Kick9AdvertiseManager();
		}
		return manager;
	}

	public void applicationInit(Context context) {
		KALog.d(TAG,"kick9 application init...");
	}

	public void applicationDestroy(Context context) {
		
	}

	/**
	 * Must run before the event methods can have any effect, since the appcpa manager reads its
	 * enable flag here.
	 */
	public void initialize(Context context) {
		Kick9AppcpaManager.getInstance().initialize(context);

	}

	public void onCreate(Context context) {
		KALog.d(TAG,"Ad onCreate");
	}

	public void onStart(Context context) {
		KALog.d(TAG,"Ad onStart");
	}

	public void onResume(Context context) {
		KALog.d(TAG,"Ad onResume");
	}

	public void onStop(Context context) {
		KALog.d(TAG,"Ad onStop");
	}

	public void onPause(Context context) {
		KALog.d(TAG,"Ad onPause");
	}

	public void onRestart(Context context) {
		KALog.d(TAG,"Ad onRestart");
	}

	public void onDestroy(Context context) {
		KALog.d(TAG,"Ad onDestroy");
	}

	public void onNewIntent(Context context) {
		
	}

	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		
	}

	/**
	 * The map is passed through unchanged; the appcpa manager reads a "userid" entry from it, and
	 * onPay also reads "orderid", "amount" and "currency".
	 */
	public void onLogin(HashMap<String, Object> data) {
		KALog.d(TAG,"kick9 Login...");
		Kick9AppcpaManager.getInstance().onLogin(data);
	}

	public void onRegister(HashMap<String, Object> data) {
		KALog.d(TAG,"kick9 Register...");
		Kick9AppcpaManager.getInstance().onRegister(data);
	}

	public void onPay(HashMap<String, Object> data) {
		KALog.d(TAG,"kick9 Pay...");
		Kick9AppcpaManager.getInstance().onPay(data);
	}
	
}

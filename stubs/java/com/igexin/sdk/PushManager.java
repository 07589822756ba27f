// Stand-in for the Getui push SDK's PushManager: not the real SDK; lets the project's code run here.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * In place of the Getui service: initialize hands the app its client id the way Getui does, by a
 * broadcast to the app's own receiver (action ACTION_CLIENT_ID, string extra EXTRA_CLIENT_ID,
 * limited to the app's package). The client id is made from the package name, so it stays the same
 * for an app. setTag accepts the tags and answers 0 (success).
 */
public class PushManager {
	private static final String TAG = "PushManager";

	/** Action of the broadcast that carries the client id. */
	public static final String ACTION_CLIENT_ID = "com.igexin.sdk.action.CLIENT_ID";
	/** String extra holding the client id. */
	public static final String EXTRA_CLIENT_ID = "clientid";

	private static PushManager manager;

	private PushManager() {
	}

	public static synchronized PushManager getInstance() {
		if (manager == null) {
			manager = new PushManager();
		}
		return manager;
	}

	public void initialize(Context context) {
		String packageName = context.getPackageName();
		String clientId = UUID.nameUUIDFromBytes(packageName.getBytes(Charset.forName("UTF-8")))
				.toString().replace("-", "");
		Log.d(TAG, "initialize " + packageName + ", client id " + clientId);
		Intent intent = new Intent(ACTION_CLIENT_ID);
		intent.setPackage(packageName);
		intent.putExtra(EXTRA_CLIENT_ID, clientId);
		context.sendBroadcast(intent);
	}

	public int setTag(Context context, Tag[] tags) {
		StringBuilder names = new StringBuilder();
		for (Tag tag : tags) {
			names.append(' ').append(tag.getName());
		}
		Log.d(TAG, "setTag" + names);
		return 0;
	}
}

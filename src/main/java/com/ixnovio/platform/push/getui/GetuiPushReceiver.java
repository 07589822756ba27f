package com.ixnovio.platform.push.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixnovio.platform.helper.KLog;

/**
 * The game's side of Getui: receives the client id that Getui hands the app after
 * PushManager.initialize and keeps it in GetuiHelper, from where every login uploads it.
 * Declared in the manifest for the action "com.igexin.sdk.action.CLIENT_ID".
 */
public class GetuiPushReceiver extends BroadcastReceiver {
    private static final String TAG = "GetuiPushReceiver";

    /** String extra holding the client id. */
    public static final String EXTRA_CLIENT_ID = "clientid";

    @Override
    public void onReceive(Context context, Intent intent) {
        String clientId = intent.getStringExtra(EXTRA_CLIENT_ID);
        KLog.d(TAG, "client id: " + clientId);
        if (!TextUtils.isEmpty(clientId)) {
            GetuiHelper.getInstance().setClientId(clientId);
        }
    }
}

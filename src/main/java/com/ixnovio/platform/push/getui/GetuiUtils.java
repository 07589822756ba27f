/*
 * Gathers the stored Getui client id, user id and login token into a GetuiRequestModel, then has
 * GetuiHelper send the resulting URL. The utility itself is a lazily created singleton and keeps
 * no state of its own.
 */
package com.ixnovio.platform.push.getui;

import android.content.Context;
import android.text.TextUtils;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.helper.PreferenceUtils;

public class GetuiUtils {

    private static GetuiUtils mGetuiUtil = null;

    public static GetuiUtils init() {

        if (mGetuiUtil == null)
            mGetuiUtil = new GetuiUtils();

        return mGetuiUtil;
    }

    public void sendRegistrationIdToBackend() {

        GetuiHelper helper = GetuiHelper.getInstance();

        String getuiId = helper.getClientId();

        // Nothing is sent when the client id is empty, null, or the literal string "null".
        if (TextUtils.isEmpty(getuiId) || getuiId.equals("null"))
            return;

        Context context = KNPlatform.getInstance().getRootActivity();

        GetuiRequestModel model = new GetuiRequestModel();
        model.setBasicParams();

        // When either value was never stored, it is an empty string and is still placed in the URL
        // and signature.
        String userId = PreferenceUtils.loadString(context, "user_id", "");
        String token = PreferenceUtils.loadString(context, "login_token", "");
        model.setUserId(userId);
        model.setToken(token);

        model.setRegisterId(getuiId);
        helper.sendClientId(model.toUrl());

    }

    private GetuiUtils() {
    }
}

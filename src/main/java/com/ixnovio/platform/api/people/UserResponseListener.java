/*
 * Turns the JSON reply to a People user request into a User or an Error, after dismissing
 * People.loadingDialog on the UI thread. The error field selects the outcome. A value of 0 with a
 * user object builds a User. Values 1 to 19 open a dialog wired to UpdateSessionListener. Other
 * values pass the server code and msg through, and a missing field or missing user gives code -2.
 * Results go to the static People.listener, not to a listener held here.
 */
package com.ixnovio.platform.api.people;

import android.app.Activity;

import com.ixnovio.platform.KNPlatform;
import com.android.volley.Response;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.resource.KNPlatformResource;

import org.json.JSONObject;

class UserResponseListener implements Response.Listener<JSONObject>  {


    /**
     * Used for the UI-thread dismiss and as the error dialog's context. The -2 messages instead
     * read resources through the root activity.
     */
    private final Activity activity;

    UserResponseListener(Activity activity) {

        this.activity = activity;

    }

    @Override
    public void onResponse(JSONObject response) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    People.loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        KLog.d("People", response.toString());

        if (response.has("error")) {

            int error = response.optInt("error");

            // Example: error 7 opens the dialog with msg and calls no listener method. Error 20 or
            // -1 falls to the last branch and reaches onError with that code.
            if (error > 0 && error < 20 ) {
                final String msg = response.optString("msg");
                CommonDialog.onErrorCodeWithCallback(activity, msg, new UpdateSessionListener(activity), false);
            } else if (error == 0) {
                // optJSONObject returns null when user is absent or is not an object, which leads
                // to the -2 error.
                JSONObject u = response.optJSONObject("user");

                if (u == null || u.equals("null")) {
                    com.ixnovio.platform.api.Error e = new com.ixnovio.platform.api.Error();
                    e.setCode(-2);
                    e.setMessage(KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(), "k9_openapi_unknown_response"));
                    People.listener.onError(e);
                } else {
                    User user = new User();
                    // optString returns an empty string for a missing field, so a partial user
                    // object still produces a User.
                    user.setSex(u.optString("sex"));
                    user.setBirthday(u.optString("birthday"));
                    user.setThumb(u.optString("thumb"));
                    user.setNickname(u.optString("nickname"));
                    user.setUserId(u.optString("user_id"));

                    People.listener.onComplete(user);
                }

            } else {

                com.ixnovio.platform.api.Error e = new com.ixnovio.platform.api.Error();
                e.setCode(response.optInt("error"));
                e.setMessage(response.optString("msg"));

                People.listener.onError(e);
            }

        } else {

            com.ixnovio.platform.api.Error e = new com.ixnovio.platform.api.Error();
            e.setCode(-2);
            e.setMessage(KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(), "k9_openapi_unknown_response"));

            People.listener.onError(e);

        }
    }
}

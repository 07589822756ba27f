/*
 * Fetches a user profile, either for a given kuid or for the signed-in user through the literal
 * kuid "me", and saves the player's role and server details to preferences. Both fetch entry
 * points first refresh the session when the last session request failed, report code -4 if that
 * refresh fails, and otherwise call _getUser. _getUser stores the caller's listener in the static
 * listener field, shows the static loadingDialog on the UI thread and queues a
 * CustomVolleyRequest. Its reply goes to UserResponseListener, which dismisses the dialog and
 * reports through that field. Network errors dismiss the dialog and hand off to a reconnect
 * callback that can resend the request.
 */
package com.ixnovio.platform.api.people;

import android.app.Activity;

import com.ixnovio.platform.KNPlatform;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixnovio.platform.api.requestmodel.GetPeopleModel;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.helper.ui.CustomProgressDialog;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;

public class People {

    private static final String TAG = "People";
    /**
     * DismissLoadingRunnable, UserResponseListener and the inline error handlers all dismiss this
     * field. Each request replaces it, so only the dialog from the most recent show can be
     * dismissed through it.
     */
    static CustomProgressDialog loadingDialog;

    /**
     * UserResponseListener delivers parsed results through this field. _getUser overwrites it on
     * every call, so when requests overlap, each response reaches the listener stored last.
     */
    static GetPeopleListener listener;

    /**
     * 用于获取他人用户信息
     * @param kuid 用户kuid
     * @param listener 获取他人信息监听器
     */
    public static void getUser(final String kuid, final GetPeopleListener listener) {

        // isSessionRequestFailed decides whether the stored session is used as is or refreshed
        // first. Both branches reach _getUser with the same kuid.
        if(!LoginController.getInstance().isSessionRequestFailed()) {
            _getUser(kuid, listener);
        }else {

            LoginController.getInstance().updateSessionId(new LoginController.UpdateSessionIdListener() {
                @Override
                public void onComplete() {

                    _getUser(kuid, listener);

                }

                @Override
                public void onError() {
                    com.ixnovio.platform.api.Error error = new com.ixnovio.platform.api.Error();
                    // Code -4 marks a failed session refresh. The message comes from a platform
                    // string resource, looked up through the root activity.
                    error.setCode(-4);
                    error.setMessage(KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(), "k9_openapi_session_udpate_failed"));
                    listener.onError(error);
                }
            });
        }
    }

    /**
     * 保存玩家的角色与服务器信息
     * @param extras 包含玩家信息的字典，key为gameRoleId、gameRoleName、gameRoleLevel、gameServerId和gameServerName
     */
    public static void submitExtras(HashMap<String,String> extras) {

        // Preferences need a Context, so nothing is saved while there is no root activity or while
        // it is finishing. In that case the extras are dropped without notice.
        if (KNPlatform.getInstance().getRootActivity() == null)
            return;

        if (KNPlatform.getInstance().getRootActivity().isFinishing()) {
            return;
        }

        // HashMap.get returns null for a missing key, so an absent entry passes null to
        // saveString. Keys other than the five read here are ignored.
        PreferenceUtils.saveString(KNPlatform.getInstance().getRootActivity(), PreferenceUtils.PREFS_PEOPLE_ROLEID, extras.get("gameRoleId"));
        PreferenceUtils.saveString(KNPlatform.getInstance().getRootActivity(), PreferenceUtils.PREFS_PEOPLE_ROLENAME, extras.get("gameRoleName"));
        PreferenceUtils.saveString(KNPlatform.getInstance().getRootActivity(), PreferenceUtils.PREFS_PEOPLE_ROLELEVEL, extras.get("gameRoleLevel"));
        PreferenceUtils.saveString(KNPlatform.getInstance().getRootActivity(), PreferenceUtils.PREFS_PEOPLE_ZONEID, extras.get("gameServerId"));
        PreferenceUtils.saveString(KNPlatform.getInstance().getRootActivity(), PreferenceUtils.PREFS_PEOPLE_ZONENAME, extras.get("gameServerName"));

    }

    /**
     * 用于获取当前的用户信息
     * @param listener 获取当前的用户信息监听器
     */
    public static void getCurrentUser(final GetPeopleListener listener) {

        if(!LoginController.getInstance().isSessionRequestFailed()) {
            // Same flow as getUser, but it passes the literal kuid "me" in place of a
            // caller-supplied id.
            _getUser("me", listener);
        }else {
            LoginController.getInstance().updateSessionId(new LoginController.UpdateSessionIdListener() {
                @Override
                public void onComplete() {
                    _getUser("me", listener);
                }

                @Override
                public void onError() {
                    com.ixnovio.platform.api.Error error = new com.ixnovio.platform.api.Error();
                    error.setCode(-4);
                    error.setMessage(KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(), "k9_openapi_session_udpate_failed"));
                    listener.onError(error);
                }
            });
        }

    }

    private static void _getUser(String kuid, final GetPeopleListener listener) {

        // This must be set before the request is queued, because UserResponseListener reports
        // through this static field rather than through the parameter.
        People.listener = listener;

        final GetPeopleModel userModel = new GetPeopleModel();
        userModel.setBasicParams();
        userModel.setKuid(kuid);

        // The uid and session id are read from VariableManager at call time, so a session id
        // refreshed just before this call is the one sent.
        userModel.setUid(VariableManager.getInstance().getUserId());
        userModel.setSessionId(VariableManager.getInstance().getSessionId());

        KLog.d(TAG, userModel.toUrl());

        // This needs a live root activity: a null one fails at getApplicationContext before any
        // dialog is shown or any request is sent.
        final Activity activity = KNPlatform.getInstance().getRootActivity();

        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());

        // Dialog work is posted to the UI thread because _getUser can run from the session-refresh
        // callback. If show throws, the exception is only printed and the request is still sent.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog = new CustomProgressDialog(activity);
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                try {
                    loadingDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                KLog.e(TAG, error.toString());

                // The dialog is dismissed first, so it does not stay up while the reconnect
                // handling runs.
                activity.runOnUiThread(new DismissLoadingRunnable());

                NetworkResponse response = error.networkResponse;

                // The reconnect callback's onComplete rebuilds and resends the request. Its
                // onError reports code -4 with the unknown-response message.
                CustomVolleyRequest.onNetworkResponse(activity, response, null, new CustomVolleyRequest.OnNetworkReconnectListener() {

                    @Override
                    public void onComplete() {
                        // The root activity is read again here, so the retry's dialog, error
                        // messages and UserResponseListener use whichever activity is current at
                        // that point, not the one captured on the first attempt.
                        Activity activity = KNPlatform.getInstance().getRootActivity();

                        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                loadingDialog = new CustomProgressDialog(KNPlatform.getInstance().getRootActivity());
                                loadingDialog.setCancelable(false);
                                loadingDialog.setCanceledOnTouchOutside(false);
                                try {
                                    loadingDialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // The retry model is rebuilt from scratch with the current uid and session
                        // id, in the same steps as the first attempt.
                        final GetPeopleModel userModel = new GetPeopleModel();
                        userModel.setBasicParams();
                        userModel.setKuid(kuid);
                        userModel.setUid(VariableManager.getInstance().getUserId());
                        userModel.setSessionId(VariableManager.getInstance().getSessionId());

                        KLog.d(TAG, userModel.toUrl());

                        // This retry's error listener does not reconnect again: it ends the flow
                        // with code -4 and calls the listener parameter directly, not the static
                        // field.
                        Response.ErrorListener errorListener = new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                KLog.e(TAG, error.toString());

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            loadingDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                String result = "";

                                // A TimeoutError yields the server-busy message. Any other Volley
                                // error yields the unknown-response message, and both carry code
                                // -4.
                                if (error instanceof TimeoutError) {
                                    result = KNPlatformResource.getInstance().getString(activity, "k9_openapi_server_busy");
                                } else {
                                    result = KNPlatformResource.getInstance().getString(activity, "k9_openapi_unknown_response");
                                }
                                com.ixnovio.platform.api.Error e = new com.ixnovio.platform.api.Error();
                                e.setMessage(result);
                                e.setCode(-4);
                                listener.onError(e);

                            }
                        };

                        // Success is handled by a new UserResponseListener, exactly as on the
                        // first attempt, so it still reports through People.listener.
                        CustomVolleyRequest customVolleyRequest = new CustomVolleyRequest(userModel.toUrl(), new HashMap<String, String>(), new UserResponseListener(activity), errorListener);

                        mQueue.add(customVolleyRequest);

                    }

                    @Override
                    public void onError() {
                        com.ixnovio.platform.api.Error error = new com.ixnovio.platform.api.Error();
                        error.setCode(-4);
                        // This onError belongs to the first attempt's callback, so it uses the
                        // activity captured by _getUser.
                        error.setMessage(KNPlatformResource.getInstance().getString(activity, "k9_openapi_unknown_response"));
                        listener.onError(error);
                    }
                });

            }
        };

        // The URL logged above is the one sent. Success and failure arrive through the two
        // listeners built here.
        CustomVolleyRequest customVolleyRequest = new CustomVolleyRequest(userModel.toUrl(), new HashMap<String, String>(), new UserResponseListener(activity), errorListener);

        mQueue.add(customVolleyRequest);

    }

    /**
     * These are the callbacks for both fetch entry points. Server error codes 1 to 19 open a
     * dialog in UserResponseListener instead of calling either method.
     */
    public interface GetPeopleListener {

        /**
         * 获取用户信息成功后的回调方法
         * @param user 用户信息
         */
        public void onComplete(User user);

        /**
         * 获取用户信息失败后的回调方法
         * @param error 错误信息
         */
        public void onError(com.ixnovio.platform.api.Error error);

    }
}

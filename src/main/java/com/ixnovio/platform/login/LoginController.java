/*
 * Runs every login and logout flow against the server, plus a periodic session-id refresh, as a
 * process-wide singleton. Each flow fills a request model, sends its toUrl() as a Volley GET, and
 * handles the JSON reply in a listener. On success the login flows write the same keys to
 * preferences and to VariableManager. They then fire the registered LOGIN callback and analytics.
 * Progress UI is driven either by message codes posted to a caller's Handler or by the shared
 * loadingDialog field. logout() clears local state whatever the server answers.
 * scheduleSessionUpdate() drives updateSessionId() from a Timer, and isSessionRequestFailed
 * records the last outcome.
 */
package com.ixnovio.platform.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNInitConfiguration.KNPlatformServerMode;
import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformListener;
import com.ixnovio.platform.advertise.Kick9AdvertiseManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.channel.Channel;
import com.ixnovio.platform.channel.ChannelRequestModel;
import com.ixnovio.platform.channel.Kick9ChannelManager;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.SdcardHelper;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CustomProgressDialog;
import com.ixnovio.platform.helper.ui.UIUtils;
import com.ixnovio.platform.lang.PlatformNotInitException;
import com.ixnovio.platform.login.infoupload.InfoUploadController;
import com.ixnovio.platform.login.infoupload.InfoUploadModel.GENDER;
import com.ixnovio.platform.login.model.AccountLoginModel;
import com.ixnovio.platform.login.model.EasyLoginModel;
import com.ixnovio.platform.login.model.LogoutModel;
import com.ixnovio.platform.login.model.SessionIdModel;
import com.ixnovio.platform.login.model.ThirdLoginRequestModel;
import com.ixnovio.platform.login.model.TokenLoginModel;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Each public entry point only queues a request and returns. Every visible effect (preferences,
 * VariableManager, callbacks, dialogs) happens later in the response or error listener, so callers
 * must not read session state right after a call returns.
 */
public class LoginController {
    private static final String TAG = "LoginController";
    private static final long expireTime = 60 * 60; // 1h, unit second
    private static LoginController instance;
    private BindView bindView;
    /**
     * Progress dialog shared by loginByToken and channelLogin. It holds only the most recently
     * created dialog, and both flows dismiss whatever it refers to when their reply arrives.
     * logout_ uses its own local dialog and never touches this field.
     */
    CustomProgressDialog loadingDialog;
    /**
     * Created as a non-daemon Timer (false) but nothing is scheduled on it until
     * scheduleSessionUpdate(false) replaces it. scheduleSessionUpdate(true) and clear() cancel it
     * and set it to null.
     */
    private Timer timer = new Timer(false);
    /**
     * Starts true, so isSessionRequestFailed() reports failure until an updateSessionId reply
     * carries error 0. Only that case sets it false. Network errors, a missing "error" key and
     * error values outside 0..19 set it back to true.
     */
    private boolean isSessionRequestFailed = true;

    private LoginController() {
    }

    /**
     * Lazy singleton. The lock covers only creation of the instance; the fields are read and
     * written from listener and timer threads without it.
     */
    public static synchronized LoginController getInstance() {
        if (instance == null) {
            instance = new LoginController();
        }
        return instance;
    }
    
    /**
     * Server-side logout for the non-channel build. It needs a stored login_token and user_id and
     * throws PlatformNotInitException before any network work if either is missing. Both the
     * success and the error listener clear local user data and fire the LOGOUT callback, so the
     * device is logged out even when the server cannot be reached.
     */
    public void logout_(final Activity activity, final Handler handler) {
        String loginToken = PreferenceUtils.loadString(activity, "login_token", "");
        String uid = PreferenceUtils.loadString(activity, "user_id", "");
        // TextUtils.isEmpty treats null and "" the same, and both loads default to "", so a
        // cleared preference store always takes this branch.
        if(TextUtils.isEmpty(loginToken) || TextUtils.isEmpty(uid)) {
            throw new PlatformNotInitException("Not invoke KNPlatform.login(...) yet");
        }
        
        LogoutModel model = new LogoutModel();
        model.setBasicParams();
        model.setUid(uid);
        model.setLoginToken(loginToken);
        
        KLog.d(TAG, model.toUrl());
        
        // The queue is fetched with the application context rather than the activity, unlike the
        // login flows below.
        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
        // The dashboard activity shows progress through its own Handler codes and is finished once
        // the reply arrives. Any other activity gets a local CustomProgressDialog and stays open.
        if(activity instanceof KNPlatformDashboardActivity) {
            handler.sendEmptyMessage(KNPlatformDashboardActivity.SHOW_PROGRESS_DIALOG);
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
                    // Order matters: progress is hidden first, then preferences and cookies are
                    // wiped, then the activity is finished. The LOGOUT callback runs last, after
                    // local state is already empty.
                    clearUserInfo(activity);
                    activity.finish();

                    // The callback is looked up when the reply arrives, not when the request is
                    // sent, so a callback registered in between is still used.
                    KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGOUT);
                    if (callback != null) {
                        // finishLogout is posted to the root activity's UI thread instead of being
                        // run inside the listener. It therefore runs after this listener returns.
                        KNPlatform.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.finishLogout();
                            }
                        });
                    }
                    error.printStackTrace();
                }
            };
            // Casting null to JSONObject picks the JsonObjectRequest constructor that takes a JSON
            // body. This makes the call a GET with no body, and all parameters travel in the URL
            // from toUrl().
            mQueue.add(new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply body is only logged. Whatever the server reports, the same
                        // local logout follows.
                        KLog.d(TAG, response.toString());
                        
                        handler.sendEmptyMessage(KNPlatformDashboardActivity.HIDE_PROGRESS_DIALOG);
                        clearUserInfo(activity);
                        activity.finish();

                        KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGOUT);
                        if (callback != null) {
                            KNPlatform.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.finishLogout();
                                }
                            });
                        }
                    }
                }, errorListener));
        } else {
            // This local final dialog shadows the loadingDialog field, so the logout progress
            // never interferes with a token or channel login in flight.
            final CustomProgressDialog loadingDialog = new CustomProgressDialog(activity);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            // show() is wrapped because it throws if the activity's window can no longer take a
            // dialog. The request is still sent in that case.
            try {
                loadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // Dismissal is guarded for the same reason as show(): the activity may
                        // have gone away while the request was pending.
                        loadingDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    
                    clearUserInfo(activity);

                    KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGOUT);
                    if (callback != null) {
                        KNPlatform.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.finishLogout();
                            }
                        });
                    }
                    error.printStackTrace();
                }
            };
            mQueue.add(new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // As in the dashboard branch, the reply content does not change the
                        // outcome. Only the activity is left open here.
                        KLog.d(TAG, response.toString());
                        
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        
                        clearUserInfo(activity);

                        KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGOUT);
                        if (callback != null) {
                            KNPlatform.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.finishLogout();
                                }
                            });
                        }
                    }
                }, errorListener));
        }
    }
    
    /**
     * Public logout entry point. It throws unless KNPlatform has been initialised. When the
     * Channel pid differs from the fixed placeholder value, logout is handed to the channel
     * manager; otherwise logout_ talks to the server. The login flows call this with a null
     * handler after token errors.
     */
    public void logout(final Activity activity, final Handler handler) {
        if (!KNPlatform.getInstance().isInit()) {
            throw new PlatformNotInitException("Not invoke KNPlatform.init(...) yet");
        }
        // A new Channel is built on every call, so the pid comparison reflects whatever Channel
        // reports at that moment.
        if(!(new Channel().getPid().equals("kick9_channel_place_holder"))) {
            Kick9ChannelManager.getInstance().logout(activity, handler);
        } else {
            logout_(activity, handler);
        }
    }
    
    /**
     * Wipes the whole preference store, not only the login keys. That includes "bind_time", so the
     * weak-account bind prompt throttle starts over after any logout.
     */
    private void clearUserInfo(Context context) {
        // clear user info
        PreferenceUtils.clearPreference(context);
        // Resets the in-memory weak flag that the login flows set from the server's "isweak"
        // field.
        VariableManager.getInstance().setWeakAccount(false);
        // clear all cookies
        CookieManager cm = CookieManager.getInstance();
        // removeAllCookie() clears every WebView cookie in the app. The sync below flushes that
        // removal to storage.
        cm.removeAllCookie();
        // CookieSyncManager.getInstance() throws IllegalStateException unless createInstance() has
        // run, so creation must stay before the sync call.
        CookieSyncManager.createInstance(KNPlatform.getInstance().getRootActivity());
        CookieSyncManager.getInstance().sync();
    }

    /**
     * the end of login section, and get login token
     * @param uname: username
     * @param pwd: password
     */
    public void loginByAccount(final Activity activity, final Handler handler, final String uname, final String pwd, final boolean isAsyncLogin) {
        // Logs in with a username and password. The request goes out at once, and the reply is
        // turned into the stored session described in the overview.
        AccountLoginModel model = new AccountLoginModel();
        model.setBasicParams();
        model.setUsername(uname);
        model.setPassword(pwd);
        
        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
        // The "k9_autologin" string resource is looked up by name at call time. "1" selects the
        // login Activity's message codes and anything else the login dialog's. The same lookup is
        // repeated inside each listener.
        String oneclicklogin = activity.getString(activity.getResources().getIdentifier("k9_autologin", "string", activity.getPackageName()));
        // isAsyncLogin suppresses every UI step of this flow: no progress messages, no error
        // dialogs, no activity finish and no bind prompt.
        if(!isAsyncLogin) {
            if("1".equals(oneclicklogin)) {
                handler.sendEmptyMessage(KNPlatformLoginActivity.SHOW_PROGRESS_DIALOG);
            } else {
                handler.sendEmptyMessage(KNPlatformLoginDialog.SHOW_PROGRESS_DIALOG);
            }
        }
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The resource is read again here so this listener picks the same Activity or
                // dialog codes as the request side.
                String oneclicklogin = activity.getString(activity.getResources().getIdentifier("k9_autologin", "string", activity.getPackageName()));
                if(!isAsyncLogin) {
                    if("1".equals(oneclicklogin)) {
                        handler.sendEmptyMessage(KNPlatformLoginActivity.HIDE_PROGRESS_DIALOG);
                    } else {
                        handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
                    }
                    // The generic request-error dialog is only shown for interactive logins. Async
                    // failures are only printed.
                    CommonDialog.onRequsetError(activity);
                }
                error.printStackTrace();
            }
        };
        mQueue.add(new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Same resource lookup as above, repeated for the success path.
                    String oneclicklogin = activity.getString(activity.getResources().getIdentifier("k9_autologin", "string", activity.getPackageName()));
                    if(!isAsyncLogin) {
                        if("1".equals(oneclicklogin)) {
                            handler.sendEmptyMessage(KNPlatformLoginActivity.HIDE_PROGRESS_DIALOG);
                            // In Activity mode the login activity is finished before the status is
                            // examined, so it closes for any reply, including an error status.
                            activity.finish();
                        } else {
                            handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
                        }
                    }
                    
                    KLog.d(TAG, response.toString());
                    // Expected shape is {"status":{"error":int,"msg":...,...}}. A reply without
                    // "status", or a status without both "error" and "msg", is treated as a server
                    // error.
                    if(response.has("status")) {
                        JSONObject status = response.optJSONObject("status");
                        if(!status.has("error") || !status.has("msg")) {
                            if(!isAsyncLogin) {
                                CommonDialog.onServerError(activity);
                            }
                            return;
                        }
                        
                        // error 0 is the only success code. Every other value falls to the else
                        // branch near the end of this listener.
                        if(status.optInt("error") == 0) { // login success
                            String uid = status.optString("uid");
                            String nickname = status.optString("nickname");
                            String message = status.optString("msg");
                            String token = status.optString("login_token");
                            String expire_t1 = status.optString("expire_t1");
                            String sid = status.optString("session_id");
                            String expire_t2 = status.optString("expire_t2");
                            // optInt gives 0 when "isweak" is absent, which counts as not weak.
                            // optDouble gives NaN when the limit is absent, and every comparison
                            // with NaN is false.
                            int isWeak = status.optInt("isweak");
                            double limit = status.optDouble("weak_pop_time_limit");
                            // The app id comes from VariableManager, not from the reply, so it
                            // records which app the stored session belongs to.
                            PreferenceUtils.saveString(activity, "app_id", VariableManager.getInstance().getAppId());
                            PreferenceUtils.saveString(activity, "user_id", uid);
                            PreferenceUtils.saveString(activity, "nickname", nickname);
                            PreferenceUtils.saveString(activity, "login_token", token);
                            PreferenceUtils.saveString(activity, "token_expire_time", expire_t1);
                            PreferenceUtils.saveString(activity, "message", message);
                            VariableManager.getInstance().setUserId(uid);
                            VariableManager.getInstance().setToken(token);
                            VariableManager.getInstance().setNickname(nickname);
                            VariableManager.getInstance().setSessionId(sid);
                            // expire_t2 comes from optString, so a missing or non-numeric value
                            // makes Long.valueOf throw NumberFormatException. The callback and
                            // every step after this line would then be skipped.
                            VariableManager.getInstance().setSessionExpireTime(Long.valueOf(expire_t2));
                            
                            // finishLogin is called directly on the listener's thread with the
                            // server's uid, nickname and session id. logout instead posts its
                            // callback through runOnUiThread.
                            KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGIN);
                            if(callback != null) {
                                callback.finishLogin(uid, nickname, sid);
                            }
                            
                            LYPlatformAnalytics.onUserLogin(activity, uid);
                            // The advertise manager is told about the login only when the
                            // configured server mode is PRODUCTION.
                            if(KNPlatform.getInstance().getConfiguration().getServerMode() == KNPlatformServerMode.PRODUCTION) {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("userid", uid);
                                Kick9AdvertiseManager.getInstance().onLogin(params);
                            }
                            
                            LYPlatformAnalytics.onEvent(activity, "login_by_kick9_account", null);
                            LYPlatformAnalytics.onEvent(activity, "enter_kick9", null);
                            
                            // A weak account only triggers the bind prompt for interactive logins.
                            // An async weak login still sets the flag in the else branch below,
                            // but to false, because that branch tests both conditions together.
                            if(!isAsyncLogin && isWeak == 1) {
                                // deal with weak account
                                VariableManager.getInstance().setWeakAccount(true);
                                // "bind_time" is the wall-clock millisecond time the bind prompt
                                // was last posted. 0 means never, or wiped by clearUserInfo.
                                final Long bindTime = PreferenceUtils.loadLong(activity, "bind_time", 0L);
                                final Long nowTime = System.currentTimeMillis();
                                if(bindTime != 0) {
                                    Long elapsedTime = nowTime - bindTime;
                                    // Milliseconds become hours by dividing by 3,600,000. A prompt
                                    // 90 minutes ago gives 5,400,000 / 3,600,000 = 1.5.
                                    float hours = elapsedTime/(60 * 60 * 1000.0f);
                                    KLog.d(TAG, hours+"");
                                    KLog.d(TAG, limit+"");
                                    // Inclusive bound: with limit 2 a 1.5-hour gap skips the
                                    // prompt and just dismisses the dialog, while with limit 1 the
                                    // prompt is posted again. A NaN limit never matches, so the
                                    // prompt always follows.
                                    if(hours <= limit) {
                                        handler.sendEmptyMessage(KNPlatformLoginDialog.DISMISS_DIALOG);
                                        return;
                                    }
                                }
                                // The credentials that just succeeded are sent to the dialog's
                                // bind screen through the message data.
                                Bundle bundle1 = new Bundle();
                                bundle1.putString("account", uname);
                                bundle1.putString("pwd", pwd);
                                Message msg = new Message();
                                msg.what = KNPlatformLoginDialog.POP_EASY_BIND;
                                msg.setData(bundle1);
                                handler.sendMessage(msg);
                                // Saved after the prompt is posted, so the throttle window starts
                                // from this prompt.
                                PreferenceUtils.saveLong(activity, "bind_time", nowTime);
                            } else {
                                VariableManager.getInstance().setWeakAccount(false);
                                if(!isAsyncLogin) {
                                    handler.sendEmptyMessage(KNPlatformLoginDialog.DISMISS_DIALOG);
                                } else {
                                    // Async logins have no dialog to dismiss, so a toast is the
                                    // only visible sign of success.
                                    UIUtils.showToast();
                                }
                            }
                        } else {
                            // Error 31 drops the weak account cached on external storage, so the
                            // next easyLogin asks the server for a new one instead of reusing it.
                            if(status.optInt("error") == 31) { // invalid weak account
                                SdcardHelper.removeWeakAccount(activity);
                            }
                            if(!isAsyncLogin) {
                                // The server's message is passed through as is. optString yields
                                // "" when "msg" is absent.
                                CommonDialog.onErrorCode(activity, TextUtils.isEmpty(status.optString("msg")) ? "" : status.optString("msg"));
                            }
                        }
                    } else {
                        if(!isAsyncLogin) {
                            CommonDialog.onServerError(activity);
                        }
                    }
                }
            }, errorListener));
    }
    
    /**
     * Shows a retry dialog on the root activity, whose text comes from resources found by name.
     * Pressing its first button calls loginByToken again with the same token, uid and async flag.
     * Each failure builds a new dialog, so retries repeat for as long as the user keeps pressing
     * it, and they appear even for async logins.
     */
    private void retryLoginByToken(final String token, final String uid, final boolean isAsyncLogin) {
        String button = KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(), "k9_common_dialog_retry_text");
        String text = KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(), "k9_retry_by_network_error");
        new CommonDialog(KNPlatform.getInstance().getRootActivity(), button, "", text, false) {
            @Override
            public void onFirst() {
                loginByToken(token, uid, isAsyncLogin);
            }
        }.show();
    }
    
    /**
     * get session id
     * @param token: login token
     * @param uid: user id
     */
    public void loginByToken(final String token, final String uid, final boolean isAsyncLogin) {
        // Resumes a stored session from its login token and uid. Any transport error, malformed
        // reply or negative error code leads to retryLoginByToken. A positive error code logs out.
        // error 0 stores the new session exactly as loginByAccount does.
        TokenLoginModel model = new TokenLoginModel();
        model.setBasicParams();
        model.setLoginToken(token);
        model.setUid(uid);
        
        KLog.d(TAG, model.toUrl());
        
        // Everything here uses the root activity, not a caller's activity, so KNPlatform must
        // already hold a root activity before this is called.
        final Activity activity = KNPlatform.getInstance().getRootActivity();
        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity);
        
        // The dialog is created on the UI thread through runOnUiThread, so this method may be
        // called from any thread, including the retry dialog's button handler.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(!isAsyncLogin) {
                        loadingDialog = new CustomProgressDialog(activity);
                        loadingDialog.setCancelable(false);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                try {
                    // The dismissal is posted to the UI thread. The retry dialog below is built
                    // right away, without waiting for that post to run.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(!isAsyncLogin) {
                                    loadingDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Uses the method's own token and uid, so a retry repeats the exact request that
                // failed.
                retryLoginByToken(token, uid, isAsyncLogin);
                error.printStackTrace();
            }
        };
        mQueue.add(new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    KLog.d(TAG, response.toString());
                    // Dismissal is posted while parsing continues on this thread, so the dialog
                    // may still be on screen while the success steps below run.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(!isAsyncLogin) {
                                    loadingDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    
                    if(response.has("status")) {
                        JSONObject status = response.optJSONObject("status");
                        if(!status.has("error") || !status.has("msg")) {
                            // Here a malformed status leads to a retry prompt rather than the
                            // server-error dialog used by the other flows.
                            retryLoginByToken(token, uid, isAsyncLogin);
                            return;
                        }
                        
                        if(status.optInt("error") == 0) { // success
                            // These locals shadow the method's uid and token only inside this
                            // success block. The retry and logout branches further down still use
                            // the original arguments.
                            String uid = status.optString("uid");
                            String nickname = status.optString("nickname");
                            String message = status.optString("msg");
                            String token = status.optString("login_token");
                            String expire_t1 = status.optString("expire_t1");
                            String sid = status.optString("session_id");
                            String expire_t2 = status.optString("expire_t2");
                            int isWeak = status.optInt("isweak");
                            double limit = status.optDouble("weak_pop_time_limit");
                            PreferenceUtils.saveString(activity, "app_id", VariableManager.getInstance().getAppId());
                            PreferenceUtils.saveString(activity, "user_id", uid);
                            PreferenceUtils.saveString(activity, "nickname", nickname);
                            PreferenceUtils.saveString(activity, "login_token", token);
                            PreferenceUtils.saveString(activity, "token_expire_time", expire_t1);
                            PreferenceUtils.saveString(activity, "message", message);
                            VariableManager.getInstance().setUserId(uid);
                            VariableManager.getInstance().setToken(token);
                            VariableManager.getInstance().setNickname(nickname);
                            VariableManager.getInstance().setSessionId(sid);
                            VariableManager.getInstance().setSessionExpireTime(Long.valueOf(expire_t2));
                            // The weak flag is set here so the LOGIN callback below already sees
                            // it. The block further down sets it again to the same value.
                            if(isWeak == 1) {
                                VariableManager.getInstance().setWeakAccount(true);
                            } else {
                                VariableManager.getInstance().setWeakAccount(false);
                            }
                            
                            KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGIN);
                            if(callback != null) {
                                callback.finishLogin(uid, nickname, sid);
                            }
                            
                            LYPlatformAnalytics.onUserLogin(activity, uid);
                            
                            if(KNPlatform.getInstance().getConfiguration().getServerMode() == KNPlatformServerMode.PRODUCTION) {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("userid", uid);
                                Kick9AdvertiseManager.getInstance().onLogin(params);
                            }
                            
                            // Unlike loginByAccount, the toast is shown for both interactive and
                            // async token logins.
                            UIUtils.showToast();
                            
                            // The "pid" stored in preferences picks which provider-specific login
                            // event is logged. Any other or empty pid is logged as an account
                            // login.
                            String pid = PreferenceUtils.loadString(activity, "pid", "");
                            if(pid.equals(KNInitConfiguration.facebookPid)) {
                                LYPlatformAnalytics.onEvent(activity, "login_by_facebook", null);
                            } else if(pid.equals(KNInitConfiguration.twitterPid)) {
                                LYPlatformAnalytics.onEvent(activity, "login_by_twitter", null);
                            } else if(pid.equals(KNInitConfiguration.googlePlusPid)) {
                                LYPlatformAnalytics.onEvent(activity, "login_by_googleplus", null);
                            } else {
                                LYPlatformAnalytics.onEvent(activity, "login_by_kick9_account", null);
                            }
                            LYPlatformAnalytics.onEvent(activity, "enter_kick9", null);
                            
                            if(isWeak == 1) {
                                // 绑定强化
                                VariableManager.getInstance().setWeakAccount(true);
                                final Long bindTime = PreferenceUtils.loadLong(activity, "bind_time", 0L);
                                final Long nowTime = System.currentTimeMillis();
                                boolean isNeedPopBind = true;
                                if(bindTime != 0) {
                                    Long elapsedTime = nowTime - bindTime;
                                    float hours = elapsedTime/(60 * 60 * 1000.0f);
                                    // Strict bound, unlike the inclusive one in loginByAccount.
                                    // With limit 2 and a gap of exactly 2.0 hours this flow
                                    // prompts, while loginByAccount would not.
                                    if(hours < limit) { // popped recently, no need to bind now
                                        isNeedPopBind = false;
                                    }
                                }
                                if(isNeedPopBind) {
                                    // The cached weak account is stored as "name###password". The
                                    // prompt needs that cache, a non-async login, and both parts
                                    // non-empty.
                                    String account = SdcardHelper.loadWeakAccount(activity);
                                    if(!isAsyncLogin && !TextUtils.isEmpty(account)) {
                                        String[] acc =  account.split("###");
                                        final String uname = acc[0];
                                        final String pwd = acc[1];
                                        if(!uname.isEmpty() && !pwd.isEmpty()) {
                                            // getIdentifier returns 0 when the "k9_hide_dashboard"
                                            // resource does not exist, and that case is treated as
                                            // not hidden.
                                            int id = activity.getResources().getIdentifier("k9_hide_dashboard", "string", activity.getPackageName());
                                            if(id > 0) {
                                                String isHideDashboard = activity.getString(id);
                                                // Returning here also skips saving "bind_time", so
                                                // the throttle is not advanced when no dialog was
                                                // shown.
                                                if("1".equals(isHideDashboard)) { // hide dashboard, so there is no reason to show binding dialog
                                                    return;
                                                }
                                            }
                                            Dialog dialog = new Dialog(activity, KNPlatformResource.getInstance().getStyleResourceId(activity, "Theme.CommonDialog"));
                                            // BindView is given the server nickname and the cached
                                            // password. The cached user name is only checked for
                                            // being non-empty.
                                            BindView bindView = new BindView(activity, dialog, nickname, pwd);
                                            bindView.createView();
                                            dialog.setContentView(bindView.getFrameBound(), bindView.getParams());
                                            dialog.show();
                                            // Saved only once the dialog has actually been shown,
                                            // which starts the throttle window compared above.
                                            PreferenceUtils.saveLong(activity, "bind_time", nowTime);// save bind time
                                        }
                                    }
                                }
                            } else {
                                VariableManager.getInstance().setWeakAccount(false);
                            }
                        } else {
                            // Any positive code is treated as a dead token. logout() clears the
                            // stored session, so the next start has no token to resume.
                            if(status.optInt("error") >= 1) { // if token is invalid, need customer login action
                                logout(activity, null);
                            } else {
                                // Only negative codes reach here, and they get a retry prompt like
                                // transport errors.
                                retryLoginByToken(token, uid, isAsyncLogin);
                            }
                        }
                    } else {
                        retryLoginByToken(token, uid, isAsyncLogin);
                    }
                }
            }, errorListener));
    }
    
    /**
     * get easy login account
     */
    public void easyLogin(final Activity activity, final Handler handler, final boolean isAsyncLogin) {
        // Logs in a weak account. A cached account is reused through loginByAccount when its name
        // is exactly 8 characters and its password at least 6. For example "ab12cd34###secret1"
        // gives lengths 8 and 7 and goes straight to loginByAccount. Otherwise the server creates
        // a new account, which is cached for next time.
        String account = SdcardHelper.loadWeakAccount(activity);
        if(!TextUtils.isEmpty(account)) {
            String[] acc =  account.split("###");
            final String uname = acc[0];
            final String pwd = acc[1];
            if(uname.length() == 8 && pwd.length() >= 6) { // local cache is available, use local account for login .
                loginByAccount(activity, handler, uname, pwd, isAsyncLogin);
                // The return skips the easy-login request. All feedback for this path comes from
                // loginByAccount's own listeners.
                return;
            }
        }
        EasyLoginModel model = new EasyLoginModel();
        model.setBasicParams();
        
        KLog.d(TAG, model.toUrl());
        
        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity);
        // These use the login dialog's codes unconditionally; the "k9_autologin" switch in
        // loginByAccount is not consulted here.
        if(!isAsyncLogin) {
            handler.sendEmptyMessage(KNPlatformLoginDialog.SHOW_PROGRESS_DIALOG);
        }
        // A transport error only hides progress. No dialog and no retry follow, even for
        // interactive logins.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isAsyncLogin) {
                    handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
                }
                error.printStackTrace();
            }
        };
        mQueue.add(new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(!isAsyncLogin) {
                        handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
                    }

                    if(response.has("status")) {
                        JSONObject status = response.optJSONObject("status");
                        if(!status.has("error") || !status.has("msg")) {
                            // This flow shows the server-error dialog even for async logins,
                            // unlike loginByAccount.
                            CommonDialog.onServerError(activity);
                            return;
                        }
                        
                        if(status.optInt("error") == 0) { // success
                            String uid = status.optString("uid");
                            String nickname = status.optString("nickname");
                            String message = status.optString("msg");
                            String token = status.optString("login_token");
                            String expire_t1 = status.optString("expire_t1");
                            String sid = status.optString("session_id");
                            String expire_t2 = status.optString("expire_t2");
                            // "isweak" is read as a string here and compared with "1", so a
                            // missing field counts as not weak.
                            String isWeak = status.optString("isweak");
                            // The reply carries the newly created account name and password, which
                            // are handed to the dialog and cached below.
                            String pwd = status.optString("pwd");
                            String account = status.optString("account");
                            PreferenceUtils.saveString(activity, "app_id", VariableManager.getInstance().getAppId());
                            PreferenceUtils.saveString(activity, "user_id", uid);
                            PreferenceUtils.saveString(activity, "nickname", nickname);
                            PreferenceUtils.saveString(activity, "login_token", token);
                            PreferenceUtils.saveString(activity, "token_expire_time", expire_t1);
                            PreferenceUtils.saveString(activity, "message", message);
                            VariableManager.getInstance().setUserId(uid);
                            VariableManager.getInstance().setToken(token);
                            VariableManager.getInstance().setNickname(nickname);
                            VariableManager.getInstance().setSessionId(sid);
                            VariableManager.getInstance().setSessionExpireTime(Long.valueOf(expire_t2));
                            
                            if(isWeak.equals("1")) {
                                VariableManager.getInstance().setWeakAccount(true);
                            } else {
                                VariableManager.getInstance().setWeakAccount(false);
                            }

                            KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGIN);
                            if(callback != null) {
                                callback.finishLogin(uid, nickname, sid);
                            }
                            
                            LYPlatformAnalytics.onUserLogin(activity, uid);
                            
                            if(KNPlatform.getInstance().getConfiguration().getServerMode() == KNPlatformServerMode.PRODUCTION) {
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("userid", uid);
                                Kick9AdvertiseManager.getInstance().onLogin(params);
                            }
                            
                            // Interactive logins get a message with the new credentials so the
                            // dialog can show them to the user.
                            if(!isAsyncLogin) {
                                Message msg = new Message();
                                msg.what = KNPlatformLoginDialog.POP_EASY_LOGIN_FROM_SNS;
                                Bundle data = new Bundle();
                                data.putString("account", account);
                                data.putString("pwd", pwd);
                                msg.setData(data);
                                handler.sendMessage(msg);
                            }
                            
                            // save weak account
                            PreferenceUtils.saveString(activity, "password", pwd);
                            // Persisting the account to external storage is what lets the next
                            // easyLogin take the cached-account path at the top of this method.
                            SdcardHelper.saveWeakAccount(activity, account, pwd);
                            
                            // The registration event is logged even for async logins, since it
                            // sits outside the isAsyncLogin check.
                            LYPlatformAnalytics.onEvent(activity, "enter_kick9", null);
                            LYPlatformAnalytics.onEvent(activity, "register_by_weak_account", null);
                        } else {
                            // Error codes 1..19 or 28 reset only when a cached weak account
                            // exists. For example, a cached name of 7 characters skips the cache
                            // path, the server answers 12, the cache is removed and, if
                            // interactive, easyLogin runs again. The cache is now empty, so a
                            // second such error shows the error dialog instead of recursing.
                            if(((status.optInt("error") >= 1 && status.optInt("error") < 20) || status.optInt("error") == 28) && !TextUtils.isEmpty(SdcardHelper.loadWeakAccount(activity))) { // token error, remove local one and re-get one
                                SdcardHelper.removeWeakAccount(activity);
                                if(!isAsyncLogin) {
                                    // The retry happens only for interactive logins. An async
                                    // login just loses the cache and stops.
                                    easyLogin(activity, handler, isAsyncLogin);
                                }
                            } else {
                                if(!isAsyncLogin) {
                                    // Shown only for interactive logins, with the server's msg or
                                    // "".
                                    CommonDialog.onErrorCode(activity, TextUtils.isEmpty(status.optString("msg")) ? "" : status.optString("msg"));
                                }
                            }
                        }
                    } else {
                        CommonDialog.onServerError(activity);
                    }
                }
            }, errorListener));
    }

    /**
     * Completes a login for a distribution channel from parameters the channel supplies. It always
     * shows progress through the shared loadingDialog, and on success finishes the given activity
     * and shows a toast. Codes 1..19 log out; any other non-zero code shows the server's message.
     */
    public void channelLogin(final Activity activity, HashMap<String, Object> params) {
        final ChannelRequestModel model = new ChannelRequestModel();
        model.setBasicParams();

        // The channel's parameters are copied into the model as given; no keys are checked here.
        model.setParams(params);

        KLog.d(TAG, model.toUrl());

        final RequestQueue mQueue = NetworkHelper.getRequestQueue(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingDialog = new CustomProgressDialog(activity);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A transport error only dismisses the dialog. No message or retry follows.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
                error.printStackTrace();
            }
        };
        mQueue.add(new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        KLog.d(TAG, response.toString());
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

                        if(response.has("status")) {
                            JSONObject status = response.optJSONObject("status");
                            // A malformed reply gets the server-error dialog, shown on the
                            // activity while the dismissal is still pending on the UI thread.
                            if(!status.has("error") || !status.has("msg")) {
                                CommonDialog.onServerError(activity);
                                return;
                            }

                            if(status.optInt("error") == 0) { // login success
                                String uid = status.optString("uid");
                                String nickname = status.optString("nickname");
                                String message = status.optString("msg");
                                String token = status.optString("login_token");
                                String expire_t1 = status.optString("expire_t1");
                                String sid = status.optString("session_id");
                                String expire_t2 = status.optString("expire_t2");
                                String isWeak = status.optString("isweak");
                                PreferenceUtils.saveString(activity, "app_id", VariableManager.getInstance().getAppId());
                                PreferenceUtils.saveString(activity, "user_id", uid);
                                PreferenceUtils.saveString(activity, "nickname", nickname);
                                PreferenceUtils.saveString(activity, "login_token", token);
                                PreferenceUtils.saveString(activity, "token_expire_time", expire_t1);
                                PreferenceUtils.saveString(activity, "message", message);

                                VariableManager.getInstance().setUserId(uid);
                                VariableManager.getInstance().setToken(token);
                                VariableManager.getInstance().setNickname(nickname);
                                VariableManager.getInstance().setSessionId(sid);
                                VariableManager.getInstance().setSessionExpireTime(Long.valueOf(expire_t2));
                                // As in easyLogin, "isweak" is compared as a string.
                                if(isWeak.equals("1")) {
                                    VariableManager.getInstance().setWeakAccount(true);
                                } else {
                                    VariableManager.getInstance().setWeakAccount(false);
                                }


                                KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGIN);
                                if(callback != null) {
                                    callback.finishLogin(uid, nickname, sid);
                                }

                                LYPlatformAnalytics.onUserLogin(activity, uid);

                                if(KNPlatform.getInstance().getConfiguration().getServerMode() == KNPlatformServerMode.PRODUCTION) {
                                    // This local map shadows the method's params argument inside
                                    // the listener and holds only the user id for the advertise
                                    // manager.
                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("userid", uid);
                                    Kick9AdvertiseManager.getInstance().onLogin(params);
                                }

                                // add event
                                // get channel pid, and add it into event, all channel is the same event id
                                String pid = (new Channel()).getPid();
                                // Every channel logs the same event name. The channel pid travels
                                // as a parameter so the channels can be told apart.
                                HashMap<String, String> map =new HashMap<String, String>();
                                map.put("pid", pid);

                                LYPlatformAnalytics.onEvent(activity, "enter_kick9", null);
                                LYPlatformAnalytics.onEvent(activity, "login_by_channel", map);
                                // The activity is finished before the toast, so the toast cannot
                                // depend on this activity's window.
                                activity.finish();

                                UIUtils.showToast();
                            } else {
                                // Codes 1..19 mean the token is no longer valid. Negative codes
                                // and codes of 20 and above show the server's message instead.
                                if(status.optInt("error") >= 1 && status.optInt("error") < 20) { // if token is invalid, need customer login action
                                    logout(activity, null);
                                } else {
                                    CommonDialog.onErrorCode(activity, TextUtils.isEmpty(status.optString("msg")) ? "" : status.optString("msg"));
                                }
                            }
                        } else {
                            CommonDialog.onServerError(activity);
                        }
                    }
                }, errorListener));
    }
    
    /**
     * Logs in with an account from a third-party provider identified by pid. params may hold
     * "puid", "nickname", "thumb" and "gender" as Strings and an optional "handler". Empty values
     * are left off the model, and a missing handler only removes progress and dismiss messages;
     * error dialogs still appear.
     */
    public void thirdPartyLogin(final Activity activity, final HashMap<String, Object> params, String pid) {
        ThirdLoginRequestModel model = new ThirdLoginRequestModel();
        model.setBasicParams();
        model.setPid(pid);
        
        // These casts expect String values. A value of another type under these keys throws
        // ClassCastException before any request is sent.
        String puid = (String)params.get("puid");
        String nickname = (String)params.get("nickname");
        String thumb = (String)params.get("thumb");
        String gender = (String)params.get("gender");
        
        if(!TextUtils.isEmpty(puid)) {
            model.setPuid(puid);
        }
        
        if(!TextUtils.isEmpty(nickname)) {
            model.setNickname(nickname);
        }
        
        if(!TextUtils.isEmpty(thumb)) {
            model.setAvatarUrl(thumb);
        }
        
        // Gender "1" maps to MALE and "2" to FEMALE. Any other value, empty or null, maps to
        // OTHER, so the model always carries a gender.
        if(!(TextUtils.isEmpty(gender))) {
            if(gender.equals("1")) {
                model.setGender(GENDER.MALE);
            } else if(gender.equals("2")) {
                model.setGender(GENDER.FEMALE);
            } else {
                model.setGender(GENDER.OTHER);
            }
        } else {
            model.setGender(GENDER.OTHER);
        }
        
        // The filled model is registered with InfoUploadController before the request is sent, so
        // it is in place when a new-user reply triggers the info-upload step.
        InfoUploadController.getInstance().setModel(model);
        
        KLog.d(TAG, model.toUrl());
        
        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity);
        final Handler handler = (Handler)params.get("handler");
        if(handler != null) {
            // Progress messages use the login dialog's codes and are skipped entirely when no
            // handler was passed.
            handler.sendEmptyMessage(KNPlatformLoginDialog.SHOW_PROGRESS_DIALOG);
        }
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(handler != null) {
                    handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
                }
                error.printStackTrace();
            }
        };
        mQueue.add(new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    KLog.d(TAG, response.toString());
                    if(handler != null) {
                        handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
                    }

                    if(response.has("status")) {
                        JSONObject status = response.optJSONObject("status");
                        if(!status.has("error") || !status.has("msg")) {
                            // The server-error dialog is shown even when no handler was given.
                            CommonDialog.onServerError(activity);
                            return;
                        }
                            
                        if(status.optInt("error") == 0) { // success
                            String uid = status.optString("uid");
                            String nickname = status.optString("nickname");
                            String message = status.optString("msg");
                            String token = status.optString("login_token");
                            String expire_t1 = status.optString("expire_t1");
                            String sid = status.optString("session_id");
                            String expire_t2 = status.optString("expire_t2");
                            String isWeak = status.optString("isweak");
                            PreferenceUtils.saveString(activity, "app_id", VariableManager.getInstance().getAppId());
                            PreferenceUtils.saveString(activity, "user_id", uid);
                            PreferenceUtils.saveString(activity, "nickname", nickname);
                            PreferenceUtils.saveString(activity, "login_token", token);
                            PreferenceUtils.saveString(activity, "token_expire_time", expire_t1);
                            PreferenceUtils.saveString(activity, "message", message);

                            // The weak flag is set before the other VariableManager fields here;
                            // they are all set before any callback runs, so this order has no
                            // visible effect.
                            if(isWeak.equals("1")) {
                                VariableManager.getInstance().setWeakAccount(true);
                            } else {
                                VariableManager.getInstance().setWeakAccount(false);
                            }
                            VariableManager.getInstance().setUserId(uid);
                            VariableManager.getInstance().setToken(token);
                            VariableManager.getInstance().setNickname(nickname);
                            VariableManager.getInstance().setSessionId(sid);
                            VariableManager.getInstance().setSessionExpireTime(Long.valueOf(expire_t2));
                                    
                            // new user
                            if(status.has("isnew")) {
                                KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGIN);
                                if(callback != null) {
                                    callback.finishLogin(uid, nickname, sid);
                                }

                                // A registration is reported here instead of onUserLogin, so new
                                // third-party users are not counted as logins.
                                LYPlatformAnalytics.onUserRegister(activity, uid);

                                if(KNPlatform.getInstance().getConfiguration().getServerMode() == KNPlatformServerMode.PRODUCTION) {
                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("userid", uid);
                                    Kick9AdvertiseManager.getInstance().onLogin(params);
                                }

                                // add event
                                // get channel pid, and add it into event, all channel is the same event id
                                String pid = (new Channel()).getPid();
                                HashMap<String, String> map =new HashMap<String, String>();
                                map.put("pid", pid);

                                LYPlatformAnalytics.onEvent(activity, "enter_kick9", null);
                                if(handler != null) {
                                    // This posts the info-upload prompt, which works with the
                                    // model stored in InfoUploadController above. Without a
                                    // handler the new user gets no prompt.
                                    handler.sendEmptyMessage(KNPlatformLoginDialog.POP_INFO_UPLOAD_FROM_THIRD_PARTY);
                                }
                            } else {
                                KNPlatformListener.PlatformCallback callback = KNPlatformListener.getInstance().getPlatformCallback(KNPlatformListener.TYPE.LOGIN);
                                if(callback != null) {
                                    callback.finishLogin(uid, nickname, sid);
                                }

                                LYPlatformAnalytics.onUserLogin(activity, uid);

                                if(KNPlatform.getInstance().getConfiguration().getServerMode() == KNPlatformServerMode.PRODUCTION) {
                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("userid", uid);
                                    Kick9AdvertiseManager.getInstance().onLogin(params);
                                }

                                LYPlatformAnalytics.onEvent(activity, "enter_kick9", null);
                                if(handler != null) {
                                    // A returning user just closes the login dialog, if a handler
                                    // was given.
                                    handler.sendEmptyMessage(KNPlatformLoginDialog.DISMISS_DIALOG);
                                }
                            }
                        } else {
                            // Same split as channelLogin: codes 1..19 log out, other non-zero
                            // codes show the server's message.
                            if(status.optInt("error") >= 1 && status.optInt("error") < 20) { // if token is invalid, need customer login action
                                logout(activity, null);
                            } else {
                                CommonDialog.onErrorCode(activity, TextUtils.isEmpty(status.optString("msg")) ? "" : status.optString("msg"));
                            }
                        }
                    } else {
                        CommonDialog.onServerError(activity);
                    }
                }
            }, errorListener));
    }
    
    /**
     * Binds a third-party account to the current user. It builds the same model and mapping as
     * thirdPartyLogin from the same params keys. On success it stores the returned session,
     * finishes the activity and opens the user profile instead of firing the LOGIN callback.
     */
    public void thirdPartyBind(final Activity activity, HashMap<String, Object> params, String pid) {
        ThirdLoginRequestModel model = new ThirdLoginRequestModel();
        model.setBasicParams();
        model.setPid(pid);
        
        String puid = (String)params.get("puid");
        String nickname = (String)params.get("nickname");
        String thumb = (String)params.get("thumb");
        String gender = (String)params.get("gender");
        
        if(!TextUtils.isEmpty(puid)) {
            model.setPuid(puid);
        }
        
        if(!TextUtils.isEmpty(nickname)) {
            model.setNickname(nickname);
        }
        
        if(!TextUtils.isEmpty(thumb)) {
            model.setAvatarUrl(thumb);
        }
        
        if(!(TextUtils.isEmpty(gender))) {
            if(gender.equals("1")) {
                model.setGender(GENDER.MALE);
            } else if(gender.equals("2")) {
                model.setGender(GENDER.FEMALE);
            } else {
                model.setGender(GENDER.OTHER);
            }
        } else {
            model.setGender(GENDER.OTHER);
        }
        
        // The model is registered here as well, replacing whatever thirdPartyLogin left in
        // InfoUploadController.
        InfoUploadController.getInstance().setModel(model);
        
        KLog.d(TAG, model.toUrl());
        
        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity);
        // The optional handler only drives progress messages here; this flow posts no dismiss or
        // prompt messages.
        final Handler handler = (Handler)params.get("handler");
        if(handler != null) {
            handler.sendEmptyMessage(KNPlatformLoginDialog.SHOW_PROGRESS_DIALOG);
        }
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(handler != null) {
                    handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
                }
                error.printStackTrace();
            }
        };
        mQueue.add(new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    KLog.d(TAG, response.toString());
                    if(handler != null) {
                        handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
                    }

                    if(response.has("status")) {
                        JSONObject status = response.optJSONObject("status");
                        if(!status.has("error") || !status.has("msg")) {
                            CommonDialog.onServerError(activity);
                            return;
                        }
                            
                        if(status.optInt("error") == 0) { // success
                            String uid = status.optString("uid");
                            String nickname = status.optString("nickname");
                            String message = status.optString("msg");
                            String token = status.optString("login_token");
                            String expire_t1 = status.optString("expire_t1");
                            String sid = status.optString("session_id");
                            String expire_t2 = status.optString("expire_t2");
                            String isWeak = status.optString("isweak");
                            PreferenceUtils.saveString(activity, "app_id", VariableManager.getInstance().getAppId());
                            PreferenceUtils.saveString(activity, "user_id", uid);
                            PreferenceUtils.saveString(activity, "nickname", nickname);
                            PreferenceUtils.saveString(activity, "login_token", token);
                            PreferenceUtils.saveString(activity, "token_expire_time", expire_t1);
                            PreferenceUtils.saveString(activity, "message", message);

                            // Sets the weak flag from the bind reply. An account the server no
                            // longer marks weak clears the flag.
                            VariableManager.getInstance().setWeakAccount(isWeak.equals("1") ? true : false);
                            VariableManager.getInstance().setUserId(uid);
                            VariableManager.getInstance().setToken(token);
                            VariableManager.getInstance().setNickname(nickname);
                            VariableManager.getInstance().setSessionId(sid);
                            VariableManager.getInstance().setSessionExpireTime(Long.valueOf(expire_t2));
                                    
                            // new user, drop the local weak account
                            if(status.has("isnew")) {
                                SdcardHelper.removeWeakAccount(activity);
                            }
                            // finish
                            activity.finish();
                            // The user profile opens after the activity is finished, so the
                            // profile replaces the bind screen.
                            Dashboard.launchUserProfile();
                        } else {
                            // A positive code below 20 logs the user out entirely, even though
                            // this was a bind of an existing session.
                            if(status.optInt("error") >= 1 && status.optInt("error") < 20) { // if token is invalid, need customer login action
                                logout(activity, null);
                            } else {
                                CommonDialog.onErrorCode(activity, TextUtils.isEmpty(status.optString("msg")) ? "" : status.optString("msg"));
                            }
                        }
                    } else {
                        CommonDialog.onServerError(activity);
                    }
                }
            }, errorListener));
    }
    
    /**
     * Outcome callback for updateSessionId. onComplete runs after the new session id and expiry
     * are stored. onError runs on transport errors, replies without "error", and codes below 0 or
     * 20 and above. Neither method runs for codes 1..19, which show a re-login dialog instead.
     */
    public interface UpdateSessionIdListener {
        void onComplete();
        void onError();
    }
    
    /**
     * Asks the server for a fresh session id for the current token. The model is filled from
     * KNPlatform device data and from the uid and token in VariableManager, not from preferences,
     * so it relies on a login having run in this process. The listener may be null.
     */
    public void updateSessionId(final UpdateSessionIdListener listener) {
        SessionIdModel model = new SessionIdModel();
        
        // The same device id is sent twice, as IMEI and as device id.
        model.setImei(KNPlatform.getInstance().getDeviceId());
        model.setImsi(KNPlatform.getInstance().getIMSI());
        model.setAndroidId(KNPlatform.getInstance().getAndroidId());
        model.setMac(KNPlatform.getInstance().getMacAddress());
        model.setOsVer(KNPlatform.getInstance().getOsver());
        model.setVer(String.valueOf(KNPlatform.getInstance().getAppVer()));
        model.setAppid(KNPlatform.getInstance().getAppId());
        model.setChcode(KNPlatform.getInstance().getChcode());
        model.setDeviceid(KNPlatform.getInstance().getDeviceId());
        model.setDevicename(KNPlatform.getInstance().getDeviceName());
        
        model.setLoginToken(VariableManager.getInstance().getToken());
        model.setUid(VariableManager.getInstance().getUserId());

        KLog.d(TAG, model.toUrl());
        
        // The root activity serves both as queue context and as the host for the re-login dialog.
        final Activity activity = KNPlatform.getInstance().getRootActivity();
        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity);
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure marks the refresh as failed. The current session id is left
                // as it was.
                isSessionRequestFailed = true;
                if(listener != null) {
                    listener.onError();
                }
                error.printStackTrace();
            }
        };
        mQueue.add(new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    KLog.i(TAG, response.toString());
                    
                    // This reply is flat: "error", "msg", "session_id" and "expire_t" sit at the
                    // top level, not inside a "status" object as in the login replies.
                    if(response.has("error")) {
                        int error = response.optInt("error");
                        // Codes 1..19 mean the token is dead. A dialog is shown whose callback
                        // calls logout. The failure flag is not changed and the listener is not
                        // called on this path.
                        if(error > 0 && error < 20) { // re-login
                            final String msg = response.optString("msg");
                            // The trailing false is passed to the dialog with the callback; the
                            // dialog's only outcome here is the logout in callback().
                            CommonDialog.onErrorCodeWithCallback(activity, msg, new CommonDialog.CommonDialogCallback() { // show dialog, and against to this dialog, must re-login
                                @Override
                                public void callback() {
                                    logout(activity, null);
                                }
                            }, false);
                        } else if(error == 0) {
                            isSessionRequestFailed = false;
                            String sid = response.optString("session_id");
                            // Expiry comes from "expire_t" here, not the "expire_t2" read by the
                            // login flows. It is parsed with Long.valueOf, which throws
                            // NumberFormatException when the value is not numeric.
                            String expire_t2 = response.optString("expire_t");
                            VariableManager.getInstance().setSessionId(sid);
                            VariableManager.getInstance().setSessionExpireTime(Long.valueOf(expire_t2));
                            if(listener != null) {
                                listener.onComplete();
                            }
                        } else {
                            // Negative codes and codes of 20 and above count as a failed refresh
                            // without forcing a logout.
                            isSessionRequestFailed = true;
                            if(listener != null) {
                                listener.onError();
                            }
                        }
                    } else {
                        isSessionRequestFailed = true;
                        if(listener != null) {
                            listener.onError();
                        }
                    }
                }
            }, errorListener));
    }
    
    /**
     * Reports the last recorded outcome of updateSessionId. It stays true until the first reply
     * with error 0.
     */
    public boolean isSessionRequestFailed() {
        return this.isSessionRequestFailed;
    }
    
    /**
     * Lets callers reset the flag, for example before a new login. The next updateSessionId reply
     * overwrites it.
     */
    public void setSessionRequestFailed(boolean isSessionRequestFailed) {
        this.isSessionRequestFailed = isSessionRequestFailed;
    }
    
    /**
     * isStop true cancels the refresh Timer and drops it. isStop false replaces any existing Timer
     * with a new one, because a cancelled java.util.Timer cannot accept new tasks. The new Timer
     * runs updateSessionId first 45 minutes after the call and then every 45 minutes.
     */
    public void scheduleSessionUpdate(boolean isStop) {
        if(isStop) {
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
        } else {
            // 45 × 60 × 1000 = 2,700,000 ms, which fits in int arithmetic before widening to long.
            long interval = 45 * 60 * 1000; // 45 min to get session id
            if(timer != null) {
                timer.cancel();
            }
            timer = new Timer(false);
            // scheduleAtFixedRate keeps the period measured from the planned start, so late runs
            // are followed by catch-up runs instead of drifting.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The refresh runs on the Timer thread with a null listener, so its only
                    // result is the session state and the failure flag, plus the re-login dialog
                    // for codes 1..19.
                    LoginController.getInstance().updateSessionId(null);
                }
            }, interval, interval);
        }
    }
    
    /**
     * Stops the refresh Timer, the same as scheduleSessionUpdate(true); stored session data is
     * left alone.
     */
    public void clear() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

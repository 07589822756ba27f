/*
 * Runs the pre-login check: one HTTP request carrying device and app identifiers, whose JSON reply
 * decides whether an announcement, an update prompt or the login step comes next.
 * getPreLoginAnnounce sends the request. The reply goes through parsePreLoginResponse into
 * dispatchAnnounce, which may hand over to dispatchUpdate, which in non-async mode hands over to
 * dispatchLogin and from there to dispatchPlatformLogin. In non-async mode the outcomes of these
 * steps are messages to the login activity's Handler; in async mode login starts as soon as the
 * reply arrives, and an announcement or update is shown in a PreLoginDialog. The singleton keeps
 * the parsed ver and announce, the hide flags, the handler, the activity and the dialog between
 * calls, so the dispatch methods need a reply already parsed and stored.
 */
package com.ixnovio.platform.prelogin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixnovio.platform.KNPlatform;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnovio.platform.channel.Channel;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.TextChecker;
import com.ixnovio.platform.helper.http.CustomVolleyRequest;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreLoginController {

    private static final String TAG = "PreLoginController";
    /**
     * Created lazily by getInstance; the fields below live on this one instance, so their values
     * carry over from one pre-login run to the next.
     */
    private static PreLoginController instance;

    private PreLoginController() {}

    public static synchronized PreLoginController getInstance() {
        if (instance == null) {
            instance = new PreLoginController();
        }
        return instance;
    }

    /**
     * Set to true by parsePreLoginResponse when the reply has "1" under hide_fb, hide_tw or
     * hide_gp; nothing in this class sets them back to false.
     */
    public boolean isHiddenFacebook = false;
    public boolean isHiddenTwitter = false;
    public boolean isHiddenGooglePlus = false;

    /**
     * Only a non-async call with a non-null handler replaces this, so in async mode it keeps the
     * handler from an earlier non-async call, or stays null.
     */
    private Handler handler;
    private PreLoginModel model;
    public PreLoginDialog preLoginDialog;
    private Activity activity;

    /**
     * Raw values of the reply's ver and announce keys, read later by dispatchUpdate and
     * dispatchAnnounce; either may be JSONObject.NULL when the server sends a JSON null.
     */
    private Object ver;
    private Object announce;

    public void getPreLoginAnnounce(final Activity activity, final Handler handler, final boolean isAsyncLogin) {
        this.activity = activity;
        if (handler != null && !isAsyncLogin) {
            this.handler = handler;
        }
        // A fresh model is filled on every call; IMEI and device id both come from getDeviceId.
        model = new PreLoginModel();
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
        model.setPackageName(KNPlatform.getInstance().getPackageName());
        KLog.d(TAG, model.toUrl());

        RequestQueue mQueue = NetworkHelper.getRequestQueue(KNPlatform.getInstance().getRootActivity().getApplicationContext());
        // Only non-async mode reacts to a failed request, by hiding the progress dialog and asking
        // for SHOW_RETRY; in async mode the failure is only logged.
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                KLog.w(TAG, volleyError.toString());
                if (!isAsyncLogin) {
                    handler.sendEmptyMessage(KNPlatformLoginActivity.HIDE_PROGRESS_DIALOG);
                    dispatchePreLoginError();
                }
            }
        };
        // Nothing is put in this map; the values set on the model reach the request through the
        // URL that model.toUrl() builds.
        Map<String, String> map = new HashMap<>();
        CustomVolleyRequest stringRequest = new CustomVolleyRequest(model.toUrl(), map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                KLog.d(TAG, response.toString());
                // In async mode login starts before the reply is parsed, so any announcement or
                // update dialog opens alongside the running login instead of coming before it.
                if(isAsyncLogin) {
                    LoginController.getInstance().easyLogin(KNPlatform.getInstance().getRootActivity(), null, true);
                } else {
                    handler.sendEmptyMessage(KNPlatformLoginActivity.HIDE_PROGRESS_DIALOG);
                }
                parsePreLoginResponse(response, isAsyncLogin);
            }
        }, errListener);

        mQueue.add(stringRequest);

        if (handler != null) {
            handler.sendEmptyMessage(KNPlatformLoginActivity.SHOW_PROGRESS_DIALOG);
        }
    }

    private void parsePreLoginResponse(JSONObject json, boolean isAsyncLogin) {
        // Both keys must be present, though either may hold JSON null; a reply missing one goes to
        // the error path. For example {"ver":null,"announce":null} passes, and in non-async mode
        // falls through dispatchAnnounce and dispatchUpdate to dispatchLogin.
        if (json.has("ver") && json.has("announce")) {
            if (json.has("hide_fb") && json.optString("hide_fb").equals("1")) {
                isHiddenFacebook = true;
            }
            if (json.has("hide_tw") && json.optString("hide_tw").equals("1")) {
                isHiddenTwitter = true;
            }
            if (json.has("hide_gp") && json.optString("hide_gp").equals("1")) {
                isHiddenGooglePlus = true;
            }

            try {
                ver = json.get("ver");
                announce = json.get("announce");
                dispatchAnnounce(isAsyncLogin);
            } catch (JSONException e) {
                dispatchePreLoginError();
                e.printStackTrace();
            }
        } else {
            dispatchePreLoginError();
        }
    }

    public void dispatchAnnounce(boolean isAsyncLogin) {
        // announce.equals(null) is true for JSONObject.NULL, so a JSON null announce counts as no
        // announcement and moves on to the update check.
        if (announce == null || announce.equals(null)) {
            dispatchUpdate(isAsyncLogin);
            return;
        }

        JSONObject jsonObject = (JSONObject) announce;
        // title and url must exist as well, because getString throws JSONException for a missing
        // key, and that ends in dispatchePreLoginError.
        if (jsonObject.has("isskip") && jsonObject.has("content")) {
            try {
                String content = jsonObject.getString("content");
                String isskip = jsonObject.getString("isskip");
                String title = jsonObject.getString("title");
                String url = jsonObject.getString("url");
                // Only the string "1" makes it skippable; a skippable announcement with empty
                // content is dropped in favour of the update check, while a non-skippable one is
                // shown even when empty.
                boolean isSkipable = isskip.equals("1") ? true : false;
                if (isSkipable) {
                    if (TextUtils.isEmpty(content)) {
                        // skippable announce without content: go on to the update check
                        dispatchUpdate(isAsyncLogin);
                        return;
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("isskip", isSkipable);
                if (!isAsyncLogin) {//url优先显示，不显示其余值
                    if(TextChecker.isUrl(url)){
                        bundle.putString("url", url);
                        Message msg = handler.obtainMessage();
                        msg.what = KNPlatformLoginActivity.SHOW_WEB_ANNOUNCE;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }else{
                        if (content == null) {
                            content = "";
                        }
                        bundle.putString("content", content);
                        if (title == null) {
                            title = "";
                        }
                        bundle.putString("title", title);
                        Message msg = handler.obtainMessage();
                        msg.what = KNPlatformLoginActivity.SHOW_ANNOUNCE;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } else {
                    // The dialog is created and shown once and then reused by dispatchUpdate;
                    // show() has to come first because the dialog builds its content container in
                    // onCreate.
                    if (preLoginDialog == null) {
                        preLoginDialog = new PreLoginDialog(activity, handler);
                        preLoginDialog.show();
                    }
                    if(TextChecker.isUrl(url)){
                        preLoginDialog.showAnnounceWebView(isSkipable, url,isAsyncLogin);
                    }else{
                        preLoginDialog.showAnnounceView(isSkipable, title, content, isAsyncLogin);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                dispatchePreLoginError();
            }
        } else {
            dispatchePreLoginError();
        }
    }

    public void dispatchUpdate(boolean isAsyncLogin) {
        // JSON null counts as no version info. Non-async mode then goes on to login; async mode
        // stops, since easyLogin already ran when the reply arrived.
        if (ver == null || ver.equals(null)) {
            if (!isAsyncLogin) {
                //非异步时直接进入登录
                dispatchLogin(isAsyncLogin);
            }
            return;
        }

        JSONObject jsonObject = (JSONObject) ver;
        // isforce "1" makes the update forced; info holds plain text or a URL, and
        // TextChecker.isUrl picks SHOW_UPDATE for text and SHOW_WEB_UPDATE for a URL.
        if (jsonObject.has("isforce") && jsonObject.has("info")) {
            Bundle bundle = new Bundle();
            try {
                String info = jsonObject.getString("info");
                String isforce = jsonObject.getString("isforce");
                if (!isAsyncLogin) {
                    bundle.putBoolean("isForce", isforce.equals("1") ? true : false);
                    bundle.putString("info", info);//text OR url
                    Message msg = handler.obtainMessage();
                    if(!TextChecker.isUrl(info)){
                        msg.what = KNPlatformLoginActivity.SHOW_UPDATE;
                    }else{
                        msg.what = KNPlatformLoginActivity.SHOW_WEB_UPDATE;
                    }
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else {
                    // Reuses a dialog an async announcement may already have opened, so both steps
                    // share one window.
                    if (preLoginDialog == null) {
                        preLoginDialog = new PreLoginDialog(activity, handler);
                        preLoginDialog.show();
                    }
                    if (!TextChecker.isUrl(info)) {
                        preLoginDialog.showUpdateView(isforce.equals("1") ? true : false, info, isAsyncLogin);
                    } else {
                        preLoginDialog.showUpdateWebView(isforce.equals("1") ? true : false, info, isAsyncLogin);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                dispatchePreLoginError();
            }
        } else {
            dispatchePreLoginError();
        }

    }

    public void dispatchLogin(boolean isAsyncLogin) {
        // An empty default means no token is saved; in async mode easy login below runs only in
        // that case.
        String loginToken = PreferenceUtils.loadString(KNPlatform.getInstance().getRootActivity(), "login_token", "");
        Channel channel = new Channel();
        // This login choice runs only while the channel pid is still the placeholder. Any other
        // channel gets -1, in async mode too, and its login (Kick9ChannelManager.login) comes
        // back to dispatchPlatformLogin.
        if (channel.getPid().equals("kick9_channel_place_holder")) {
            if (!isAsyncLogin) {
                dispatchPlatformLogin();
            } else {
                if (TextUtils.isEmpty(loginToken)) {
                    LoginController.getInstance().easyLogin(KNPlatform.getInstance().getRootActivity(), null, true);
                }
            }
        } else {
            handler.sendEmptyMessage(KNPlatformLoginActivity.LOGIN_BY_CHANNEL);
        }
    }

    /**
     * The platform's own login choice, sent to the login activity's handler (the handler field,
     * which a non-async pre-login sets).
     */
    public void dispatchPlatformLogin() {
        Activity rootActivity = KNPlatform.getInstance().getRootActivity();
        String loginToken = PreferenceUtils.loadString(KNPlatform.getInstance().getRootActivity(), "login_token", "");
        String userId = PreferenceUtils.loadString(KNPlatform.getInstance().getRootActivity(), "user_id", "");
        // getIdentifier gives 0 when the resource is missing and getString then throws
        // Resources.NotFoundException, so the app must define the k9_autologin string.
        String auto = rootActivity.getString(rootActivity.getResources().getIdentifier("k9_autologin", "string", rootActivity.getPackageName()));
        // Fixed priority: auto-login setting first, then a saved token sent with the saved user id
        // (which may be empty), and the plain login screen only when neither applies.
        if ("1".equals(auto)) {
            handler.sendEmptyMessage(KNPlatformLoginActivity.LOGIN_BY_AUTOLOGIN);
        } else if (!TextUtils.isEmpty(loginToken)) {
            Message msg = handler.obtainMessage();
            msg.what = KNPlatformLoginActivity.LOGIN_BY_TOKEN;
            Bundle bundle = new Bundle();
            bundle.putString("token", loginToken);
            bundle.putString("uid", userId);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else {
            handler.sendEmptyMessage(KNPlatformLoginActivity.SHOW_LOGIN);
        }
    }

    /**
     * Uses the handler field, which only a non-async call sets; with none the error is dropped.
     */
    private void dispatchePreLoginError() {
        if (handler != null) {
            handler.sendEmptyMessage(KNPlatformLoginActivity.SHOW_RETRY);
        }
    }

}

package com.ixnovio.platform.login.sso;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformListener;
import com.ixnovio.platform.advertise.Kick9AdvertiseManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.LYPlatformAnalytics;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.helper.http.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class SsoController {
    /**
     * Replaced before each bind, and the worker thread waits on it. Every path through
     * onServiceConnected and onNullBinding counts it down exactly once, so the worker moves on to
     * the next app.
     */
    private CountDownLatch latch;
    /**
     * Set when a service connects and cleared when it disconnects; it is only read inside
     * onServiceConnected.
     */
    private ISso iService;

    /**
     * Gets the collected models. If any apps matched, it is called on the worker thread; otherwise
     * it is called on the thread that called querySsoToken.
     */
    public static interface OnSsoTokenCompleteListener {
        public void onComplete(List<SsoModel> models);
    }

    private static SsoController instance;
    private static final String logTag = "SsoController";

    /**
     * A single connection object serves every bind in the query loop, which works only because
     * each bind is unbound before the next one starts.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iService = ISso.Stub.asInterface(service);
            KLog.d(logTag, "Bind Success:" + iService);
            try {
                String token = iService.getSsoToken();
                KLog.d(logTag, "Token received:" + !TextUtils.isEmpty(token));
                // Both an empty token and the literal text "null" count as no token.
                if (!TextUtils.isEmpty(token) && !token.equals("null")) {
                    // For example, "abc:42:7:bob:x:production" splits into six fields: [0] login
                    // token, [1] app id, [2] user id, [3] user name and [5] server mode. A token
                    // with fewer than six fields is skipped.
                    String[] array = token.split(":");
                    if (array.length < 6) {
                        latch.countDown();
                        return;
                    }
                    SsoModel model = new SsoModel();
                    String appid = array[1];
                    String logintoken = array[0];
                    String servermode = array[5];
                    if (TextUtils.isEmpty(appid) || appid.equals("null")
                            || TextUtils.isEmpty(servermode) || servermode.equals("null")
                            || TextUtils.isEmpty(logintoken) || logintoken.equals("null")) {
                        latch.countDown();
                        return;
                    }
                    // A token issued under this app's own id is dropped, so only sessions from
                    // other apps are offered.
                    if (appid.equals(VariableManager.getInstance().getAppId())) {
                        latch.countDown();
                        return;
                    }
                    // The comparison ignores case, so "production" matches the PRODUCTION mode.
                    // Tokens from a different server environment are dropped.
                    if (!servermode.toLowerCase().equals(
                            KNPlatform.getInstance().getConfiguration().getServerMode().name()
                                    .toLowerCase())) {
                        latch.countDown();
                        return;
                    }
                    // The package comes from the bound component and records which app supplied
                    // the token.
                    model.setPackageName(name.getPackageName());
                    model.setAppid(appid);
                    model.setUserid(array[2]);
                    model.setUsername(array[3]);
                    model.setLogintoken(logintoken);
                    model.setServermode(servermode);
                    models.add(model);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // This countdown also runs after a RemoteException, so a failing remote call still
            // releases the worker.
            latch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing is counted down here; the worker relies on the connect or null-binding
            // callbacks.
            iService = null;
            KLog.d(logTag, "Disconnected...");
        }

        @Override
        public void onNullBinding(ComponentName name) { // bound, but the game hands out no service
            // Counting down lets the worker unbind and try the next app instead of waiting.
            latch.countDown();
        }
    };
    /**
     * Cleared at the start of each query and handed to the listener as the same instance, so a
     * later query empties a list a caller may still hold.
     */
    private List<SsoModel> models;

    /**
     * Lazy creation under the class lock, so concurrent first calls share one controller.
     */
    public static synchronized SsoController getInstance() {
        if (instance == null) {
            instance = new SsoController();
        }
        return instance;
    }

    private SsoController() {
        models = new ArrayList<SsoModel>();

    }

    /**
     * Looks up the apps that resolve the SSO URI and, off the main thread, binds to each one in
     * turn to collect tokens. The listener fires once with whatever was gathered, possibly an
     * empty list.
     */
    public void querySsoToken(final Context context, final OnSsoTokenCompleteListener listener) {
        latch = new CountDownLatch(1);
        models.clear();
        // The region name is lowercased and followed by a fixed suffix, so each region resolves to
        // a different set of apps.
        Uri uri = Uri.parse("sso://"
                + KNPlatform.getInstance().getConfiguration().getRegion().name().toLowerCase()
                + "kick9");
        Intent intent = new Intent();
        intent.setData(uri);

        final List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(
                intent, 0);
        // With no matching apps the method completes at once with the empty, freshly cleared list.
        if (resolveInfos.size() == 0) {
            if (listener != null) {
                listener.onComplete(models);
            }
        } else {
            // The bind-and-await loop blocks, so it runs on its own thread rather than on the
            // caller's.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    for (ResolveInfo info : resolveInfos) {

                        String packageName = info.activityInfo.packageName;
                        // This app's own package is skipped so that it never binds to itself.
                        if (packageName.equals(context.getPackageName())) {
                            continue;
                        }
                        try {
                            // The explicit component targets the same ISsoService class name
                            // inside the other package.
                            Intent service = new Intent("com.ixnovio.platform.login.sso.ISsoService");
                            ComponentName name = new ComponentName(packageName,
                                    ISsoService.class.getName());
                            service.setComponent(name);
                            KLog.d(logTag, name.toString());
                            // each bound service signals its own latch
                            latch = new CountDownLatch(1);
                            // When the bind fails, no callback will arrive, so the loop skips the
                            // await and moves on.
                            if (!context.bindService(service, connection, Context.BIND_AUTO_CREATE)) { // no ISsoService there
                                continue;
                            }

                            KLog.d(logTag, "await...");
                            latch.await();
                            KLog.d(logTag, "notify...");
                            // The unbind comes after the callback has counted down, which frees
                            // the shared connection for the next package.
                            context.unbindService(connection);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs after every package has been tried, with all accepted models.
                    if (listener != null) {
                        listener.onComplete(models);
                    }
                }
            }).start();
        }
    }

    /**
     * Sends the device details and the chosen SSO entry to the server. On success it installs the
     * returned session in preferences and VariableManager, notifies the login callback and
     * analytics, and dismisses the login dialog through the handler.
     */
    public void ssoLogin(final Activity activity, final Handler handler, SsoModel ssoModel) {
        SsoRequestModel model = new SsoRequestModel();
        model.setAndroidId(KNPlatform.getInstance().getAndroidId());
        model.setImei(KNPlatform.getInstance().getDeviceId());
        model.setImsi(KNPlatform.getInstance().getIMSI());
        model.setMac(KNPlatform.getInstance().getMacAddress());
        model.setOsVer(KNPlatform.getInstance().getOsver());
        model.setVer(String.valueOf(KNPlatform.getInstance().getAppVer()));
        model.setAppid(KNPlatform.getInstance().getAppId());
        model.setChcode(KNPlatform.getInstance().getChcode());
        model.setDeviceid(KNPlatform.getInstance().getDeviceId());
        model.setDevicename(KNPlatform.getInstance().getDeviceName());
        // This second setAppid replaces the one above, so the request carries VariableManager's
        // app id.
        model.setAppid(VariableManager.getInstance().getAppId());
        // appid1 carries the id of the app that issued the SSO token.
        model.setAppid1(ssoModel.getAppid());
        model.setUid(ssoModel.getUserid());
        model.setLoginToken(ssoModel.getLogintoken());
        RequestQueue mQueue = NetworkHelper.getRequestQueue(activity.getApplicationContext());
        KLog.i(logTag, model.toUrl());
        // The progress dialog is shown before the request is queued; the response and error paths
        // each hide it first.
        handler.sendEmptyMessage(KNPlatformLoginDialog.SHOW_PROGRESS_DIALOG);
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
                CommonDialog.onRequsetError(activity);
                error.printStackTrace();
            }
        };
        // All parameters travel in the URL from toUrl, so the GET has a null body.
        mQueue.add(
                new JsonObjectRequest(Request.Method.GET, model.toUrl(), (JSONObject) null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                handler.sendEmptyMessage(KNPlatformLoginDialog.HIDE_PROGRESS_DIALOG);
                                KLog.i(logTag, "Response received");
                                // The expected shape is {"status":{"error":0,"msg":...,...}}. If
                                // status, error or msg is missing, the server-error dialog is
                                // shown.
                                if (response.has("status")) {
                                    JSONObject status = response.optJSONObject("status");
                                    if (status.has("error") && status.has("msg")) {
                                        if (status.optInt("error") == 0) {
                                            // optString returns an empty string for absent keys,
                                            // so missing fields are saved as empty strings.
                                            String uid = status.optString("uid");
                                            String nickname = status.optString("nickname");
                                            String message = status.optString("msg");
                                            String token = status.optString("login_token");
                                            String expire_t1 = status.optString("expire_t1");
                                            String sid = status.optString("session_id");
                                            String expire_t2 = status.optString("expire_t2");
                                            int isWeak = status.optInt("isweak");
                                            // The session id and expire_t2 are not written to
                                            // preferences; they are kept only in VariableManager
                                            // below.
                                            PreferenceUtils.saveString(activity, "app_id",
                                                    VariableManager.getInstance().getAppId());
                                            PreferenceUtils
                                                    .saveString(activity, "user_id", uid);
                                            PreferenceUtils.saveString(activity, "nickname",
                                                    nickname);
                                            PreferenceUtils.saveString(activity, "login_token",
                                                    token);
                                            PreferenceUtils.saveString(activity,
                                                    "token_expire_time", expire_t1);
                                            PreferenceUtils.saveString(activity, "message",
                                                    message);

                                            VariableManager.getInstance().setUserId(uid);
                                            VariableManager.getInstance().setToken(token);
                                            VariableManager.getInstance().setNickname(nickname);
                                            VariableManager.getInstance().setSessionId(sid);
                                            // expire_t2 must be a numeric string, because
                                            // Long.valueOf throws on an empty or non-numeric
                                            // value.
                                            VariableManager.getInstance().setSessionExpireTime(
                                                    Long.valueOf(expire_t2));
                                            // Only isweak equal to 1 marks the account as weak;
                                            // any other value, including a missing key (optInt
                                            // gives 0), clears the flag.
                                            if(isWeak==1) VariableManager.getInstance().setWeakAccount(true);
                                            else VariableManager.getInstance().setWeakAccount(false);

                                            KNPlatformListener.PlatformCallback callback = KNPlatformListener
                                                    .getInstance().getPlatformCallback(
                                                            KNPlatformListener.TYPE.LOGIN);
                                            // No login callback may be registered, so it is
                                            // checked for null first.
                                            if (callback != null) {
                                                callback.finishLogin(uid, nickname, sid);
                                            }

                                            LYPlatformAnalytics.onUserLogin(activity, uid);

                                            // The advertising login event is sent only in
                                            // production server mode.
                                            if (KNPlatform.getInstance().getConfiguration()
                                                    .getServerMode() == KNInitConfiguration.KNPlatformServerMode.PRODUCTION) {
                                                HashMap<String, Object> params = new HashMap<String, Object>();
                                                params.put("userid", uid);
                                                Kick9AdvertiseManager.getInstance().onLogin(params);
                                            }

                                            LYPlatformAnalytics.onEvent(activity, "enter_kick9",
                                                    null);
                                            LYPlatformAnalytics.onEvent(activity,
                                                    "login_by_kick9_account", null);
                                            LYPlatformAnalytics
                                                    .onEvent(activity, "login_by_sso", null);

                                            // The dialog is dismissed last, after the state and
                                            // callbacks are in place.
                                            handler.sendEmptyMessage(KNPlatformLoginDialog.DISMISS_DIALOG);

                                        } else {
                                            // A nonzero error code shows the server's message, or
                                            // an empty string when it is blank.
                                            CommonDialog.onErrorCode(activity,
                                                    TextUtils.isEmpty(status.optString("msg")) ? ""
                                                            : status.optString("msg"));
                                        }
                                    } else {
                                        CommonDialog.onServerError(activity);
                                    }
                                } else {
                                    CommonDialog.onServerError(activity);
                                }
                            }
                        }, errorListener));
    }
}

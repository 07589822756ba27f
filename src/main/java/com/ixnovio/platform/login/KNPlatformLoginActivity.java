/*
 * Entry activity of the login flow. onCreate computes the screen size and scales, creates a
 * Handler that serves as a message switchboard, shows a PreLoginDialog and asks PreLoginController
 * for the pre-login announcement through that handler. Dialogs and controllers drive the flow by
 * sending the message codes declared here, and handleMessage responds by showing announce, update
 * or retry views in the pre-login dialog, toggling a progress dialog, or starting a login.
 * SHOW_LOGIN swaps the pre-login dialog for an SSO token query followed by KNPlatformLoginDialog,
 * while LOGIN_BY_TOKEN and LOGIN_BY_CHANNEL hand off to LoginController and the channel manager.
 * Lifecycle and activity-result callbacks are forwarded to KNPlatformLifeCycle, and onDestroy
 * dismisses any dialogs still held.
 */
package com.ixnovio.platform.login;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.KNPlatformLifeCycle;
import com.ixnovio.platform.channel.Kick9ChannelManager;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CustomProgressDialog;
import com.ixnovio.platform.login.sso.SsoController;
import com.ixnovio.platform.login.sso.SsoModel;
import com.ixnovio.platform.prelogin.PreLoginController;
import com.ixnovio.platform.prelogin.PreLoginDialog;
import com.ixnovio.platform.resource.KNPlatformResource;
import com.ixnovio.platform.thirdlogin.Kick9ThirdLoginManager;

import java.util.HashMap;
import java.util.List;

public class KNPlatformLoginActivity extends Activity {

    /**
     * Full display size in pixels, filled once by calculateSize; these and the scales are 0 until
     * then.
     */
    private int width_ = 0;
    private int height_ = 0;

    private boolean isLandscape;
    /**
     * Ratios of the display to a 1136 x 640 reference layout, read through the getters below.
     */
    private float scale_w;
    private float scale_h;

    private static final String TAG = "KNPlatformLoginActivity";

    /**
     * Message codes for the handler's switch; they must stay distinct, and a code with no matching
     * case is ignored because the switch has no default branch.
     */
    public static final int SHOW_LOGIN = 1;//显示登录
    public static final int SHOW_UPDATE = 2;//显示更新
    public static final int SHOW_ANNOUNCE = 3;//显示公告
    public static final int SHOW_WEB_ANNOUNCE = 4;//显示网页公告
    public static final int SHOW_RETRY = 5;//显示重试
    public static final int DO_RETRY = 6;//重试
    public static final int FINISH = 7;//结束activity
    public static final int SHOW_PROGRESS_DIALOG = 8;//显示进度框
    public static final int HIDE_PROGRESS_DIALOG = 9;//关闭进度框
    public static final int LOGIN_BY_AUTOLOGIN = 12;//自动登录
    public static final int SHOW_WEB_UPDATE = 13;//显示网页更新
    public static final int LOGIN_BY_CHANNEL = -1;//渠道登录
    public static final int LOGIN_BY_TOKEN = 0;//使用token登录

    private Handler handler;
    private CustomProgressDialog loadingDialog;
    private KNPlatformLoginDialog loginDialog;
    /**
     * Created in doPreLoginRequest; the SHOW_RETRY, SHOW_ANNOUNCE, SHOW_UPDATE and web cases call
     * it with no null check, so those codes must only arrive after onCreate has shown it.
     */
    public PreLoginDialog preLoginDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before anything else so the size getters hold real values by the time the dialogs
        // are built.
        calculateSize();
        // Created on the thread running onCreate, so its messages and posted runnables run on the
        // main looper.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SHOW_RETRY:
                        preLoginDialog.showRetryView();
                        break;
                    case SHOW_ANNOUNCE:
                        // Expects "title", "content" and "isskip" in the message data; a missing
                        // boolean reads as false.
                        Bundle announce = msg.getData();
                        String announce_title = announce.getString("title");
                        String announce_content = announce.getString("content");
                        boolean is_skip_announce = announce.getBoolean("isskip");
                        preLoginDialog.showAnnounceView(is_skip_announce, announce_title, announce_content, false);
                        break;
                    case SHOW_UPDATE:
                        Bundle update = msg.getData();
                        String update_info = update.getString("info");
                        boolean is_force_update = update.getBoolean("isForce");
                        // A missing "info" string is turned into an empty string before it reaches
                        // the update view.
                        preLoginDialog.showUpdateView(is_force_update, update_info == null ? "" : update_info, false);
                        break;
                    case SHOW_WEB_ANNOUNCE:
                        Bundle webview = msg.getData();
                        String url = webview.getString("url");
                        boolean isskip = webview.getBoolean("isskip");
                        preLoginDialog.showAnnounceWebView(isskip, url, false);
                        break;
                    case SHOW_WEB_UPDATE:
                        Bundle webview_update = msg.getData();
                        String webview_update_info = webview_update.getString("info");
                        boolean webview_is_force_update = webview_update.getBoolean("isForce");
                        preLoginDialog.showUpdateWebView(webview_is_force_update, webview_update_info == null ? "" : webview_update_info, false);
                        break;
                    case SHOW_LOGIN:
                        // The pre-login dialog is dismissed only if it is still showing; doLogin
                        // then opens the login dialog after the SSO query.
                        if (preLoginDialog != null && preLoginDialog.isShowing()) {
                            preLoginDialog.dismiss();
                        }
                        doLogin();
                        break;
                    case DO_RETRY:
                        doRetry();
                        break;
                    case SHOW_PROGRESS_DIALOG:
                        if (KNPlatformLoginActivity.this.isFinishing() || KNPlatformLoginActivity.this == null) {
                            return;
                        }
                        // Each show creates a new progress dialog and overwrites the reference, so
                        // HIDE_PROGRESS_DIALOG can only dismiss the most recent one.
                        loadingDialog = new CustomProgressDialog(KNPlatformLoginActivity.this);
                        loadingDialog.setCancelable(false);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        // show can throw if the window is no longer valid; the exception is
                        // printed and the flow continues without a progress dialog.
                        try {
                            loadingDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case HIDE_PROGRESS_DIALOG:
                        if (KNPlatformLoginActivity.this.isFinishing() || KNPlatformLoginActivity.this == null) {
                            return;
                        }
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            try {
                                if (!KNPlatformLoginActivity.this.isFinishing()) {
                                    loadingDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case LOGIN_BY_AUTOLOGIN:
                        // Hands this activity and the same handler to LoginController for auto
                        // login.
                        LoginController.getInstance().easyLogin(KNPlatformLoginActivity.this, handler,false);
                        break;
                    case LOGIN_BY_TOKEN:
                        // The activity finishes first; the token login then runs with the "token"
                        // and "uid" read from the message data.
                        KNPlatformLoginActivity.this.finish();
                        Bundle token_bundle = msg.getData();
                        String token = token_bundle.getString("token");
                        String uid = token_bundle.getString("uid");
                        LoginController.getInstance().loginByToken(token, uid, false);
                        break;
                    case LOGIN_BY_CHANNEL:
                        // Closes the pre-login dialog before the channel login takes over.
                        preLoginDialog.dismiss();

                        // The listener is registered before login is called a few lines below, so
                        // it is in place for this attempt.
                        Kick9ChannelManager.getInstance().setListener(new Kick9ChannelManager.KNPlatformChannelListener() {
                            @Override
                            public void onLogout(HashMap<String, Object> param) {
                                KLog.d(TAG, "channel logout completes");
                                KNPlatformLoginActivity.this.finish();

                                // Logs out with the activity and handler carried in the params
                                // only when both are present; otherwise it uses the platform root
                                // activity and a null handler.
                                if(param != null && param.get("activity") != null && param.get("handler") != null) {
                                    LoginController.getInstance().logout_((Activity) param.get("activity"), (Handler) param.get("handler"));
                                }else {
                                    LoginController.getInstance().logout_(KNPlatform.getInstance().getRootActivity(),null);
                                }
                            }

                            @Override
                            public void onLoginSuccess(HashMap<String, Object> params) {
                                KLog.d(TAG, "channel login completes");
                                LoginController.getInstance().channelLogin(KNPlatformLoginActivity.this, params);
                            }

                            @Override
                            public void onLoginFailed(HashMap<String, Object> params) {
                                KLog.d(TAG, "channel login failed");
                                String button = KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(),"k9_common_dialog_retry_text");
                                String title  ="";
                                String content = KNPlatformResource.getInstance().getString(KNPlatform.getInstance().getRootActivity(),"k9_retry_by_network_error");
                                // One-button dialog with an empty title whose button calls channel
                                // login again; the listener registered above stays in place for
                                // the retry.
                                CommonDialog dialog1 = new CommonDialog(KNPlatformLoginActivity.this, button, title,content,false) {
                                    @Override
                                    public void onFirst() {
                                        Kick9ChannelManager.getInstance().login(KNPlatformLoginActivity.this,null);
                                    }
                                };
                                dialog1.show();
                            }
                        });
                        Kick9ChannelManager.getInstance().login(KNPlatformLoginActivity.this,null);
                        break;
                }
            }
        };


        doPreLoginRequest(KNPlatformLoginActivity.this);
        KNPlatformLifeCycle.getInstance().onCreate(this, savedInstanceState);
    }

    //预登录请求
    private void doPreLoginRequest(Activity activity) {
        // The dialog is shown before the request is sent, and both receive the same handler.
        preLoginDialog = new PreLoginDialog(KNPlatformLoginActivity.this, handler);
        preLoginDialog.show();
        PreLoginController.getInstance().getPreLoginAnnounce(this, handler, false);
    }

    //进行登录请求
    private void doLogin() {
        // Progress is shown before the SSO query and hidden in onComplete, both through messages
        // to the handler.
        handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
        SsoController.getInstance().querySsoToken(KNPlatformLoginActivity.this, new SsoController.OnSsoTokenCompleteListener() {
            @Override
            public void onComplete(final List<SsoModel> models) {
                handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);

                // Posting through the handler builds the login dialog on the main looper the
                // handler was created on, whichever thread onComplete arrives on; none is shown
                // once the player has left the activity.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isDestroyed exists only from API level 17, so older devices rely on
                        // isFinishing alone.
                        if (KNPlatformLoginActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= 17 && KNPlatformLoginActivity.this.isDestroyed())) {
                            return;
                        }
                        loginDialog = new KNPlatformLoginDialog(KNPlatformLoginActivity.this, models, handler);
                        loginDialog.show();
                    }
                });
            }
        });
    }

    //开始重试
    private void doRetry() {
        // Repeats the pre-login announcement request from onCreate with the same handler, reusing
        // the existing pre-login dialog instead of creating a new one.
        PreLoginController.getInstance().getPreLoginAnnounce(this, handler, false);
    }

    /**
     * 计算内容尺寸和缩放比例
     */
    public void calculateSize() {
        // Computes only once, so later calls keep the first values even if the display changes,
        // e.g. after a rotation.
        if (width_ == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            this.isLandscape = dm.heightPixels < dm.widthPixels;
            width_ = dm.widthPixels;
            height_ = dm.heightPixels;
            // Landscape compares width to 1136 and height to 640, and portrait the other way
            // round: a 1920 x 1080 landscape display gives 1920 / 1136 = 1.69 and 1080 / 640 =
            // 1.69.
            scale_w = isLandscape ? (width_ / 1136f) : (width_ / 640f);
            scale_h = isLandscape ? (height_ / 640f) : (height_ / 1136f);
        }
    }

    public int getContentWidth() {
        return width_;
    }

    public int getContentHeight() {
        return height_;
    }

    public float getWidthScale() {
        return scale_w;
    }

    public float getHeightScale() {
        return scale_h;
    }

    public boolean getIsLandscape() {
        return isLandscape;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Forwards the new intent to the lifecycle helper before calling super.
        KNPlatformLifeCycle.getInstance().onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        KNPlatformLifeCycle.getInstance().onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        KNPlatformLifeCycle.getInstance().onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Forwards to the lifecycle helper, then dismisses every dialog reference that is set; the
        // progress dialog is dismissed only if it is showing.
        KNPlatformLifeCycle.getInstance().onDestroy(this);

        if (preLoginDialog != null) {
            preLoginDialog.dismiss();
        }

        if (loginDialog != null) {
            loginDialog.dismiss();
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Does no work beyond super; the sizes from calculateSize are not recomputed here.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KLog.d(TAG, "KNPlatformLoginActivity:" + requestCode + "=" + resultCode);
        // The result goes to the third-party login manager, the channel manager and the lifecycle
        // helper in that order, each with the same codes and data.
        Kick9ThirdLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);

        Kick9ChannelManager.getInstance().onActivityResult(this, requestCode, resultCode, data);

        KNPlatformLifeCycle.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

}

/*
 * Shares content to Qzone or QQ through the Tencent SDK using a single shared manager. setActivity
 * must run first: it reads the app id from a string resource and creates the Tencent instance.
 * Without it, both share methods report error -5. Each share method builds a parameter Bundle,
 * stores its listener in a field, and hands the Bundle to a worker thread that calls the SDK. The
 * SDK callbacks are posted back to the activity's UI thread. Cancel and failure both reach the
 * listener's onError with code -1, and success reaches onComplete.
 */
package com.ixnovio.platform.share.qq;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixnovio.platform.api.Error;
import com.ixnovio.platform.api.share.QQShareItem;
import com.ixnovio.platform.api.share.Share;
import com.ixnovio.platform.helper.KLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class Kick9ShareQQManager {

    public static final String TAG = "Kick9ShareQzoneManager";
    private static Kick9ShareQQManager manager;

    private Activity activity;
    private Tencent mTencent;
    private String mAppId;
    private Share.QzoneShareListener listener;
    private Share.QQShareListener qqListener;

    /**
     * This value is shared across calls, and each share method overwrites it before writing
     * req_type.
     */
    private int shareType = 1;

    private Kick9ShareQQManager() {

    }

    public static Kick9ShareQQManager getInstance() {

        if (Kick9ShareQQManager.manager == null) {
            Kick9ShareQQManager.manager = new Kick9ShareQQManager();
        }

        return Kick9ShareQQManager.manager;
    }

    public void setActivity(Activity currentActivity) {

        // The resource is looked up by name at runtime. getIdentifier returns 0 when it is
        // missing, which leaves mAppId unchanged.
        this.activity = currentActivity;

        int res_id = this.activity.getResources().getIdentifier("k9_qzone_share_appid", "string",
                this.activity.getPackageName());

        if (res_id > 0) {
            mAppId = this.activity.getResources().getString(res_id);
            // The Tencent instance is created only once, with the first activity that has the
            // resource. Later calls update the activity but keep that instance.
            if (mTencent == null) {
                mTencent = Tencent.createInstance(mAppId, this.activity);
            }
        }
    }

    public void shareToQzone(QQShareItem shareItem, Share.QzoneShareListener listener) {
        if (mAppId == null) {
            Error e = new Error();
            e.setCode(-5);
            e.setMessage("App Id not set");
            listener.onError(e);
            return;
        } else {
            // The listener is held in a field and is read only when a callback fires. A second
            // share started before the first one finishes redirects the first share's result to
            // the new listener.
            this.listener = listener;
        }

        final Bundle params = new Bundle();

        shareType = 1;

        // An image list is added only when an image URL is present.
        if (!TextUtils.isEmpty(shareItem.getImageUrl())) {
            ArrayList<String> imgList = new ArrayList<String>();
            imgList.add(shareItem.getImageUrl());
            params.putStringArrayList("imageUrl", imgList);
        }

        params.putInt("req_type", shareType);
        // Title, summary and target URL must be non-null, because toString is called on each of
        // them.
        params.putString("title", shareItem.getTitle().toString());
        params.putString("summary", shareItem.getSummary().toString());
        params.putString("targetUrl", shareItem.getTargetUrl().toString());

        this.doShareToQzone(params);
    }

    private void doShareToQzone(final Bundle params) {
        KLog.d(TAG, "share To Qzone");

        // The SDK call runs on a new thread, and every callback below posts its result back to the
        // UI thread with runOnUiThread.
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQzone(activity, params, new IUiListener() {

                    @Override
                    public void onCancel() {
                        KLog.d(TAG, "onCancel: ");

                        // Cancellation uses the same code -1 as SDK errors, so a caller can tell
                        // them apart only by the "Canceled" message.
                        final Error e = new Error();
                        e.setCode(-1);
                        e.setMessage("Canceled");

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The null check covers a listener field that was never assigned.
                                if (listener != null) {
                                    listener.onError(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(UiError uiError) {
                        // The SDK's error message becomes the message of the reported Error.
                        KLog.d(TAG, "onError: " + uiError.errorMessage);

                        final Error e = new Error();
                        e.setCode(-1);
                        e.setMessage(uiError.errorMessage);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onComplete(Object response) {
                        // The response object is only logged and is not passed to the listener.
                        KLog.d(TAG, "onComplete: " + response.toString());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onComplete();
                                }
                            }
                        });
                    }

                });
            }
        });
        mThread.start();
    }

    public void shareToQQ(QQShareItem shareItem, Share.QQShareListener listener) {
        if (mAppId == null) {
            Error e = new Error();
            e.setCode(-5);
            e.setMessage("App Id not set");
            // A missing app id is reported synchronously, on the caller's thread, before any
            // listener is stored.
            listener.onError(e);
            return;
        } else {
            this.qqListener = listener;
        }

        final Bundle params = new Bundle();

        // Maps the item type to req_type and its media parameter: image uses 5 with a local path,
        // image-text uses 1, app uses 6, and audio uses 2 with an audio URL. Any other type falls
        // back to 1 with an image URL.
        if (shareItem.getShareType() == QQShareItem.SHARE_TYPE.QQImageShare) {
            shareType = 5;
            params.putString("imageLocalUrl", shareItem.getPath());
        } else if (shareItem.getShareType() == QQShareItem.SHARE_TYPE.QQImageTextShare) {
            shareType = 1;
            params.putString("imageUrl", shareItem.getImageUrl());
        } else if (shareItem.getShareType() == QQShareItem.SHARE_TYPE.QQAppShare) {
            shareType = 6;
            params.putString("imageUrl", shareItem.getImageUrl());
        } else if (shareItem.getShareType() == QQShareItem.SHARE_TYPE.QQAudioShare) {
            shareType = 2;
            params.putString("audio_url", shareItem.getAudioUrl());
        } else {
            shareType = 1;
            params.putString("imageUrl", shareItem.getImageUrl());
        }

        params.putInt("req_type", shareType);
        // Title and summary are required for every QQ share type.
        params.putString("title", shareItem.getTitle().toString());
        params.putString("summary", shareItem.getSummary().toString());

        // Only image-text (1) and audio (2) shares carry a target URL
        if (shareType == 1 || shareType == 2) {
            params.putString("targetUrl", shareItem.getTargetUrl().toString());
        }

        this.doShareToQQ(params);
    }

    /**
     * Mirrors doShareToQzone, including its threading and error codes. It differs only in the SDK
     * method it calls and in reading qqListener.
     */
    private void doShareToQQ(final Bundle params) {
        KLog.d(TAG, "share To QQ");

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Same flow as the Qzone share, but results go to qqListener.
                mTencent.shareToQQ(activity, params, new IUiListener() {

                    @Override
                    public void onCancel() {
                        KLog.d(TAG, "onCancel");
                        // As in the Qzone path, a cancel is reported through onError with code -1.
                        final Error e = new Error();
                        e.setCode(-1);
                        e.setMessage("Canceled");

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (qqListener != null) {
                                    qqListener.onError(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(UiError uiError) {
                        KLog.d(TAG, "onError: " + uiError.errorMessage);
                        final Error e = new Error();
                        e.setCode(-1);
                        e.setMessage(uiError.errorMessage);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (qqListener != null) {
                                    qqListener.onError(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onComplete(Object response) {
                        // onComplete gives no payload to the listener, so callers learn only that
                        // the share succeeded.
                        KLog.d(TAG, "onComplete: " + response.toString());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (qqListener != null) {
                                    qqListener.onComplete();
                                }
                            }
                        });
                    }

                });
            }
        });
        // The thread is started and not joined, so this method returns before the SDK responds.
        mThread.start();
    }

}

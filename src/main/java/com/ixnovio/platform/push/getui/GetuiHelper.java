/*
 * Keeps the Getui push client id in a lazily created singleton, tags the device through the Getui
 * SDK, and reports the client id to a backend URL. A caller stores the id with setClientId before
 * GetuiUtils reads it back and builds the URL passed to sendClientId. The request goes through the
 * shared Volley queue, and its result is only logged; nothing is returned to the caller.
 */
package com.ixnovio.platform.push.getui;

import android.content.Context;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.ixnovio.platform.KNPlatform;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixnovio.platform.helper.KLog;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.http.NetworkHelper;

import org.json.JSONObject;

public class GetuiHelper {
    private static final String TAG = "GetuiHelper";
    private static GetuiHelper helper = null;
    private String cid;

    private GetuiHelper() {
    }

    /**
     * The instance is created on the first call and reused after that, so the client id set once
     * is seen by every later caller.
     */
    public static GetuiHelper getInstance() {
        if (helper == null) {
            helper = new GetuiHelper();
        }
        return helper;
    }


    public void setTags(Context context) {
        Tag[] tags = new Tag[2];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = new Tag();
        }
        tags[0].setName("kick9game");
        String appId = PreferenceUtils.loadString(context, "app_id", "");

        // When no app id has been stored, setTag is never called, so not even the fixed first tag
        // is applied.
        if (!TextUtils.isEmpty(appId)) {
            tags[1].setName(appId);

            String info;
            // SDK result codes: 0 means success, 20001 means too many tags, and any other value is
            // reported as a generic failure. Each outcome is only logged.
            switch (PushManager.getInstance().setTag(context, tags)) {
                case 0:
                    info = "设置标签成功";
                    break;
                case 20001:
                    info = "设置标签失败，tag数量过大";
                    break;
                default:
                    info = "设置标签失败，setTag异常";
                    break;
            }
            KLog.d(TAG, info);
        }

    }

    public String getClientId() {
        return cid;
    }

    public void setClientId(String clientId) {
        this.cid = clientId;
    }

    public void sendClientId(String url) {

        KLog.d(TAG, "URL >>>> " + url);

        // The queue is obtained with the platform's root activity as its context.
        final RequestQueue mQueue = NetworkHelper.getRequestQueue(KNPlatform.getInstance().getRootActivity());
        // A null request body makes Volley send this as a GET, with every parameter carried in the
        // URL path.
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        KLog.d(TAG, jsonObject.toString());

                        // optInt returns 0 when "status" is absent, so a response without that key
                        // is logged as a success.
                        int status = jsonObject.optInt("status");
                        if (status == 0) {
                            KLog.w(TAG, "clientId 发送成功！");
                        } else {
                            KLog.w(TAG, "clientId 发送失败！");
                            KLog.w(TAG, "错误：＝" + jsonObject.optString("data"));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                KLog.w(TAG, "clientId 发送失败！");
                KLog.w(TAG, "错误!  " + volleyError.toString());

            }
        });

        mQueue.add(request);
    }
}

/*
 * Exposes the current session id from VariableManager and decides whether the session is usable.
 * isValid reads the string resource k9_is_asynclogin. A value of "1" defers to KNPlatform.isLogin.
 * Any other value requires a root activity that is not finishing and a non-empty stored login
 * token.
 */
package com.ixnovio.platform.api.session;

import android.app.Activity;
import android.text.TextUtils;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.login.VariableManager;

public class Session {

    /**
     * 获取session id
     * @return session id
     */
    public static String getSessionId() {

        return VariableManager.getInstance().getSessionId();
    }

    /**
     * 检测用户session是否有效。无效情况下需要用户重新登录。
     * @return <code>true</code>如果session有效，<code>false</code>否则
     */
    public static boolean isValid() {

        boolean result = false;

        // Without a root activity there are no resources or preferences to read, so the session is
        // reported invalid.
        Activity context = KNPlatform.getInstance().getRootActivity();
        if (context == null) {
            return false;
        }
        // If this resource is not defined, getIdentifier returns 0 and getString throws
        // Resources.NotFoundException.
        String val = context.getString(
                context.getResources().getIdentifier("k9_is_asynclogin", "string",
                        context.getPackageName()));

        if ("1".equals(val)) {
            result = KNPlatform.getInstance().isLogin();
        } else {
            if (context == null
                    || context.isFinishing())
                return false;

            String token = PreferenceUtils.loadString(context,
                    PreferenceUtils.PREFS_LOGIN_TOKEN, "");
            if (!TextUtils.isEmpty(token))
                result = true;
        }

        return result;

    }
}

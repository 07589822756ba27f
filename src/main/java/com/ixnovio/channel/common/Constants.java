/*
 * Picks a channel type for the app from two optional string resources and the SIM. When
 * k9_common_is_threenet is "1", the subscriber id or SIM operator code chooses UMC, UNION or
 * DIANXIN. Otherwise, or when no code matches, k9_common_is_kick9 set to "1" gives KICK9, and
 * anything else gives NORMAL. A nonzero TYPE skips all of this.
 */
package com.ixnovio.channel.common;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixnovio.platform.helper.KLog;

public class Constants {
    /**
     * 常规：默认账号
     */
    public static final int NORMAL = 3;

    /**
     * 三网移动
     */
    public static final int UMC = 4;

    /**
     * 三网联通
     */
    public static final int UNION = 5;
    /**
     * 三网电信
     */
    public static final int DIANXIN = 6;

    public static final int KICK9 = 103;

    public static final int UNIONPAY = 104;

    /**
     * Override for getNetType; while it is 0 the method repeats the resource and telephony lookups
     * on every call, since nothing here assigns it.
     */
    public static int TYPE = 0;

    public static int getNetType(Context context) {
        if (Constants.TYPE != 0) {
            return Constants.TYPE;
        }
        // getIdentifier returns 0 for a missing resource, so an app without this string skips the
        // SIM checks entirely.
        int resId = context.getResources().getIdentifier("k9_common_is_threenet", "string",
                context.getPackageName());
        if (resId > 0) {
            String is_threenet = context.getString(resId);
            if (!TextUtils.isEmpty(is_threenet)) {
                if (is_threenet.equals("1")) {
                    TelephonyManager telManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    String operator = telManager.getSimOperator();
                    String imsi = telManager.getSubscriberId();
                    KLog.i("Constants", "imsi:" + imsi + ";operator:" + operator);
                    // The subscriber id is matched by prefix and takes priority. The SIM operator
                    // code is used only when the id is empty, and it must match exactly. An
                    // unmatched code falls through to the kick9 check and then NORMAL.
                    if (!TextUtils.isEmpty(imsi)) {
                        // Example: a subscriber id "460011234567890" fails the first four
                        // prefixes, matches "46001" and gives UNION.
                        if (imsi.startsWith("46000") || imsi.startsWith("46002")
                                || imsi.startsWith("46007") || imsi.startsWith("46020")) {
                            return Constants.UMC;
                        } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                            return Constants.UNION;
                        } else if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
                            return Constants.DIANXIN;
                        }
                    } else if (!TextUtils.isEmpty(operator)) {
                        // Example: with an empty subscriber id, an operator of exactly "46003"
                        // gives DIANXIN, while "460030" matches nothing.
                        if (operator.equals("46000") || operator.equals("46002")
                                || operator.equals("46007") || operator.equals("46020")) {
                            return Constants.UMC;
                        } else if (operator.equals("46001") || operator.equals("46006")) {
                            return Constants.UNION;
                        } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
                            return Constants.DIANXIN;
                        }
                    }
                }

            }
        }


        // Reached when three-net is off or absent, or when no carrier code matched.
        resId = context.getResources().getIdentifier("k9_common_is_kick9", "string",
                context.getPackageName());
        if (resId > 0) {
            String k9 = context.getString(resId);
            if (!TextUtils.isEmpty(k9)) {
                // Exact match only: "1" gives KICK9, while "true" or " 1" fall through to NORMAL.
                if (k9.equals("1"))
                    return Constants.KICK9;
            }
        }
        return Constants.NORMAL;
    }

}

/*
 * Holds the channel pid and reads optional feature flags from string resources that are looked up
 * by name at runtime in the app's own package. A flag is on only when the resource exists and its
 * text is exactly "1".
 */
package com.ixnovio.platform.channel;

import android.content.Context;

public class Channel {
	public String pid = "1101000058";
	public String getPid() {
		return pid;
	}

	public static boolean dashboardIsHide(Context context){
		// getIdentifier returns 0 when no such resource exists, so a missing flag counts as false;
		// the value "true" also gives false, because only "1" matches.
		int resId = context.getResources().getIdentifier("k9_hide_dashboard", "string", context.getPackageName());
		if(resId>0){
			String hideString=context.getResources().getString(resId);
			return hideString.equals("1");
		}
		return false;
	}
	
	public static boolean rechargeIsHide(Context context){
		int resId = context.getResources().getIdentifier("k9_hide_recharge", "string", context.getPackageName());
		if(resId>0){
			String hideString=context.getResources().getString(resId);
			return hideString.equals("1");
		}
		return false;
	}
	
	public static boolean showQQLogin(Context context){
		int resId = context.getResources().getIdentifier("k9_show_snsqq", "string", context.getPackageName());
		if(resId>0){
			String showString=context.getResources().getString(resId);
			return showString.equals("1");
		}
		return false;
	}
}

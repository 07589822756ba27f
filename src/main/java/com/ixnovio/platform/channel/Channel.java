package com.ixnovio.platform.channel;

import android.content.Context;

public class Channel {
	/**
	 * Fixed pid, which ChannelRequestModel sends as the /pid/ path segment.
	 */
	public String pid = "1101000058";
	public String getPid() {
		return pid;
	}

	/**
	 * A missing resource (getIdentifier returns 0) means false, and only the exact string "1"
	 * means true. The two methods below follow the same rule.
	 */
	public static boolean dashboardIsHide(Context mContext){
		boolean hide=false;
		int temp = mContext.getResources().getIdentifier("k9_hide_dashboard", "string", mContext.getPackageName());
		if(temp>0){
			String hideString=mContext.getResources().getString(temp);
			return hideString.equals("1");
		}
		return hide;
	}
	
	public static boolean rechargeIsHide(Context mContext){
		boolean hide=false;
		int temp = mContext.getResources().getIdentifier("k9_hide_recharge", "string", mContext.getPackageName());
		if(temp>0){
			String hideString=mContext.getResources().getString(temp);
			return hideString.equals("1");
		}
		return hide;
	}
	
	public static boolean showQQLogin(Context mContext){
		boolean hide=false;
		int temp = mContext.getResources().getIdentifier("k9_show_snsqq", "string", mContext.getPackageName());
		if(temp>0){
			String hideString=mContext.getResources().getString(temp);
			return hideString.equals("1");
		}
		return hide;
	}
}

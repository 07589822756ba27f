/*
 * Hands one Activity to the QQ, Weixin and Sina Weibo share managers and the Sina Weibo auth
 * manager through a single lazily created instance.
 */
package com.ixnovio.platform.api;

import android.app.Activity;

import com.ixnovio.platform.share.qq.Kick9ShareQQManager;
import com.ixnovio.platform.share.sinaweibo.Kick9AuthSinaweiboManager;
import com.ixnovio.platform.share.sinaweibo.Kick9ShareSinaweiboManager;
import com.ixnovio.platform.share.weixin.Kick9ShareWeixinManager;

public class Kick9ShareManager {
	
	private static Kick9ShareManager manager;
	
	private Kick9ShareManager() {}
	
	public static Kick9ShareManager getInstance() {
		if (manager == null) {
			manager = new Kick9ShareManager();
		}
		return manager;
	}
	
	/**
	 * Each call forwards the same activity to all four managers in a fixed order.
	 */
	public void setActivity(Activity activity) {
		Kick9ShareQQManager.getInstance().setActivity(activity);
		Kick9ShareWeixinManager.getInstance().setActivity(activity);
		Kick9ShareSinaweiboManager.getInstance().setActivity(activity);
		Kick9AuthSinaweiboManager.getInstance().setActivity(activity);
	}

}

package com.ixnovio.platform.thirdlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.ixnovio.platform.thirdlogin.qq.Kick9QQLoginManager;
import com.ixnovio.platform.thirdlogin.sinaweibo.Kick9SinaWeiboLoginManager;

/**
 * Forwards each call to the QQ or Sina Weibo singleton manager and keeps no state of its own.
 */
public class Kick9ThirdLoginManager
{
	public static final String TAG = "Kick9ThirdLoginManager";

	private static Kick9ThirdLoginManager manager;

	private Kick9ThirdLoginManager()
	{
	}

	/**
	 * 获取唯一实例
	 * @return 实例
	 */
	public static Kick9ThirdLoginManager getInstance()
	{
		// Lazy creation has no locking, so first use is expected from a single thread.
		if (manager == null)
		{
			manager = new Kick9ThirdLoginManager();
		}
		return manager;
	}

	/**
	 * 由Activity onActivityResult方法中调用
	 * @see {com.ixnovio.platform.thirdlogin.sinaweibo.Kick9SinaWeiboLoginManager#onActivityResult}
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the Sina Weibo manager gets the result here; Kick9QQLoginManager.onActivityResult
		// is not reached through this method.
		Kick9SinaWeiboLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * QQ登录接口
	 */
	/**
	 * QQ登录
	 * activity上一个Activity对象
	 * handler Handler对象
	 * listener 监听回调
	 */
	public void loginByQQ(Activity activity, Handler handler, Kick9ThirdLoginListener listener)
	{
		// The handler is not used by the QQ manager itself; it comes back in the success map under
		// "handler".
		Kick9QQLoginManager.getInstance().login(activity, handler, listener);
	}

	/**
	 * QQ退出
	 * activity上一个Activity对象
	 * handler Handler对象
	 * listener 监听回调
	 */
	public void logoutByQQ(Activity activity, Handler handler, Kick9ThirdLoginListener listener)
	{
		Kick9QQLoginManager.getInstance().logout(activity, handler, listener);
	}

	/*
	 * 新浪微博登录接口
	 */
	/**
	 * 新浪微博登录
	 * activity上一个Activity对象
	 * handler Handler对象
	 * listener 监听回调
	 */
	public void loginBySinaWeibo(Activity activity, Handler handler, Kick9ThirdLoginListener listener)
	{
		Kick9SinaWeiboLoginManager.getInstance().login(activity, handler, listener);
	}

	/**
	 * 新浪微博登出
	 * activity上一个Activity对象
	 * handler Handler对象
	 * listener 监听回调
	 */
	public void logoutBySinaWeibo(Activity activity, Handler handler, Kick9ThirdLoginListener listener)
	{
		Kick9SinaWeiboLoginManager.getInstance().logout(activity, handler, listener);
	}
}

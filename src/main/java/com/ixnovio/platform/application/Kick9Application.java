package com.ixnovio.platform.application;

import com.ixnovio.platform.advertise.Kick9AdvertiseManager;
import com.ixnovio.platform.channel.Kick9ChannelApplication;

/**
 * <b>Kick9Application</b> initializes the Kick9 SDK environment on top of the
 * channel application.
 * 
 * 为Kick9 SDK的环境进行初始化。
 * 
 * */

public class Kick9Application extends Kick9ChannelApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs after the channel application's onCreate, so channel setup is already done.
		Kick9AdvertiseManager.getInstance().applicationInit(this);
	}

}

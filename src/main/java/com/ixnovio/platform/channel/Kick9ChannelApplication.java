package com.ixnovio.platform.channel;

import android.app.Application;

/**
 * Application base for the channel build. The channel SDK needs an Activity to start, so
 * Kick9ChannelManager.applicationInit runs from KNPlatform.init, not from here.
 */
public class Kick9ChannelApplication extends Application {
}

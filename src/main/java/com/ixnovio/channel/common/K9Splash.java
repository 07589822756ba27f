/*
 * One step of a splash sequence; K9SplashSequence advances only when onFinish is called.
 */
package com.ixnovio.channel.common;

import android.app.Activity;

public interface K9Splash {
    void play(Activity activity, K9SplashListener listener, int animationTime);

}

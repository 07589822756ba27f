/*
 * Callback fired when a single splash or a whole sequence has finished.
 */
package com.ixnovio.channel.common;

public interface K9SplashListener {
    void onFinish();
}

package com.ixnovio.channel.common;

/**
 * Told by {@link K9BaseImageSplash#loadImage} whether the splash image could be shown.
 */
interface LoadSplashCallback {
    void onLoadSuccess();

    void onLoadFailed();
}

package com.ixnovio.channel.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * A splash that shows one image: it loads the image into the image view, makes the layout visible
 * for animationTime ms and then reports finish. An image that can't be loaded reports finish at
 * once, so the sequence skips it. Finish is reported exactly once per play.
 */
public abstract class K9BaseImageSplash implements K9Splash {

    protected final View layout;
    protected final ImageView imageView;

    public K9BaseImageSplash(View layout, ImageView imageView) {
        this.layout = layout;
        this.imageView = imageView;
    }

    /**
     * Puts the image into imageView and then calls exactly one of the callback's methods.
     */
    abstract void loadImage(Activity activity, ImageView imageView, LoadSplashCallback callback);

    @Override
    public void play(final Activity activity, final K9SplashListener listener, final int animationTime) {
        final Runnable finish = new Runnable() {
            private boolean finished = false;

            @Override
            public void run() {
                if (!finished) {
                    finished = true;
                    listener.onFinish();
                }
            }
        };
        loadImage(activity, imageView, new LoadSplashCallback() {
            @Override
            public void onLoadSuccess() {
                layout.setVisibility(View.VISIBLE);
                new Handler(Looper.getMainLooper()).postDelayed(finish, animationTime);
            }

            @Override
            public void onLoadFailed() {
                finish.run();
            }
        });
    }
}

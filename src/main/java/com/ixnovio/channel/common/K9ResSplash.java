/*
 * Splash step that shows a bundled drawable by resource id and reports success as soon as the
 * image is set, with no failure path.
 */
package com.ixnovio.channel.common;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

public class K9ResSplash extends K9BaseImageSplash {

    private int resourceId;

    public K9ResSplash(View layout, ImageView imageView, int resourceId) {
        super(layout, imageView);
        this.resourceId = resourceId;
    }

    @Override
    void loadImage(Activity activity, ImageView imageView, LoadSplashCallback callback) {
        imageView.setImageResource(resourceId);
        callback.onLoadSuccess();
    }
}

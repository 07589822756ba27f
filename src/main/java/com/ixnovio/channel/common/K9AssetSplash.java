package com.ixnovio.channel.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.ixnovio.platform.helper.KLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * A splash whose image is a file in the assets, such as "k9_splash_images/0.png".
 */
public class K9AssetSplash extends K9BaseImageSplash {

    private static final String TAG = "K9AssetSplash";
    private String assetPath;

    public K9AssetSplash(View layout, ImageView imageView, String assetPath) {
        super(layout, imageView);
        this.assetPath = assetPath;
    }

    /**
     * Decodes the asset on the calling thread. A file that can't be opened or isn't an image
     * reports failure.
     */
    @Override
    void loadImage(Activity activity, ImageView imageView, LoadSplashCallback callback) {
        Bitmap bitmap = null;
        try {
            InputStream in = activity.getAssets().open(assetPath);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            KLog.e(TAG, "load splash " + assetPath + " error", e);
        }
        if (bitmap == null) {
            callback.onLoadFailed();
        } else {
            imageView.setImageBitmap(bitmap);
            callback.onLoadSuccess();
        }
    }
}

/*
 * Full-screen activity that builds a splash sequence from files in the k9_splash_images asset
 * folder followed by numbered drawables, plays it on each resume, and then opens the activity
 * named in the k9_splash_config.txt asset. onCreate creates one RelativeLayout and one ImageView
 * and hands both to every splash, so each splash replaces the previous image instead of adding
 * views. When the sequence ends, the listener reads the config, starts that class and finishes
 * this activity.
 */
package com.ixnovio.channel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixnovio.platform.helper.KLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class K9SplashActivity extends Activity {

    private static final String TAG = "K9SplashActivity";
    private List<Integer> resources = new ArrayList<Integer>();
    private ImageView imageView;
    private K9SplashSequence sequence = new K9SplashSequence();
    private RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, which is why this runs ahead of
        // setContentView at the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉窗口标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉信息栏

        layout = new RelativeLayout(this);
        // Starts hidden; the same layout is passed to every splash together with the image view.
        layout.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        layout.addView(imageView, imageViewParams);

        String assetsDir = "k9_splash_images";

        // The empty default keeps the sort and the loop working if listing the folder throws, so
        // then only drawables from index 0 upward are tried.
        String[] assetsPaths = new String[0];
        try {
            assetsPaths = getAssets().list(assetsDir);
        } catch (IOException e) {
            KLog.e(TAG, "load assets splash error", e);
        }
        KLog.d(TAG, "assetsPaths size " + assetsPaths.length);
        // Sorting is by string order, so "10.png" comes before "2.png"; the file names alone set
        // the display order.
        Arrays.sort(assetsPaths);
        for (String assetsPath : assetsPaths) {
            KLog.d(TAG, "assets splash " + assetsPath);
        }
        String drawablePrefix = "xm_splash_image_";
        // asset splashes first, then drawables numbered from the asset count upward
        for (int i = 0; ; i++) {
            if (i < assetsPaths.length) {
                sequence.addSplash(new K9AssetSplash(layout, imageView, assetsDir + "/" + assetsPaths[i]));
            } else {
                int resourceId = getResources().getIdentifier(drawablePrefix + i, "drawable", getPackageName());
                if (resourceId != 0) {
                    sequence.addSplash(new K9ResSplash(layout, imageView, resourceId));
                } else {
                    break;
                }
            }
        }
        setContentView(layout, params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this activity replays the sequence from the
        // first splash; 3000 is passed to each splash as its animation time.
        sequence.play(this, new K9SplashListener() {

            @Override
            public void onFinish() {
                String mainActivityName = readMainActivityName();
                // An empty config, or one naming a class that cannot be found, leaves the user on
                // this activity.
                if (!TextUtils.isEmpty(mainActivityName)) {
                    Class mainClass = null;
                    try {
                        mainClass = Class.forName(mainActivityName);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Finishing removes the splash from the back stack, so Back from the main
                    // activity does not return here.
                    startActivity(new Intent(K9SplashActivity.this, mainClass));
                    finish();
                }
            }
        }, 0, 3000);
    }

    /**
     * The whole file, trimmed, becomes the class name. A missing file throws RuntimeException.
     */
    private String readMainActivityName() {
        //将InputStream转换成String
        try {
            InputStream in = getAssets().open("k9_splash_config.txt");
            // The buffer is sized from available() and filled by a single read before the bytes
            // are decoded as UTF-8.
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();
            return new String(buffer, "utf-8").trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

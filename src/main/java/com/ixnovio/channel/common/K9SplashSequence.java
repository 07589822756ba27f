/*
 * Plays added splashes one at a time in insertion order by chaining listeners: each splash's
 * onFinish starts the next index, and after the last one the caller's listener fires. With no
 * splashes added, the caller's listener fires immediately.
 */
package com.ixnovio.channel.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class K9SplashSequence {

    private List<K9Splash> list = new ArrayList<K9Splash>();


    public void addSplash(K9Splash splash) {
        list.add(splash);
    }

    /**
     * Starts the chain at index 0; animationTime is handed unchanged to every splash.
     */
    public void play(final Activity activity, K9SplashListener listener, float animationIn, int animationTime) {
        play(activity, listener, 0, animationTime);
    }


    private void play(final Activity activity, final K9SplashListener listener, final int index, final int animationTime) {
        // Also ends the recursion: index equal to the list size means every splash has finished.
        if (index >= list.size()) {
            listener.onFinish();
        } else {
            list.get(index).play(activity, new K9SplashListener() {
                @Override
                public void onFinish() {
                    play(activity, listener, index + 1, animationTime);
                }
            }, animationTime);
        }
    }
}

/*
 * Robolectric tests of K9SplashActivity, the screen that shows splash images before handing over
 * to the game. The first test drives the main looper in 3000 ms steps through the test assets. At
 * each step it checks which image is showing, whether a next activity was started and whether the
 * splash is finishing. The second test swaps in an asset set whose config names a class that does
 * not exist, and checks that the splash then neither starts anything nor finishes.
 */
package com.ixnovio.channel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The test assets (src/test/assets) hold three splash files: 0.png (4x2), 1.png (not an image) and
 * 2.png (2x4), and a k9_splash_config.txt naming {@link Game}. Native graphics, so that the broken
 * file does not decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class K9SplashActivityTest {

	/** The game's activity that the splash hands over to. */
	public static class Game extends Activity {
	}

	@Test
	public void playsEachSplashInOrderSkipsABrokenOneThenStartsTheGame() throws Exception {
		// setup() runs onCreate through onResume, so the first image is already showing and
		// nothing has been started yet.
		K9SplashActivity splash = Robolectric.buildActivity(K9SplashActivity.class).setup().get();
		ImageView image = findImage(splash);
		assertEquals("4x2", size(image));
		assertNull(shadowOf(splash).getNextStartedActivity());

		// One 3000 ms step lands on 2.png, so the undecodable 1.png is passed over without taking
		// a step of its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("2x4", size(image));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// The "\\A" delimiter reads the whole file as one token, and trim drops the trailing
		// newline, so the name compares equal to the started class's name.
		String named = new Scanner(splash.getAssets().open("k9_splash_config.txt"), "UTF-8").useDelimiter("\\A").next().trim();
		assertEquals(named, shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	/** A game whose splash config names a class that is not there. */
	public static class Misnamed extends K9SplashActivity {
		private AssetManager assets;

		@Override
		public AssetManager getAssets() {
			if (assets == null) {
				try {
					// The temporary apk holds only the config entry, under assets/ where
					// AssetManager looks for asset files. It is built on the first call and kept
					// in assets for later calls.
					File apk = File.createTempFile("misnamed", ".apk");
					apk.deleteOnExit();
					ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
					zip.putNextEntry(new ZipEntry("assets/k9_splash_config.txt"));
					zip.write("com.example.NoSuchActivity\n".getBytes("UTF-8"));
					zip.close();
					// AssetManager's constructor and addAssetPath are hidden from the public SDK,
					// so they are reached by reflection.
					assets = AssetManager.class.newInstance();
					AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return assets;
		}
	}

	@Test
	public void configNamingAMissingClassLeavesTheSplashOpen() throws Exception {
		Misnamed splash = Robolectric.buildActivity(Misnamed.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}

	private static ImageView findImage(Activity activity) {
		// The activity's content view holds one layout, and that layout's first child is the
		// splash image.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(View.VISIBLE, layout.getVisibility());
		return (ImageView) layout.getChildAt(0);
	}

	private static String size(ImageView image) {
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}
}

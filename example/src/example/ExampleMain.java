package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.resource.KNPlatformResource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.backend.BackendServer;
import stubs.host.NativeSide;

/**
 * Runs the example game under Robolectric, which stands for the device: starts the stand-in backend,
 * starts the game from its launcher (the splash activity, which hands over to the game), taps its
 * "Log in" button, logs in as a guest through the login screen's Quick login and Start buttons as a
 * user does, then lets the game hand the envelopes read from standard input to the cocos2d-x bridge
 * one by one (NativeSide prints each reply). Between steps it runs the main looper until the answers
 * have arrived, starts the activities the SDK asked for and ends those that finished, as a device
 * does. After each step it saves a PNG of the screen and prints its path, in the folder named by the
 * system property example.shots (default target/example).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class, instrumentedPackages = "com.ixnovio.platform.cocos2dx", qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleMain {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(ExampleMain.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The activities the device shows, bottom first. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private File shots;
	private int step;

	@Test
	public void run() throws Exception {
		shots = new File(System.getProperty("example.shots", "target/example"));
		shots.mkdirs();
		NativeSide.out = System.out;
		// windows draw their frames as on a device, so animations play and screenshots show their end
		ShadowView.setUseRealDrawTraversals(true);
		BackendServer backend = new BackendServer(0);
		backend.start();
		try {
			ExampleGameActivity.backend = backend.getDomain();
			Application app = RuntimeEnvironment.getApplication();
			// the game's manifest entry for its activity (the SDK's manifest stands for the rest of the app's)
			ActivityInfo gameEntry = new ActivityInfo();
			gameEntry.name = ExampleGameActivity.class.getName();
			gameEntry.packageName = app.getPackageName();
			shadowOf(app.getPackageManager()).addOrUpdateActivity(gameEntry);
			System.out.println("user: starts the game from the launcher");
			app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			settle(new Callable<Boolean>() {
				public Boolean call() {
					return screens.size() == 1 && screens.get(0).get() instanceof ExampleGameActivity;
				}
			});
			ExampleGameActivity game = (ExampleGameActivity) screens.get(0).get();
			shot("init");

			System.out.println("user: taps the game's Log in");
			game.getLoginButton().performClick();
			settle(new Callable<Boolean>() {
				public Boolean call() {
					return topDialog() != null && findDrawable(topDialog().getWindow().getDecorView(), "k9_login_quicklogin_button") != null;
				}
			});
			shot("login");

			System.out.println("user: taps quick login (guest)");
			findDrawable(topDialog().getWindow().getDecorView(), "k9_login_quicklogin_button").performClick();
			settle(new Callable<Boolean>() {
				public Boolean call() {
					return KNPlatform.getInstance().isLogin();
				}
			});
			shot("guest");

			System.out.println("user: taps Start");
			findDrawable(topDialog().getWindow().getDecorView(), "k9_login_start_button").performClick();
			settle(new Callable<Boolean>() {
				public Boolean call() {
					return topDialog() == null && screens.size() == 1;
				}
			});
			shot("game");

			String envelope;
			while ((envelope = game.passNextEnvelope()) != null) {
				settle(null);
				String method = new JSONObject(envelope).optString("kick9_cocos2dx_method");
				shot(method.replace("kick9_cocos2dx_", "").replace("_method", ""));
			}
		} finally {
			backend.stop();
		}
	}

	/**
	 * Runs the main looper, starting and ending activities as a device does, until the condition
	 * (if any) holds and nothing has happened for half a second; gives up after 15 quiet seconds.
	 */
	private void settle(Callable<Boolean> until) throws Exception {
		long quietSince = System.currentTimeMillis();
		long last = quietSince;
		int seen = NativeSide.received.size();
		while (true) {
			// the looper's clock keeps pace with the real one, so frames and delayed messages run
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			boolean changed = device();
			int replies = NativeSide.received.size();
			now = System.currentTimeMillis();
			if (changed || replies != seen || !shadowOf(Looper.getMainLooper()).isIdle()) {
				seen = replies;
				quietSince = now;
			}
			if ((until == null || until.call()) && now - quietSince >= 500) {
				return;
			}
			if (now - quietSince >= 15000) {
				System.out.println("(nothing more happened for 15 s)");
				return;
			}
			Thread.sleep(10);
		}
	}

	/** Starts the activities the SDK asked for and ends those that finished; true if any did. */
	private boolean device() throws Exception {
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			changed = true;
			ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (resolved == null) {
				System.out.println("device: nothing here handles " + intent);
				continue;
			}
			ActivityInfo info = resolved.activityInfo;
			Class<?> type = Class.forName(info.targetActivity != null ? info.targetActivity : info.name);
			System.out.println("device: starts " + type.getSimpleName());
			if (!screens.isEmpty()) {
				screens.get(screens.size() - 1).pause();
			}
			screens.add(Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup());
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> screen = screens.get(i);
			if (screen.get().isFinishing()) {
				changed = true;
				System.out.println("device: ends " + screen.get().getClass().getSimpleName());
				boolean top = i == screens.size() - 1;
				screen.pause().stop().destroy();
				screens.remove(i);
				if (top && !screens.isEmpty()) {
					screens.get(screens.size() - 1).resume();
				}
			}
		}
		return changed;
	}

	/** The newest dialog still shown, or null. */
	private static Dialog topDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/**
	 * Saves the screen as a PNG and prints its path: the activities' windows bottom first, then the
	 * dialogs still shown, each drawn where it lies on the screen.
	 */
	private void shot(String name) throws Exception {
		List<Object> windows = new ArrayList<Object>();
		for (ActivityController<? extends Activity> screen : screens) {
			windows.add(screen.get());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				windows.add(dialog);
			}
		}
		if (screens.isEmpty()) {
			System.out.println("(no window on the screen)");
			return;
		}
		View bottom = screens.get(0).get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int[] at = new int[2];
		for (Object window : windows) {
			View decor = (window instanceof Dialog ? ((Dialog) window).getWindow() : ((Activity) window).getWindow()).getDecorView();
			decor.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			decor.draw(canvas);
			canvas.restore();
		}
		File file = new File(shots, String.format("%02d-%s.png", ++step, name));
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("screenshot: " + file.getAbsolutePath() + " (top: " + windows.get(windows.size() - 1).getClass().getSimpleName() + ")");
	}

	/** The first view under root whose background or image is the named drawable, or null. */
	private static View findDrawable(View root, String drawableName) {
		int id = KNPlatformResource.getInstance().getDrawableResourceId(root.getContext(), drawableName);
		Drawable d = root.getBackground();
		if (d == null && root instanceof android.widget.ImageView) {
			d = ((android.widget.ImageView) root).getDrawable();
		}
		if (d != null && shadowOf(d).getCreatedFromResId() == id) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findDrawable(((ViewGroup) root).getChildAt(i), drawableName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

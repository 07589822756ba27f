package com.ixnovio.platform.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.SdkTestCase;
import com.ixnovio.platform.channel.Kick9ChannelManager;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Helpers for the login tests: the game's login() up to the shown dialog, the fields and buttons
 * of the page shown, and the passing of time that the dialog's slide animations need.
 */
public abstract class LoginTestCase extends SdkTestCase {

	@Before
	public void defaultSettings() {
		GameSettings.values.clear();
		// a fresh start: no login activity has set the channel's listener yet
		Kick9ChannelManager.getInstance().setListener(null);
		// a device with its storage mounted, where the guest account is kept
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** login() as the game calls it, up to the shown login dialog. */
	protected KNPlatformLoginActivity openLogin() {
		KNPlatform.getInstance().login();
		KNPlatformLoginActivity activity = startLoginActivity();
		await(KNPlatformLoginDialog.class);
		return activity;
	}

	/** Builds the login activity that login() started. */
	protected KNPlatformLoginActivity startLoginActivity() {
		idle();
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(KNPlatformLoginActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(KNPlatformLoginActivity.class, started).setup().get();
	}

	/** Lets the given time pass on the main looper (animations, countdowns). */
	protected static void pass(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets time pass until the condition holds (slide animations end only as time passes). */
	protected static void passUntil(final Callable<Boolean> condition) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				pass(100);
				return condition.call();
			}
		});
	}

	/** The newest dialog still shown: the screen the player sees. */
	protected static Dialog shown() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** Waits until the newest shown dialog is of the given class and returns it. */
	protected static <T extends Dialog> T await(final Class<T> type) {
		passUntil(new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(shown());
			}
		});
		return type.cast(shown());
	}

	/** Waits until the screen shows the text. */
	protected static TextView awaitText(final String text) {
		passUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shownText(text) != null;
			}
		});
		return shownText(text);
	}

	/** The shown view on the screen whose text is text, or null. */
	protected static TextView shownText(String text) {
		if (shown() != null) {
			for (TextView v : all(TextView.class)) {
				if (text.equals(String.valueOf(v.getText()))) {
					return v;
				}
			}
		}
		return null;
	}

	/** The first shown view on the screen drawn with the named drawable, or null. */
	protected static View shownDrawable(String drawableName) {
		if (shown() != null) {
			for (View v : all(View.class)) {
				if (findDrawable(v, drawableName) == v) {
					return v;
				}
			}
		}
		return null;
	}

	/** Taps the shown button drawn with the named drawable; the tap may belong to its parent. */
	protected static void tap(final String drawableName) {
		passUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shownDrawable(drawableName) != null;
			}
		});
		View v = shownDrawable(drawableName);
		if (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		idle();
	}

	/** Taps the view showing this text on the screen. */
	protected static void tapText(String text) {
		awaitText(text).performClick();
		idle();
	}

	/** The shown views of a type on the screen, in order. */
	protected static <T extends View> List<T> all(Class<T> type) {
		return views(shown().getWindow().getDecorView(), type, new ArrayList<T>());
	}

	/** The shown input fields of the screen, in order; waits until there are some. */
	protected static List<EditText> fields() {
		passUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shown() != null && !all(EditText.class).isEmpty();
			}
		});
		return all(EditText.class);
	}

	/** Fills the shown fields in order. */
	protected static void type(String... values) {
		List<EditText> fields = fields();
		for (int i = 0; i < values.length; i++) {
			fields.get(i).setText(values[i]);
		}
	}

	private static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
		if (type.isInstance(root) && root.isShown()) {
			out.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views(((ViewGroup) root).getChildAt(i), type, out);
			}
		}
		return out;
	}

	/** A string resource by name. */
	protected String string(String name) {
		return game.getString(game.getResources().getIdentifier(name, "string", game.getPackageName()));
	}

	/** Asks the stand-in backend directly, as another game or device would. */
	protected JSONObject backendGet(String path) throws Exception {
		InputStream in = new URL(backend.getDomain() + path).openStream();
		try {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	/**
	 * The game's own setting strings (as a game defines them in its res/values), over the SDK's
	 * shipped defaults. Use with @Config(shadows = GameSettings.class) and put the values in the test.
	 */
	@Implements(Resources.class)
	public static class GameSettings extends ShadowResources {
		public static final Map<String, String> values = new HashMap<String, String>();

		@RealObject
		private Resources real;

		@Implementation
		protected CharSequence getText(int id) {
			String value = values.get(real.getResourceEntryName(id));
			return value != null ? value : Reflector.reflector(Direct_.class, real).getText(id);
		}

		@ForType(Resources.class)
		interface Direct_ {
			@Direct
			CharSequence getText(int id);
		}
	}
}

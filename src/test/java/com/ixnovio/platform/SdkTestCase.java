package com.ixnovio.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnovio.platform.cocos2dx.KNPlatformCocos2dxHelper;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.resource.KNPlatformResource;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.backend.BackendServer;

/**
 * Test host: starts the stand-in backend, points the SDK's domains at it, and plays the game's part
 * (an activity that inits the SDK and registers its callbacks), as a game embedding the SDK does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	protected BackendServer backend;
	protected Activity game;
	/** What the game's callbacks received, in order. */
	protected final List<String> events = new ArrayList<String>();

	@Before
	public void startSdk() {
		backend = new BackendServer(0);
		backend.start();
		String domain = backend.getDomain();
		Constants.PF_DOMAIN = domain;
		Constants.PF_LOGIN_DOMAIN = domain;
		Constants.CHARGE_DOMAIN = domain;
		Constants.OPEN_PF_DOMAIN = domain;
		game = Robolectric.buildActivity(Activity.class).setup().get();
		KNInitConfiguration configuration = new KNInitConfiguration();
		configuration.setAppId("1001");
		configuration.setAppKey("testkey");
		configuration.setRegion(KNInitConfiguration.KNPlatformRegion.CN);
		configuration.setServerMode(KNInitConfiguration.KNPlatformServerMode.SANDBOX);
		KNPlatform.getInstance().init(game, configuration);
		KNPlatform.getInstance().setKNPlatformCallback(new KNPlatformListener.PlatformCallback() {
			public void finishLogin(String userId, String nickname, String sessionId) {
				events.add("login " + userId + " " + nickname + " " + sessionId);
			}

			public void finishLogout() {
				events.add("logout");
			}

			public void finishGame() {
				events.add("finish");
			}
		});
		idle();
	}

	@After
	public void stopSdk() {
		backend.stop();
	}

	/** Sends an envelope as the cocos2d-x native side does: method "kick9_cocos2dx_NAME_method". */
	protected static void cocos(String name, String params) {
		KNPlatformCocos2dxHelper.handleMessageFromNative("{\"kick9_cocos2dx_method\":\"kick9_cocos2dx_" + name
				+ "_method\"" + (params == null ? "" : ",\"kick9_cocos2dx_params\":" + params) + "}");
	}

	/** Runs what is queued on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (answers arrive from Volley's threads). */
	protected static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the newest dialog is of the given class and returns it. */
	protected static <T extends Dialog> T awaitDialog(final Class<T> type) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && type.isInstance(d) && d.isShowing();
			}
		});
		return type.cast(ShadowDialog.getLatestDialog());
	}

	/** Waits until an event starting with the prefix has arrived and returns it. */
	protected String awaitEvent(final String prefix) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return find(prefix) != null;
			}
		});
		return find(prefix);
	}

	private String find(String prefix) {
		for (String e : new ArrayList<String>(events)) {
			if (e.startsWith(prefix)) {
				return e;
			}
		}
		return null;
	}

	/** The first shown view under root whose text equals text, or null. */
	protected static TextView findText(View root, String text) {
		if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view under root whose background or image is the named drawable, or null. */
	protected static View findDrawable(View root, String drawableName) {
		int id = KNPlatformResource.getInstance().getDrawableResourceId(root.getContext(), drawableName);
		Drawable d = root.getBackground();
		if (d == null && root instanceof android.widget.ImageView) {
			d = ((android.widget.ImageView) root).getDrawable();
		}
		if (d != null && shadowOf(d).getCreatedFromResId() == id) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findDrawable(group.getChildAt(i), drawableName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The root view of the newest shown dialog. */
	protected static View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}
}

package com.ixnovio.platform.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixnovio.platform.SdkTestCase;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.login.LoginController;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Dashboard pages after a guest login: opens KNPlatformDashboardActivity on a page the way
 * Dashboard does, and finds views on it.
 */
public abstract class DashboardPageTestCase extends SdkTestCase {

	private ActivityController<KNPlatformDashboardActivity> dashboard;

	/** Closes the dashboard, so its views let go of the downloads that outlive the test. */
	@After
	public void closeDashboard() {
		if (dashboard != null) {
			dashboard.pause().stop().destroy();
		}
	}

	/** Logs a guest in (quick login). */
	protected void login() {
		LoginController.getInstance().easyLogin(game, null, true);
		awaitEvent("login");
	}

	/** Opens the dashboard on page as Dashboard does; extras are name, value pairs. */
	protected KNPlatformDashboardActivity openDashboard(KNPlatformDashboardActivity.PAGE page, String... extras) {
		Intent intent = new Intent(game, KNPlatformDashboardActivity.class).putExtra("page", page.ordinal());
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return openDashboard(intent);
	}

	/** Opens the dashboard that intent starts. */
	protected KNPlatformDashboardActivity openDashboard(Intent intent) {
		dashboard = Robolectric.buildActivity(KNPlatformDashboardActivity.class, intent).setup();
		return dashboard.get();
	}

	/** Starts the stopped backend again (same state, a new port) and points the SDK at it. */
	protected void restartBackend() {
		backend.start();
		String domain = backend.getDomain();
		Constants.PF_DOMAIN = domain;
		Constants.PF_LOGIN_DOMAIN = domain;
		Constants.CHARGE_DOMAIN = domain;
		Constants.OPEN_PF_DOMAIN = domain;
	}

	/**
	 * idleUntil that also moves the main looper's clock on: Volley's ImageLoader hands its images
	 * over 100 ms after they arrive.
	 */
	protected static void idleUntilTimed(final Callable<Boolean> condition) {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.call();
		});
	}

	/** The first shown view under root of the given type, or null. */
	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root) && root.isShown()) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list row that shows text, or null. */
	protected static View row(View root, String text) {
		View v = findText(root, text);
		while (v != null && !(v.getParent() instanceof ListView)) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		return v;
	}
}

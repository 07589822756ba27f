/*
 * Robolectric tests of the game-facing KNPlatform calls, run on the SdkTestCase host with the SDK
 * already inited from the game activity. NativeSide records what the SDK sends back to the
 * cocos2d-x side. ShadowLog collects the channel SDK's and the ad manager's log lines for
 * comparison. After each test the login and polling singletons are cleared so one test's state
 * does not leak into the next.
 */
package com.ixnovio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixnovio.platform.api.share.Kick9ShareActivity;
import com.ixnovio.platform.api.share.Share;
import com.ixnovio.platform.api.share.SinaweiboShareItem;
import com.ixnovio.platform.cocos2dx.KNPlatformCocos2dxHelper;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.LoginController;
import com.ixnovio.platform.login.VariableManager;
import com.ixnovio.platform.poll.PullManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.NativeSide;

/**
 * The game's calls on KNPlatform and their cocos2d-x envelopes: init, exit, and the lifecycle the
 * SDK's activities forward.
 */
@Config(shadows = NativeSide.class, instrumentedPackages = "com.ixnovio.platform.cocos2dx")
public class KNPlatformTest extends SdkTestCase {

	@Before
	public void clearNative() {
		NativeSide.received.clear();
		// the listener is process-wide: drop what an earlier test registered
		KNPlatform.getInstance().setKNPlatformSystemMessageCallback(null);
		KNPlatform.getInstance().setKNPlatformCustomServiceCallback(null);
		KNPlatformCocos2dxHelper.getInstance().setActivity(game);
	}

	@After
	public void stopPolling() {
		LoginController.getInstance().clear();
		PullManager.getInstance().clear();
	}

	/**
	 * Collects the message text of every captured log line with that tag, in logging order.
	 */
	private static List<String> logs(String tag) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.add(item.msg);
		}
		return out;
	}

	@Test
	public void initFromAGameActivityHandsItOn() {
		// A second activity, not the host's game, shows that init rebinds the root activity and
		// the share launcher to whichever activity calls it.
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		KNInitConfiguration configuration = new KNInitConfiguration();
		configuration.setAppId("2002");
		configuration.setAppKey("key2");
		configuration.setRegion(KNInitConfiguration.KNPlatformRegion.US);
		configuration.setServerMode(KNInitConfiguration.KNPlatformServerMode.PRODUCTION);
		// Drops the logs from the host's earlier init so the channel check below sees only this
		// init.
		ShadowLog.clear();

		KNPlatform.getInstance().init(other, configuration);
		idle();

		assertTrue(KNPlatform.getInstance().isInit());
		assertEquals(other, KNPlatform.getInstance().getRootActivity());
		assertTrue(KNPlatform.getInstance().isUS());
		assertEquals("2002", VariableManager.getInstance().getAppId());
		assertEquals("key2", VariableManager.getInstance().getAppKey());
		assertEquals("production", PreferenceUtils.loadString(other, PreferenceUtils.PREFS_SERVER_MODE, ""));
		assertEquals("us", PreferenceUtils.loadString(other, PreferenceUtils.PREFS_REGION, ""));
		// the channel SDK was initialised, and its success forwarded onCreate
		assertTrue(logs("UCGameSdk").toString(), logs("UCGameSdk").contains("lifeCycle LIFE_ON_CREATE"));
		// sharing opens its screens from the new activity
		Share.shareToSinaweibo(new SinaweiboShareItem(), null);
		Intent share = shadowOf(other).getNextStartedActivity();
		assertEquals(Kick9ShareActivity.class.getName(), share.getComponent().getClassName());
	}

	@Test
	public void initFromTheCocosEnvelope() {
		// The params use the envelope's own keys: appid, appkey, region and servertype. Region
		// "jp" is read as KNPlatformRegion.JP and stored lower-case.
		cocos("init", "{\"appid\":\"3003\",\"appkey\":\"key3\",\"region\":\"jp\",\"servertype\":\"production\"}");
		idle();

		assertEquals("3003", KNPlatform.getInstance().getAppId());
		assertEquals(KNInitConfiguration.KNPlatformRegion.JP, KNPlatform.getInstance().getConfiguration().getRegion());
		assertEquals("key3", VariableManager.getInstance().getAppKey());
		assertEquals("jp", PreferenceUtils.loadString(game, PreferenceUtils.PREFS_REGION, ""));
		assertEquals("production", PreferenceUtils.loadString(game, PreferenceUtils.PREFS_SERVER_MODE, ""));
	}

	@Test
	public void exitReportsOnExitThroughTheChannel() {
		// Logs in first so the exit can be seen to log out. awaitEvent waits for the "login "
		// event that follows the backend's answer.
		LoginController.getInstance().easyLogin(game, null, true);
		awaitEvent("login ");
		final List<String> exit = new ArrayList<String>();
		KNPlatform.getInstance().exit(new KNPlatformListener.ExitCallback() {
			public void onComfirmDialogNeeded() {
				exit.add("confirm");
			}

			public void onExit() {
				exit.add("exit");
			}
		});
		idle();
		// With this channel the exit goes straight to onExit, and no confirm dialog is asked for.
		assertEquals(Arrays.asList("exit"), exit);
		assertFalse(KNPlatform.getInstance().isLogin());

		// The cocos2d-x exit envelope carries no params. Its only message back to the native side
		// is the on_exit method envelope.
		cocos("exit", null);
		idle();
		assertEquals(Arrays.asList("{\"kick9_cocos2dx_method\":\"kick9_cocos2dx_on_exit_method\"}"), NativeSide.received);
	}

	@Test
	public void lifecycleReachesChannelAdvertisingAndBilling() {
		// This is set before the login activity is built, so it is in place when that activity
		// binds billing.
		game.getPackageManager().setInstallerPackageName(game.getPackageName(), "com.android.vending");
		ShadowLog.clear();
		// the game forwards its own activity's steps; the channel SDK hears only those
		KNPlatformLifeCycle.getInstance().onResume(game);
		KNPlatformLifeCycle.getInstance().onPause(game);
		ActivityController<KNPlatformLoginActivity> login = Robolectric.buildActivity(KNPlatformLoginActivity.class).setup();
		idle();
		assertEquals(Arrays.asList("lifeCycle LIFE_ON_RESUME", "lifeCycle LIFE_ON_PAUSE"), logs("UCGameSdk"));
		// The ad manager hears both sources: the game's resume and pause, then the login
		// activity's create and resume, in that order.
		assertEquals(Arrays.asList("Ad onResume", "Ad onPause", "Ad onCreate", "Ad onResume"), logs("Kick9AdvertiseManager"));
		// Google Play installed the game: billing is bound to the SDK activity, and unbound with it
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Exactly one billing connection is bound, the login activity's.
		assertEquals(1, billing(app.getBoundServiceConnections()));
		// Earlier unbinds in the run may already be listed, so the check after destroy compares
		// against this count plus one.
		int unbound = billing(app.getUnboundServiceConnections());
		login.pause().stop().destroy();
		idle();
		assertEquals(unbound + 1, billing(app.getUnboundServiceConnections()));
	}

	/**
	 * Counts connections whose class name starts with IABV3Helper's, which also takes in its
	 * nested and anonymous classes such as IABV3Helper$1.
	 */
	private static int billing(java.util.List<android.content.ServiceConnection> connections) {
		int n = 0;
		for (android.content.ServiceConnection c : connections) {
			n += c.getClass().getName().startsWith(com.ixnovio.platform.iab.v3.IABV3Helper.class.getName()) ? 1 : 0;
		}
		return n;
	}
}

package com.ixnovio.platform.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.login.sso.ISso;
import com.ixnovio.platform.login.sso.ISsoService;
import com.sina.weibo.sdk.openapi.UsersAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** Logins through another account: Weibo, QQ, and another installed game's (SSO). */
public class ThirdPartyLoginTest extends LoginTestCase {

	@After
	public void noWeiboPicture() {
		UsersAPI.avatarUrl = "";
	}

	@Test
	public void weiboLoginThenTheProfileWithItsPicture() throws Exception {
		UsersAPI.avatarUrl = backend.getBaseUrl() + "img/avatar/weibo.png";
		KNPlatformLoginActivity activity = openLogin();
		// the shipped settings show Weibo but not QQ
		assertNull(shownDrawable("k9_login_sns_qq_icon"));
		tap("k9_login_sns_sinaweibo_icon");
		// "login uid nickname sid", the nickname being the Weibo name "Weibo <weibo uid>"
		String[] login = awaitEvent("login ").split(" ");
		assertEquals(5, login.length);
		assertEquals("Weibo", login[2]);
		// a new player: the profile page with the Weibo name and picture
		awaitText(string("k9_info_upload_title_text"));
		assertTrue(fields().get(0).getText().toString().startsWith("Weibo "));
		// the Weibo picture, saved on the device for the upload
		File saved = new File(Environment.getExternalStorageDirectory(), "com.ixnovio.platform/images");
		passUntil(() -> saved.list() != null && saved.list().length == 1);
		type("Wei");
		tapText(string("k9_info_upload_profile_male"));
		tapText(string("k9_reset_email_done_button"));
		idleUntil(() -> activity.isFinishing());
		JSONObject user = backendGet("/user/get/sessionid/" + login[4] + "/kuid/me").getJSONObject("user");
		assertEquals("Wei", user.getString("nickname"));
		assertEquals("1", user.getString("sex"));
		assertTrue(user.getString("thumb"), user.getString("thumb").contains("/img/upload/"));
	}

	@Test
	@Config(shadows = GameSettings.class)
	public void qqLoginWhereTheGameShowsIt() {
		GameSettings.values.put("k9_show_snsqq", "1");
		KNPlatformLoginActivity activity = openLogin();
		tap("k9_login_sns_qq_icon");
		assertEquals("QQ", awaitEvent("login ").split(" ")[2]);
		awaitText(string("k9_info_upload_title_text"));
		tap("k9_login_close_button");
		idleUntil(() -> activity.isFinishing());
	}

	/** Another installed game answers sso://cnkick9 and hands out a login through its ISsoService. */
	private void installGame(String packageName, final String token) {
		installGameWith(packageName, token == null ? null : new ISso.Stub() {
			public String getSsoToken() {
				return token;
			}
		});
	}

	/** The same with the game's own ISsoService; null for a game without one. */
	private void installGameWith(String packageName, ISso.Stub sso) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent().setData(Uri.parse("sso://cnkick9")), info);
		ComponentName service = new ComponentName(packageName, ISsoService.class.getName());
		if (sso == null) {
			shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(service);
			return;
		}
		// each game's own service answers the SDK's bind to it
		Intent bind = new Intent("com.ixnovio.platform.login.sso.ISsoService").setComponent(service);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service, sso);
	}

	@Test
	public void ssoLoginWithAnotherGamesAccount() throws Exception {
		JSONObject other = backendGet("/api/elg/easy_lg/appid/2002").getJSONObject("status");
		String uid = other.getString("uid");
		String name = other.getString("account");
		installGame("com.example.other", other.getString("login_token") + ":2002:" + uid + ":" + name + ":0:sandbox");
		openLogin();
		View row = (View) awaitText(name).getParent();
		row.performClick();
		assertTrue(awaitEvent("login ").startsWith("login " + uid + " "));
	}

	@Test
	public void ssoOffersOnlyLoginsItCanUse() throws Exception {
		JSONObject other = backendGet("/api/elg/easy_lg/appid/2002").getJSONObject("status");
		String name = other.getString("account");
		String tail = ":" + other.getString("uid") + ":" + name + ":0:";
		installGame("com.example.same", other.getString("login_token") + ":1001" + tail + "sandbox");
		installGame("com.example.live", other.getString("login_token") + ":2002" + tail + "production");
		installGame("com.example.bare", null);
		installGame("com.example.short", "0123456789abcdef:2004");
		installGame("com.example.gone", "0123456789abcdef:2003:10999:Gone:0:sandbox");
		openLogin();
		// neither this game's own login, another server's nor a cut one: only the one from 2003, whose token is no longer valid
		((View) awaitText("Gone").getParent()).performClick();
		assertNull(shownText(name));
		awaitText("login token invalid or expired, please log in again");
		tapText(string("k9_common_dialog_ok_text"));
		// the other ways in
		tap("k9_login_sso_top_text");
		tap("k9_login_quicklogin_button");
		awaitEvent("login ");
	}

	@Test
	public void leavingWhileAnotherGameIsAskedShowsNoLoginDialog() throws Exception {
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch answer = new CountDownLatch(1);
		final Thread[] query = new Thread[1];
		// the other game answers only once the player has left the login screen
		shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
		installGameWith("com.example.slow", new ISso.Stub() {
			public String getSsoToken() {
				query[0] = Thread.currentThread();
				asked.countDown();
				try {
					answer.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return "";
			}
		});
		KNPlatform.getInstance().login();
		KNPlatformLoginActivity activity = startLoginActivity();
		idleUntil(() -> asked.getCount() == 0);
		activity.finish();
		answer.countDown();
		query[0].join();
		idle();
		assertFalse(shown() instanceof KNPlatformLoginDialog);
	}
}

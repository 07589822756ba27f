/*
 * Tests the login dialog's ways in, from the game's login() call. Covered are guest and e-mail
 * login, a saved token, automatic and asynchronous login, and the bridge for native code. Logout
 * and revoked tokens are also checked. Login events are split on spaces: index 1 is the uid, 2 the
 * nickname and 3 the session id. The tests assert on these events, on Session and on the saved
 * preferences, and query the backend to check its state.
 */
package com.ixnovio.platform.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.api.people.People;
import com.ixnovio.platform.api.people.User;
import com.ixnovio.platform.api.session.Session;
import com.ixnovio.platform.cocos2dx.KNPlatformCocos2dxHelper;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.host.NativeSide;

/** The login dialog's own ways in, from the game's login(), against the stand-in backend. */
public class LoginFlowTest extends LoginTestCase {

	@Test
	public void guestLoginShowsTheGeneratedAccount() {
		KNPlatformLoginActivity activity = openLogin();
		tap("k9_login_quicklogin_button");
		// A guest login needs no input; the backend generates the account.
		String[] login = awaitEvent("login ").split(" ");
		// the guest's nickname is its generated 8-character account, shown with its password
		assertEquals(8, login[2].length());
		awaitText(login[2]);
		// The generated password is saved under "password", and the dialog shows it.
		awaitText(PreferenceUtils.loadString(game, "password", ""));
		assertEquals(login[3], Session.getSessionId());
		tap("k9_login_start_button");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void accountLogin() throws Exception {
		JSONObject ann = backendGet("/api/reg/email_reg/email/ann@example.com/password/secret1").getJSONObject("status");
		KNPlatformLoginActivity activity = openLogin();
		tap("k9_login_sns_right_text");
		type("ann@example.com", "secret1");
		tap("k9_login_button");
		String login = awaitEvent("login ");
		assertTrue(login, login.startsWith("login " + ann.getString("uid") + " ann "));
		idleUntil(() -> activity.isFinishing());
		assertTrue(Session.isValid());
	}

	@Test
	public void accountLoginChecksNameAndPassword() throws Exception {
		backendGet("/api/reg/email_reg/email/ann@example.com/password/secret1");
		openLogin();
		tap("k9_login_sns_right_text");
		String badName = string("k9_login_username_invalid_text");
		// An empty name, a name without @, and a domain without a dot all get the same
		// invalid-name toast.
		for (String name : new String[] {"", "ann", "ann@example"}) {
			type(name, "secret1");
			tap("k9_login_button");
			assertEquals(name, badName, ShadowToast.getTextOfLatestToast());
		}
		type("ann@example.com", "");
		tap("k9_login_button");
		assertEquals(string("k9_login_password_invalid_text"), ShadowToast.getTextOfLatestToast());
		type("ann@example.com", "secret2");
		tap("k9_login_button");
		awaitText("wrong password");
		tapText(string("k9_common_dialog_ok_text"));
		backend.stop();
		type("ann@example.com", "secret1");
		tap("k9_login_button");
		// With the backend stopped, the retry text appears and no login event is recorded.
		awaitText(string("k9_retry_by_network_error"));
		assertTrue(events.isEmpty());
	}

	@Test
	public void aSavedTokenLogsInAgainAndAsksAWeakGuestToBindOnce() throws Exception {
		openLogin();
		tap("k9_login_quicklogin_button");
		String[] guest = awaitEvent("login ").split(" ");
		tap("k9_login_start_button");
		// the next start logs in with the saved token, with no login dialog, and asks the guest to bind
		events.clear();
		KNPlatform.getInstance().login();
		KNPlatformLoginActivity activity = startLoginActivity();
		assertEquals(guest[1], awaitEvent("login ").split(" ")[1]);
		assertTrue(activity.isFinishing());
		awaitText(guest[2]);
		tap("k9_login_bind_button");
		Intent dashboard = shadowOf(game).getNextStartedActivity();
		assertEquals(KNPlatformDashboardActivity.class.getName(), dashboard.getComponent().getClassName());
		// The bind button opens the dashboard on the EMAIL page, passed as that enum's ordinal.
		assertEquals(KNPlatformDashboardActivity.PAGE.EMAIL.ordinal(), dashboard.getIntExtra("page", -1));
		// asked once within the backend's weak_pop_time_limit (hours)
		events.clear();
		KNPlatform.getInstance().login();
		startLoginActivity();
		awaitEvent("login " + guest[1]);
		// A third start within the backend's time limit logs in again without the bind prompt.
		assertFalse(shown() != null && shownDrawable("k9_login_bind_button") != null);
		// a token the backend no longer knows ends in the logout
		backendGet("/api/lg/logout/uid/" + guest[1] + "/login_token/" + PreferenceUtils.loadString(game, "login_token", ""));
		KNPlatform.getInstance().login();
		startLoginActivity();
		awaitEvent("logout");
		assertFalse(Session.isValid());
		assertEquals("", PreferenceUtils.loadString(game, "login_token", ""));
	}

	@Test
	@Config(shadows = GameSettings.class)
	public void autologinLogsAGuestInWithoutTheDialog() {
		// GameSettings overrides the game's k9_autologin setting, so login() logs a guest in
		// without the dialog.
		GameSettings.values.put("k9_autologin", "1");
		KNPlatform.getInstance().login();
		KNPlatformLoginActivity activity = startLoginActivity();
		String[] login = awaitEvent("login ").split(" ");
		idleUntil(activity::isFinishing);
		assertTrue(Session.isValid());
		assertEquals(8, login[2].length());
		assertFalse(shown() instanceof KNPlatformLoginDialog);
	}

	@Test
	@Config(shadows = NativeSide.class, instrumentedPackages = "com.ixnovio.platform.cocos2dx")
	public void loginAndLogoutFromCocos() throws Exception {
		// Clears what earlier tests sent to the native side, so message indexes start at 0.
		NativeSide.received.clear();
		KNPlatformCocos2dxHelper.getInstance().setActivity(game);
		// The callback message goes first, so the login result can be sent back to the native
		// side.
		KNPlatformCocos2dxHelper.handleMessageFromNative("{\"kick9_cocos2dx_method\":\"kick9_cocos2dx_set_callback_method\"}");
		KNPlatformCocos2dxHelper.handleMessageFromNative("{\"kick9_cocos2dx_method\":\"kick9_cocos2dx_login_method\"}");
		startLoginActivity();
		tap("k9_login_quicklogin_button");
		// The guest login sends exactly one message back, naming the finish-login method, the user
		// id and the session id.
		idleUntil(() -> NativeSide.received.size() == 1);
		JSONObject login = new JSONObject(NativeSide.received.get(0));
		assertEquals("kick9_cocos2dx_finish_login_method", login.getString("kick9_cocos2dx_method"));
		JSONObject params = login.getJSONObject("kick9_cocos2dx_params");
		assertEquals(VariableManager.getInstance().getUserId(), params.getString("userid"));
		assertEquals(Session.getSessionId(), params.getString("sessionid"));
		// A logout from the controller sends a second message, for the finished logout.
		LoginController.getInstance().logout(game, null);
		idleUntil(() -> NativeSide.received.size() == 2);
		assertTrue(NativeSide.received.get(1).contains("kick9_cocos2dx_finish_logout_method"));
	}

	@Test
	@Config(shadows = GameSettings.class)
	public void asyncLoginLogsAGuestInOverTheGame() {
		// With asynchronous login, the game's login() logs a guest in directly: no login activity
		// is started.
		GameSettings.values.put("k9_is_asynclogin", "1");
		KNPlatform.getInstance().login();
		String[] login = awaitEvent("login ").split(" ");
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(Session.isValid());
		assertEquals(login[3], Session.getSessionId());
		LoginController.getInstance().logout(game, null);
		awaitEvent("logout");
		assertFalse(Session.isValid());
	}

	@Test
	public void logoutFromTheDashboardGoesThroughTheChannel() throws Exception {
		openLogin();
		tap("k9_login_quicklogin_button");
		String[] login = awaitEvent("login ").split(" ");
		String token = PreferenceUtils.loadString(game, "login_token", "");
		// the session cookie that the platform's web pages keep
		CookieManager.getInstance().setCookie(Constants.PF_DOMAIN, "sid=" + login[3]);
		// the profile page's logout row, as the dashboard shows it
		KNPlatformDashboardActivity dashboard = Robolectric.buildActivity(KNPlatformDashboardActivity.class, new Intent(game,
				KNPlatformDashboardActivity.class).putExtra("page", KNPlatformDashboardActivity.PAGE.PROFILE.ordinal())).setup().get();
		String logout = string("k9_dashbaord_profile_logout");
		passUntil(() -> findText(dashboard.getWindow().getDecorView(), logout) != null);
		View row = findText(dashboard.getWindow().getDecorView(), logout);
		// The label itself may not handle clicks, so the test climbs its parents until it finds
		// the view that does.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		awaitEvent("logout");
		assertFalse(Session.isValid());
		assertNull(CookieManager.getInstance().getCookie(Constants.PF_DOMAIN));
		// the login token no longer logs in
		JSONObject again = backendGet("/api/lg/lg_t/uid/" + login[1] + "/login_token/" + token).getJSONObject("status");
		// An error of 1 shows the old token no longer logs in once the dashboard logout has gone
		// through.
		assertEquals(1, again.getInt("error"));
		idleUntil(() -> dashboard.isFinishing());
	}

	@Test
	public void sessionUpdateWithARevokedTokenLogsOut() throws Exception {
		// Logs in without the dialog; the login event gives the uid needed to revoke the token.
		LoginController.getInstance().easyLogin(game, null, true);
		String[] login = awaitEvent("login ").split(" ");
		// logged out on another device: the token is gone and with it every session
		backendGet("/api/lg/logout/uid/" + login[1] + "/login_token/" + PreferenceUtils.loadString(game, "login_token", ""));
		LoginController.getInstance().setSessionRequestFailed(false);
		// The People listener records which of its callbacks runs.
		People.getCurrentUser(new People.GetPeopleListener() {
			public void onComplete(User user) {
				events.add("user");
			}

			public void onError(com.ixnovio.platform.api.Error error) {
				events.add("error");
			}
		});
		// The session request first shows the server's session message, and then the token message
		// once the session update fails.
		awaitText("session invalid or expired");
		tapText(string("k9_common_dialog_ok_text"));
		// the session update finds the token invalid: its message, then the logout
		awaitText("login token invalid or expired, please log in again");
		tapText(string("k9_common_dialog_ok_text"));
		awaitEvent("logout");
		assertFalse(Session.isValid());
		assertEquals(2, events.size()); // the People listener is not called on this path
	}
}

/*
 * Tests the user, session and balance calls through the Java listeners and through the bridge. It
 * also covers the expired-session dialog that renews the session, and how bad answers or a stopped
 * backend turn into error codes. The login event has the form "login uid nickname sessionid", and
 * the tests read its fields by position.
 */
package com.ixnovio.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixnovio.platform.api.charge.Balance;
import com.ixnovio.platform.api.people.People;
import com.ixnovio.platform.api.people.User;
import com.ixnovio.platform.api.session.Session;
import com.ixnovio.platform.cocos2dx.KNPlatformCocos2dxHelper;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.SdcardHelper;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.login.LoginController;

import org.json.JSONObject;
import org.junit.Test;

public class PeopleSessionBalanceTest extends ApiTestCase {

	private final People.GetPeopleListener people = new People.GetPeopleListener() {
		public void onComplete(User user) {
			events.add("user " + user.getUserId() + " " + user.getNickname());
		}

		public void onError(Error error) {
			events.add("error " + error.getCode() + " " + error.getMessage());
		}
	};

	private final Balance.GetBalanceListener balance = new Balance.GetBalanceListener() {
		public void onComplete(long coins) {
			events.add("balance " + coins);
		}

		public void onError(Error error) {
			events.add("error " + error.getCode() + " " + error.getMessage());
		}
	};

	@Test
	public void currentUserAndAnotherUser() throws Exception {
		// In "login <uid> <nickname> <sid>", field 2 is the nickname that the user lookup must
		// return.
		String me = awaitEvent("login");
		People.getCurrentUser(people);
		assertEquals("user " + uid + " " + me.split(" ")[2], awaitEvent("user"));
		cocos("get_current_user", null);
		assertEquals(uid, toNative("get_current_user_complete").getString("userid"));

		// a second guest on this device looks the first one up
		SdcardHelper.removeWeakAccount(game);
		events.clear();
		LoginController.getInstance().easyLogin(game, null, true);
		assertNotEquals(uid, awaitEvent("login").split(" ")[1]);
		People.getUser(uid, people);
		assertEquals("user " + uid + " " + me.split(" ")[2], awaitEvent("user"));
	}

	@Test
	public void sessionIdAndValidity() throws Exception {
		String sid = awaitEvent("login").split(" ")[3];
		assertEquals(sid, Session.getSessionId());
		assertTrue(Session.isValid());
		cocos("get_session", null);
		assertEquals(sid, toNative("get_session_complete").getString("sessionid"));
		// The bridge's validity call answers true for "{}" and false for null params.
		assertTrue(KNPlatformCocos2dxHelper.kick9_cocos2dx_session_is_valid_method("{}"));
		assertFalse(KNPlatformCocos2dxHelper.kick9_cocos2dx_session_is_valid_method(null));
	}

	@Test
	public void balance() throws Exception {
		Balance.getBalance(balance);
		assertEquals("balance 1000", awaitEvent("balance"));
		// Balance starts at 1000 after login, and the bridge reports the new 1500 once the backend
		// changes it.
		backend.setBalance(uid, 1500);
		cocos("get_balance", null);
		assertEquals(1500, toNative("get_balance_complete").getLong("balance"));

		// every request goes through the one queue: more balance calls start no more threads
		int threads = Thread.activeCount();
		for (int i = 0; i < 3; i++) {
			events.clear();
			Balance.getBalance(balance);
			awaitEvent("balance");
		}
		assertTrue(Thread.activeCount() < threads + 5);
	}

	@Test
	public void staleSessionAsksAndRenewsIt() {
		String sid = Session.getSessionId();
		// Once sessions are expired, the next call shows the dialog, and tapping OK fetches a new
		// session id.
		backend.expireSessions();
		People.getCurrentUser(people);
		CommonDialog dialog = awaitDialog(CommonDialog.class);
		assertNotNull(findText(dialog.getWindow().getDecorView(), "session invalid or expired"));
		findText(dialog.getWindow().getDecorView(), "OK").performClick();
		idleUntil(() -> !sid.equals(Session.getSessionId()));
		People.getCurrentUser(people);
		assertTrue(awaitEvent("user").startsWith("user " + uid));
	}

	@Test
	public void badAnswersAndNetworkDownReachOnError() throws Exception {
		// answers without "error": the pre-login route answers in its own form
		String domain = Constants.OPEN_PF_DOMAIN;
		// The chained assignment points both domains at the pre-login route. The user call then
		// fails with -2 and the balance call with -3.
		Constants.OPEN_PF_DOMAIN = Constants.CHARGE_DOMAIN = domain + "/sys/prelg/get";
		People.getCurrentUser(people);
		assertTrue(awaitEvent("error").startsWith("error -2 "));
		events.clear();
		Balance.getBalance(balance);
		assertTrue(awaitEvent("error").startsWith("error -3 "));
		Constants.OPEN_PF_DOMAIN = Constants.CHARGE_DOMAIN = domain;

		// With the backend stopped, the user call gives -4 and the balance call gives -1, and the
		// bridge reports the same codes.
		backend.stop();
		events.clear();
		People.getCurrentUser(people);
		assertTrue(awaitEvent("error").startsWith("error -4 "));
		events.clear();
		Balance.getBalance(balance);
		assertTrue(awaitEvent("error").startsWith("error -1 "));
		cocos("get_current_user", null);
		assertEquals(-4, toNative("get_current_user_error").getInt("code"));
		cocos("get_balance", null);
		JSONObject error = toNative("get_balance_error");
		assertEquals(-1, error.getInt("code"));
		assertFalse(error.getString("message").isEmpty());
	}
}

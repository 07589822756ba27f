/*
 * Tests sign-up from the login dialog: by e-mail, or by phone with a verify code and a resend
 * countdown. After sign-up comes the profile page, where a nickname and gender can be set or the
 * step skipped. Results are checked in the login events, in VariableManager, and in the profile
 * the backend returns for the new session id.
 */
package com.ixnovio.platform.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign-up from the login dialog (e-mail, or phone with a verify code), then the profile page. */
public class SignUpTest extends LoginTestCase {

	/**
	 * Opens the login dialog and goes from its account view to the sign-up page, then returns the
	 * login activity.
	 */
	private KNPlatformLoginActivity openSignUp() {
		KNPlatformLoginActivity activity = openLogin();
		tap("k9_login_sns_right_text");
		tap("k9_login_signup_button");
		awaitText(string("k9_signup_title_text"));
		return activity;
	}

	/** The player's profile as the backend keeps it. */
	private JSONObject profile(String sid) throws Exception {
		// Reads the player's own profile from the backend by session id.
		return backendGet("/user/get/sessionid/" + sid + "/kuid/me").getJSONObject("user");
	}

	@Test
	public void signUpByEmailThenCompleteTheProfile() throws Exception {
		KNPlatformLoginActivity activity = openSignUp();
		type("bob@example.com");
		tapText(string("k9_signup_next_button"));
		type("secret1");
		tapText(string("k9_signup_button"));
		String[] login = awaitEvent("login ").split(" ");
		assertEquals("bob", login[2]);
		// the profile page offers the nickname and gender to change
		awaitText(string("k9_info_upload_title_text"));
		assertEquals("bob", fields().get(0).getText().toString());
		type("Bobby");
		tapText(string("k9_info_upload_profile_female"));
		tapText(string("k9_reset_email_done_button"));
		idleUntil(() -> activity.isFinishing());
		JSONObject user = profile(login[3]);
		assertEquals("Bobby", user.getString("nickname"));
		// Choosing female stores sex "2" in the backend; skipping the page leaves "0".
		assertEquals("2", user.getString("sex"));
		assertEquals("Bobby", VariableManager.getInstance().getNickname());
	}

	@Test
	public void signUpByPhoneWithAVerifyCode() throws Exception {
		KNPlatformLoginActivity activity = openSignUp();
		type("13800138000");
		tapText(string("k9_signup_next_button"));
		// the code is sent; it may be sent again only after the countdown
		View resend = awaitText(string("k9_phone_verify_resend_text"));
		View resendButton = (View) resend.getParent();
		// The resend button shows a 60-second countdown and stays disabled until 60000 ms have
		// passed on the main looper.
		awaitText("(60)");
		assertFalse(resendButton.isEnabled());
		pass(60000);
		assertTrue(resendButton.isEnabled());
		String first = backend.getVerifyCode("13800138000");
		resendButton.performClick();
		// Waits until the backend holds a new code, which shows the resend reached it.
		idleUntil(() -> !first.equals(backend.getVerifyCode("13800138000")));
		assertFalse(resendButton.isEnabled());
		// the resent request is not a replay of the first
		assertNotEquals(backend.getNonces("/api/reg/phone_reg").get(0), backend.getNonces("/api/reg/phone_reg").get(1));
		type(backend.getVerifyCode("13800138000"), "secret1");
		tapText(string("k9_signup_button"));
		String[] login = awaitEvent("login ").split(" ");
		awaitText(string("k9_info_upload_title_text"));
		// skipped: the account is made and logged in all the same
		tap("k9_login_close_button");
		idleUntil(() -> activity.isFinishing());
		assertEquals("0", profile(login[3]).getString("sex"));
	}

	@Test
	public void signUpChecksItsFields() throws Exception {
		backendGet("/api/reg/email_reg/email/bob@example.com/password/secret1");
		openSignUp();
		// An empty account, a domain without a dot, and a 10-digit number are all refused with the
		// same toast.
		for (String account : new String[] {"", "bob@example", "1380013800"}) {
			type(account);
			tapText(string("k9_signup_next_button"));
			assertEquals(account, string("k9_signup_account_invalid_text"), ShadowToast.getTextOfLatestToast());
		}
		type("bob@example.com");
		tapText(string("k9_signup_next_button"));
		// "123" is shorter than the 6-character minimum, so a toast refuses it.
		type("123");
		tapText(string("k9_signup_button"));
		assertEquals(string("k9_login_password_invalid_text"), ShadowToast.getTextOfLatestToast());
		type("secret1");
		tapText(string("k9_signup_button"));
		// The address registered before the test makes the backend refuse the sign-up.
		awaitText("this e-mail is already registered");
		tapText(string("k9_common_dialog_ok_text"));

		// the phone step: an empty or a wrong code
		tap("k9_login_back");
		type("13800138001");
		tapText(string("k9_signup_next_button"));
		awaitText("(60)");
		type("", "secret1");
		tapText(string("k9_signup_button"));
		assertEquals(string("k9_verify_code_empty_text"), ShadowToast.getTextOfLatestToast());
		// Uses a code that differs from the real one, so the backend rejects it.
		type("000000".equals(backend.getVerifyCode("13800138001")) ? "111111" : "000000", "secret1");
		tapText(string("k9_signup_button"));
		awaitText("wrong or expired verify code");
		// None of the refusals logged anyone in, so no login event was recorded.
		assertTrue(events.isEmpty());
	}
}

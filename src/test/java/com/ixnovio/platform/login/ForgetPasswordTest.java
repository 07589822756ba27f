/*
 * Tests the forgotten-password flow of the login dialog. Before each test an account is registered
 * through the backend and the forget page is opened. One test resets the password with the
 * backend's verify code and logs in with the new password. The other checks each input error and
 * the server's refusals.
 */
package com.ixnovio.platform.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The forgotten password: a verify code for the account, then a new password, then login. */
public class ForgetPasswordTest extends LoginTestCase {

	/**
	 * The uid the backend gave the account registered before each test.
	 */
	private String uid;
	private KNPlatformLoginActivity activity;

	@Before
	public void anAccountAndTheForgetPage() throws Exception {
		uid = backendGet("/api/reg/email_reg/email/cat@example.com/password/secret1").getJSONObject("status").getString("uid");
		activity = openLogin();
		tap("k9_login_sns_right_text");
		tap("k9_login_forget_button");
		awaitText(string("k9_forget_title_text"));
	}

	@Test
	public void resetThePasswordAndLogIn() throws Exception {
		type("cat@example.com");
		tapText(string("k9_signup_next_button"));
		awaitText(string("k9_forget_verify_text"));
		// The fields are filled in order: verify code first, then the new password.
		type(backend.getVerifyCode("cat@example.com"), "newpass1");
		tapText(string("k9_reset_email_done_button"));
		awaitText(string("k9_forget_done_text"));
		tapText(string("k9_forget_back_login_button"));
		// back on the login page, the new password logs in
		type("cat@example.com", "newpass1");
		tap("k9_login_button");
		// The login event's second word is the account's uid and its third is "cat".
		assertTrue(awaitEvent("login ").startsWith("login " + uid + " cat "));
		idleUntil(activity::isFinishing);
	}

	@Test
	public void forgetPageChecks() throws Exception {
		// "cat" is not an e-mail address, so a toast refuses it before any request.
		type("cat");
		tapText(string("k9_signup_next_button"));
		assertEquals(string("k9_login_username_invalid_text"), ShadowToast.getTextOfLatestToast());
		type("dog@example.com");
		tapText(string("k9_signup_next_button"));
		// An unknown address gets the server's message in a dialog, which OK closes.
		awaitText("no such account");
		tapText(string("k9_common_dialog_ok_text"));

		type("cat@example.com");
		tapText(string("k9_signup_next_button"));
		awaitText(string("k9_forget_verify_text"));
		// An empty code is refused locally, even with a valid password.
		type("", "newpass1");
		tapText(string("k9_reset_email_done_button"));
		assertEquals(string("k9_verify_code_empty_text"), ShadowToast.getTextOfLatestToast());
		String code = backend.getVerifyCode("cat@example.com");
		// The correct code with a password shorter than 6 characters is still refused locally.
		type(code, "new");
		tapText(string("k9_reset_email_done_button"));
		assertEquals(string("k9_login_password_invalid_text"), ShadowToast.getTextOfLatestToast());
		// Picks a code that differs from the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		type(code.equals("000000") ? "111111" : "000000", "newpass1");
		tapText(string("k9_reset_email_done_button"));
		awaitText("wrong or expired verify code");
		// the old password still holds
		assertEquals(0, backendGet("/api/lg/lg_np/username/cat@example.com/password/secret1").getJSONObject("status").getInt("error"));
	}
}

/*
 * Each test logs in, opens the profile, enters an edit page through a row, fills the shown fields
 * with type in the order they were added, taps save, and then checks both the profile and the
 * backend's record. The binding tests wait for the dashboard to finish and use launch with an
 * empty call to build the dashboard the app started next. The last two tests cover the checks made
 * on typed input, refusals by the server, a lost network and an expired login.
 */
package com.ixnovio.platform.dashboard.profile.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;

import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.profile.ProfilePageTestCase;
import com.ixnovio.platform.helper.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The profile's edit pages: nickname, password, account binding, birthday and gender. */
public class AccountEditTest extends ProfilePageTestCase {

	@Test
	public void nicknameChangeShowsOnTheProfile() throws Exception {
		login();
		openProfile();
		// The nickname editor is reached through the row showing the current nickname, not through
		// a labelled resource row.
		row(root, PreferenceUtils.loadString(game, "nickname", "")).performClick();
		type("Star Pilot");
		save();
		// Seeing the logout row means the profile list is back before its text is checked.
		idleUntil(() -> profileRow(string("k9_dashbaord_profile_logout")) != null);
		awaitText("Star Pilot");
		assertEquals("Star Pilot", backendUser().getString("nickname"));
	}

	@Test
	public void passwordChangeLetsTheNewPasswordLogIn() throws Exception {
		login();
		String account = PreferenceUtils.loadString(game, "nickname", "");
		openProfile();
		tapRow("k9_dashbaord_profile_password");
		// The old password comes from the saved preferences; the new one is typed twice.
		type(PreferenceUtils.loadString(game, "password", ""), "secret42", "secret42");
		save();
		idleUntil(() -> string("k9_reset_password_succeed_text").equals(toast()));
		assertNotNull(profileRow(string("k9_dashbaord_profile_logout")));
		// A login request to the backend with the new password returning error 0 shows that the
		// change took effect.
		assertEquals(0, backendGet("/api/lg/lg_np/username/" + account + "/password/secret42")
				.getJSONObject("status").getInt("error"));
	}

	@Test
	public void bindingAnEmailMakesTheGuestAccountLasting() throws Exception {
		login();
		openProfile();
		tapRow("k9_dashbaord_profile_account");
		type("pilot@example.com", "secret42");
		save();
		// A successful binding finishes the dashboard.
		idleUntil(() -> dash.isFinishing());
		assertEquals(string("k9_bind_account_succeed_text"), toast());
		// the profile again, now with the e-mail and without the guest warning
		launch(() -> { });
		awaitText("pilot@example.com");
		// The guest warning tip disappears once the account is bound.
		assertNull(findText(root, string("k9_dashboard_profile_tips")));
		assertEquals(0, backendGet("/api/lg/lg_np/username/pilot@example.com/password/secret42")
				.getJSONObject("status").getInt("error"));
	}

	@Test
	public void bindingWeiboKeepsTheGuestAccount() throws Exception {
		login();
		String guest = uid;
		openProfile();
		tapRow("k9_dashbaord_profile_account");
		// The binding button's drawable name depends on orientation.
		findDrawable(root, dash.isLandscape() ? "k9_dashboard_bind_sinaweibo_long" : "k9_dashboard_bind_sinaweibo_portrait_long").performClick();
		idleUntil(() -> dash.isFinishing());
		KNPlatformDashboardActivity profile = launch(() -> { });
		// The user id is unchanged, so the guest account itself was kept.
		assertEquals(guest, PreferenceUtils.loadString(profile, "user_id", ""));
		String nickname = PreferenceUtils.loadString(profile, "nickname", "");
		assertTrue(nickname, nickname.startsWith("Weibo "));
		awaitText(nickname);
		assertNull(findText(root, string("k9_dashboard_profile_tips")));
		tapRow("k9_dashbaord_profile_account");
		awaitText(string("k9_binded_sinaweibo_text"));
		JSONObject user = backendGet("/user/profile/get/uid/" + guest + "/login_token/"
				+ PreferenceUtils.loadString(profile, "login_token", "")).getJSONObject("user");
		// The backend records the party id from KNInitConfiguration.sinaweiboPid for this binding.
		assertEquals(KNInitConfiguration.sinaweiboPid, user.getString("party_id"));
	}

	@Test
	public void birthdayChangeShowsOnTheProfile() throws Exception {
		login();
		openProfile();
		tapRow("k9_dashbaord_profile_birthday");
		// DatePicker months are zero-based: month 2 is March, so the profile shows "03/07/1990"
		// and the backend stores "1990-03-07".
		find(root, DatePicker.class).updateDate(1990, 2, 7);
		save();
		idleUntil(() -> findText(profileRow(string("k9_dashbaord_profile_birthday")), "03/07/1990") != null);
		assertEquals("1990-03-07", backendUser().getString("birthday"));
	}

	@Test
	public void birthdaySavedUntouchedKeepsTheDate() throws Exception {
		login();
		// The seeded date must survive a save that leaves the picker untouched.
		backend.setUserInfo(uid, 0, "1990-03-07");
		openProfile();
		tapRow("k9_dashbaord_profile_birthday");
		save();
		// Waits for the newest dialog to close before the backend is read.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1990-03-07", backendUser().getString("birthday"));
	}

	@Test
	public void genderChangeShowsOnTheProfile() throws Exception {
		login();
		openProfile();
		tapRow("k9_dashbaord_profile_gender");
		findText(root, string("k9_info_upload_profile_male")).performClick();
		save();
		idleUntil(() -> findText(profileRow(string("k9_dashbaord_profile_gender")), string("k9_info_upload_profile_male")) != null);
		// The backend stores male as the string "1".
		assertEquals("1", backendUser().getString("sex"));
	}

	@Test
	public void pagesCheckWhatIsTypedBeforeSending() {
		login();
		openProfile();
		tapRow("k9_dashbaord_profile_account");
		// "pilot" is not an e-mail address and "12345" is too short; toast reads each save's toast
		// straight after it.
		type("pilot", "secret42");
		save();
		assertEquals(string("k9_reset_account_invalid_username"), toast());
		type("pilot@example.com", "12345");
		save();
		assertEquals(string("k9_reset_account_invalid_password"), toast());

		dash.getBackView().performClick();
		tapRow("k9_dashbaord_profile_password");
		// An empty old password is reported before the new ones are checked.
		type("", "secret42", "secret42");
		save();
		assertEquals(string("k9_reset_password_old_empty_text"), toast());
		type("old", "12345", "12345");
		save();
		assertEquals(string("k9_reset_account_invalid_password"), toast());
		// Both new passwords are valid but differ, which gives the mismatch toast.
		type("old", "secret42", "secret43");
		save();
		assertEquals(string("k9_reset_password_mismatch_text"), toast());

		dash.getBackView().performClick();
		tapRow("k9_dashbaord_profile_birthday");
		// January 1 of next year is always in the future, so the birthday is refused.
		find(root, DatePicker.class).updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
		save();
		assertEquals(string("k9_reset_birthday_error_toast"), toast());

		dash.getBackView().performClick();
		// The nickname editor is saved as opened, which gives the empty-nickname toast.
		row(root, PreferenceUtils.loadString(game, "nickname", "")).performClick();
		save();
		assertEquals(string("k9_reset_nickname_empty_text"), toast());
	}

	@Test
	public void refusalsStaleLoginAndNoNetwork() {
		login();
		openProfile();
		// the backend refuses a wrong current password
		tapRow("k9_dashbaord_profile_password");
		// The backend refuses the wrong current password and its "wrong password" message appears
		// in a dialog.
		type("not-mine", "secret42", "secret42");
		save();
		awaitDialogWith("wrong password");
		ok();

		// no network
		backend.stop();
		// The backend is already stopped when the gender page is opened and saved.
		dash.getBackView().performClick();
		tapRow("k9_dashbaord_profile_gender");
		findText(root, string("k9_info_upload_profile_female")).performClick();
		save();
		awaitDialogWith(string("k9_retry_by_network_error"));
		ok();

		// the login was ended elsewhere: the server's message, then the logout
		restartBackend();
		backend.expireLogins();
		// The save is repeated on the same gender page, now against a backend whose logins have
		// expired.
		save();
		awaitDialogWith("login token invalid or expired, please log in again");
		ok();
		awaitEvent("logout");
		assertTrue(dash.isFinishing());
	}
}

/*
 * Checks the profile page opened through Dashboard.launchUserProfile: the account data, balance,
 * played games and badges it shows, how an unset sex is labelled, logout from its row, and the
 * dialogs for a stopped backend and an expired login. Backend data is seeded between login, which
 * provides uid, and openProfile, so that the profile reads the seeded values when it loads.
 */
package com.ixnovio.platform.dashboard.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.ixnovio.platform.KNInitConfiguration;
import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.helper.PreferenceUtils;

import org.junit.Test;

public class ProfileTest extends ProfilePageTestCase {

	@Test
	public void profileShowsTheAccountAndItsGamesBalanceAndBadges() {
		// a live game: the played games' row is shown
		KNPlatform.getInstance().getConfiguration().setServerMode(KNInitConfiguration.KNPlatformServerMode.PRODUCTION);
		login();
		String name = PreferenceUtils.loadString(game, "nickname", "");
		// Sex 2 with birthday 1990-03-07 is expected as the female label and "03/07/1990", month
		// first.
		backend.setBalance(uid, 1234);
		backend.setUserInfo(uid, 2, "1990-03-07");
		backend.addCsReply(uid, "Hi");
		openProfile();

		assertNotNull(findText(root, string("k9_dashboard_profile_tips")));
		assertNotNull(findText(root, name));
		// Sex label, three spaces, uid label and uid must form one exact text.
		assertNotNull(findText(root, string("k9_info_upload_profile_female") + "   "
				+ string("k9_dashboard_profile_uid_text") + uid));
		assertNotNull(findText(root, string("k9_dashboard_profile_balance_text") + "1234"));
		assertNotNull(findText(profileRow(string("k9_dashbaord_profile_account")), name));
		assertNotNull(findText(profileRow(string("k9_dashbaord_profile_gender")), string("k9_info_upload_profile_female")));
		assertNotNull(findText(profileRow(string("k9_dashbaord_profile_birthday")), "03/07/1990"));
		// The "Apps" label is a literal, not a string resource.
		assertNotNull(findText(profileRow("Apps"), "Game 1001"));
		// two unread system messages, one answer of customer service
		assertNotNull(findDrawable(profileRow(string("k9_dashbaord_profile_notification")), "k9_dashboard_cs_badge_2"));
		assertNotNull(findDrawable(profileRow(string("k9_dashbaord_profile_custom_service")), "k9_dashboard_cs_badge_1"));
	}

	@Test
	public void unsetSexShowsAsOther() {
		login();
		// Sex -1 with an empty birthday.
		backend.setUserInfo(uid, -1, "");
		openProfile();
		assertNotNull(findText(profileRow(string("k9_dashbaord_profile_gender")), string("k9_info_upload_profile_other")));
	}

	@Test
	public void logoutFromTheProfileEndsTheLogin() {
		login();
		openProfile();
		tapRow("k9_dashbaord_profile_logout");
		awaitEvent("logout");
		assertTrue(dash.isFinishing());
		// Both a removed token and an emptied one read back as "", which is what is asserted.
		assertEquals("", PreferenceUtils.loadString(game, "login_token", ""));
	}

	@Test
	public void staleLoginOrNoNetwork() {
		login();
		// no network: the retry dialog over the (empty) rows
		backend.stop();
		// launch is used instead of openProfile, since the nickname cannot appear until Retry
		// succeeds.
		launch(Dashboard::launchUserProfile);
		awaitDialogWith(string("k9_retry_by_network_error"));
		restartBackend();
		findText(dialogView(), string("k9_common_dialog_retry_text")).performClick();
		awaitText(PreferenceUtils.loadString(game, "nickname", ""));

		// the login was ended elsewhere: the server's message, then the logout
		backend.expireLogins();
		launch(Dashboard::launchUserProfile);
		awaitDialogWith("login token invalid or expired, please log in again");
		// The logout event must wait for the user to confirm the dialog.
		assertFalse(events.contains("logout"));
		ok();
		awaitEvent("logout");
		assertTrue(dash.isFinishing());
	}
}

/*
 * Tests that every dashboard entry point, from the Java API and from the bridge's "dashboard"
 * call, starts the dashboard activity with the expected page ordinal and feedback flag. They also
 * show and hide the floating "Account" button both ways. assertPage pops one started intent per
 * call, so each launch must be checked before the next.
 */
package com.ixnovio.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity.PAGE;

import org.junit.Test;

public class DashboardApiTest extends ApiTestCase {

	@Test
	public void eachPageOpensTheDashboardOnIt() {
		Dashboard.launchUserProfile();
		assertPage(PAGE.PROFILE, false);
		Dashboard.launchRechargeCenter();
		assertPage(PAGE.CHARGE, false);
		Dashboard.launchCustomServiceChatRoom();
		assertPage(PAGE.CSCHAT, false);
		Dashboard.launchFeedbackPage();
		// Feedback opens the same customer-service chat page, with the feedback flag set.
		assertPage(PAGE.CSCHAT, true);
		Dashboard.launchSystemMessage();
		assertPage(PAGE.NOTIFICATION, false);

		// The arrays are parallel: index 3, "feedback", is the only entry that expects the
		// feedback flag.
		String[] names = {"userprofile", "rechargecenter", "cschat", "feedback", "systemmessage"};
		PAGE[] pages = {PAGE.PROFILE, PAGE.CHARGE, PAGE.CSCHAT, PAGE.CSCHAT, PAGE.NOTIFICATION};
		for (int i = 0; i < names.length; i++) {
			cocos("dashboard", "{\"page\":\"" + names[i] + "\"}");
			idle();
			assertPage(pages[i], i == 3);
		}
	}

	@Test
	public void dashboardButtonShowsOpensAndHides() {
		Dashboard.showDashboardButton();
		idle();
		View button = findText(game.getWindow().getDecorView(), "Account");
		button.performClick();
		assertPage(PAGE.PROFILE, false);
		Dashboard.hideDashboardButton();
		idle();
		assertNull(findText(game.getWindow().getDecorView(), "Account"));

		// The bridge calls for the button take no params.
		cocos("show_dashboard_button", null);
		idle();
		assertNotNull(findText(game.getWindow().getDecorView(), "Account"));
		cocos("hide_dashboard_button", null);
		idle();
		assertNull(findText(game.getWindow().getDecorView(), "Account"));
	}

	private void assertPage(PAGE page, boolean feedback) {
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(KNPlatformDashboardActivity.class.getName(), started.getComponent().getClassName());
		// The -1 default makes a missing page extra fail the check against any ordinal.
		assertEquals(page.ordinal(), started.getIntExtra("page", -1));
		assertEquals(feedback, started.getBooleanExtra("feedback", false));
	}
}

/*
 * Runs the SDK's pre-login step against the test backend and checks what it shows before the login
 * dialog. Each test first puts an announcement or an update notice into the backend, then calls
 * KNPlatform's login and starts the login activity, so the pre-login request reads that setting.
 * The test then checks which texts, web page and buttons PreLoginDialog shows. Every path that
 * lets the player go on ends in loginGoesOn, a guest login from the login dialog, and some tests
 * run a second round with a new setting on the same backend.
 */
package com.ixnovio.platform.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ixnovio.platform.KNPlatform;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.login.KNPlatformLoginActivity;
import com.ixnovio.platform.login.KNPlatformLoginDialog;
import com.ixnovio.platform.login.LoginTestCase;

import org.json.JSONObject;
import org.junit.Test;

/** What the pre-login shows before the login dialog: announcements, update notices, retry. */
public class PreLoginTest extends LoginTestCase {

	private void announce(String isskip, String title, String content, String url) throws Exception {
		// Sets the announcement that the next pre-login reads: with isskip "1" the player may go
		// on, with "0" only closing is offered, and a non-empty url shows a web page.
		backend.setAnnounce(new JSONObject().put("isskip", isskip).put("title", title).put("content", content).put("url", url));
	}

	/** From the login dialog the pre-login led to, a guest login completes. */
	private void loginGoesOn() {
		await(KNPlatformLoginDialog.class);
		tap("k9_login_quicklogin_button");
		awaitEvent("login ");
	}

	@Test
	public void announcementText() throws Exception {
		announce("1", "Maintenance", "The servers restart at 3:00.", "");
		KNPlatform.getInstance().login();
		startLoginActivity();
		await(PreLoginDialog.class);
		awaitText("The servers restart at 3:00.");
		awaitText("Maintenance");
		tap("k9_notice_next_button_portrait");
		loginGoesOn();

		// an announcement that can't be skipped only lets the player leave the game
		announce("0", "Closed", "Back tomorrow.", "");
		KNPlatform.getInstance().login();
		KNPlatformLoginActivity activity = startLoginActivity();
		awaitText("Back tomorrow.");
		// A null drawable means the next button is not shown at all.
		assertNull(shownDrawable("k9_notice_next_button_portrait"));
		tap("k9_notice_close_button_portrait");
		// Closing a non-skippable announcement makes the SDK report a "finish" event and finish
		// the login activity.
		assertEquals("finish", awaitEvent("finish"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void announcementWebPage() throws Exception {
		String page = backend.getDomain() + "/news/today.html";
		announce("1", "", "see the page", page);
		KNPlatform.getInstance().login();
		startLoginActivity();
		await(PreLoginDialog.class);
		// A non-empty url shows the announcement in a WebView, so the check is the page it loaded
		// rather than a text.
		WebView web = all(WebView.class).get(0);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		tap("k9_notice_next_button_portrait");
		loginGoesOn();
	}

	@Test
	public void updateNoticeText() throws Exception {
		backend.setUpdate(new JSONObject().put("isforce", "0").put("info", "Version 2 brings new levels."));
		KNPlatform.getInstance().login();
		KNPlatformLoginActivity activity = startLoginActivity();
		awaitText("Version 2 brings new levels.");
		tap("k9_notice_update_button_portrait");
		// Kept so that the forced update's store intent can be compared with it further down.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith(Constants.GOOGLE_PLAY_MARKET_SCHEMA));
		tap("k9_notice_next_button_portrait");
		loginGoesOn();

		// a forced update offers nothing but the update
		backend.setUpdate(new JSONObject().put("isforce", "1").put("info", "Version 3 is required."));
		KNPlatform.getInstance().login();
		activity = startLoginActivity();
		awaitText("Version 3 is required.");
		assertNull(shownDrawable("k9_notice_next_button_portrait"));
		tap("k9_notice_update_single_button_portrait");
		// The forced update's single button opens the same store address as the optional one.
		assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void updateNoticeWebPage() throws Exception {
		String page = backend.getDomain() + "/news/version2.html";
		// Info holding a URL is shown as a web page instead of as text.
		backend.setUpdate(new JSONObject().put("isforce", "0").put("info", page));
		KNPlatform.getInstance().login();
		KNPlatformLoginActivity activity = startLoginActivity();
		await(PreLoginDialog.class);
		assertEquals(page, shadowOf(all(WebView.class).get(0)).getLastLoadedUrl());
		tap("k9_notice_update_button_portrait");
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith(Constants.GOOGLE_PLAY_MARKET_SCHEMA));
		// This variant goes on through the finish button instead of the next button.
		tap("k9_notice_finish_button_portrait");
		loginGoesOn();
	}

	@Test
	public void retryAfterAFailedPreLogin() throws Exception {
		// With the backend stopped, the pre-login request fails and the network-error retry screen
		// appears.
		backend.stop();
		KNPlatform.getInstance().login();
		startLoginActivity();
		awaitText(string("k9_retry_by_network_error"));
		// still down: the retry screen again
		tapRetry();
		awaitText(string("k9_retry_by_network_error"));
		backend.start();
		// Points the SDK's domain constants at the restarted backend so that the retry reaches it.
		Constants.PF_DOMAIN = Constants.PF_LOGIN_DOMAIN = backend.getDomain();
		tapRetry();
		loginGoesOn();
	}

	/**
	 * Presses every ImageView that has a click listener, which includes the retry button, then
	 * idles so the new request can run.
	 */
	private void tapRetry() {
		for (ImageView v : all(ImageView.class)) {
			if (v.hasOnClickListeners()) {
				v.performClick();
			}
		}
		idle();
	}
}

/*
 * Drives the dashboard's games tab and game detail pages after a guest login, checking the rows,
 * player counts, icons and banners the backend supplies, the step from a row to its detail, the
 * launch of an installed game, the loading dialog when two tabs load at once, and the retry paths
 * while the backend is stopped. Each test opens the dashboard with openDashboard and then polls
 * the decor view, because requests and image delivery finish asynchronously. Stopping the backend
 * and then calling restartBackend switches requests between failing and succeeding within one
 * test.
 */
package com.ixnovio.platform.dashboard.gamelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.ixnovio.platform.dashboard.DashboardPageTestCase;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity.PAGE;
import com.ixnovio.platform.dashboard.gamelist.download.DownloadProgressButton;
import com.ixnovio.platform.helper.PreferenceUtils;
import com.ixnovio.platform.helper.ui.AutoScrollImageView;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.helper.ui.CustomProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

public class GameListTest extends DashboardPageTestCase {

	/**
	 * Matched exactly both as the list page's retry text and inside the detail page's
	 * CommonDialog, so it must stay equal to the app's own message.
	 */
	private static final String NETWORK_ERROR = "Network error. Please check your connection and try again.";

	@Test
	public void gamesTabListsGamesWithIconsPlayersAndBanners() throws Exception {
		// someone else plays Star Harbor
		new URL(backend.getDomain() + "/api/elg/easy_lg/appid/20001").openStream().close();
		login();
		final View root = openDashboard(PAGE.GAMES).getWindow().getDecorView();
		// Only Tile Garden's row is awaited; the lookups of Star Harbor and Dragon Lanes that
		// follow rely on those rows already being in the list.
		idleUntil(() -> row(root, "Tile Garden") != null);
		assertNotNull(findText(row(root, "Star Harbor"), "1 players"));
		assertNotNull(findText(row(root, "Dragon Lanes"), "0 players"));
		for (String name : new String[] {"Star Harbor", "Dragon Lanes", "Tile Garden"}) {
			// The row is captured once per game; idleUntilTimed is needed because plain idleUntil
			// would not move the looper clock past Volley's delayed hand-over, so the icon would
			// never be set.
			final View row = row(root, name);
			// the icon from the backend replaces the default one
			idleUntilTimed(() -> find(row, NetworkImageView.class).getDrawable() != null
					&& findDrawable(row, "k9_game_list_default_icon") == null);
		}
		// one banner per game above the list
		idleUntil(() -> find(root, AutoScrollImageView.class) != null);
		// Three children, one for each of the three games checked above.
		assertEquals(3, find(root, AutoScrollImageView.class).getChildCount());

		// a row opens its game's detail
		row(root, "Tile Garden").performClick();
		// This description appears only on Tile Garden's detail page, so seeing it proves the
		// click navigated there.
		idleUntil(() -> findText(root, "A quiet puzzle game of tiles and flowers.") != null);
	}

	@Test
	public void gameDetailPageShowsTheGameAndItsBanners() {
		login();
		// The extras become the string extra appid=20002, which selects Dragon Lanes.
		final View root = openDashboard(PAGE.GAME_DETAIL, "appid", "20002").getWindow().getDecorView();
		idleUntil(() -> findText(root, "Race dragons through ten mountain lanes.") != null);
		assertNotNull(findText(root, "Dragon Lanes"));
		final AutoScrollImageView banners = find(root, AutoScrollImageView.class);
		// The detail shows five banners for this one game, unlike the list's three.
		assertEquals(5, banners.getChildCount());
		idleUntilTimed(() -> {
			for (int i = 0; i < 5; i++) {
				// Each banner child is a ViewGroup whose first child is the ImageView; the
				// condition fails on the first empty drawable, so all five must be loaded.
				if (((ImageView) ((ViewGroup) banners.getChildAt(i)).getChildAt(0)).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});

		// another game's detail, its request failing: nothing of this game's is shown on it
		backend.stop();
		// With the backend down, the request for 20003 fails; after its CommonDialog appears, the
		// new page must not show Dragon Lanes from the page opened before it.
		final View other = openDashboard(PAGE.GAME_DETAIL, "appid", "20003").getWindow().getDecorView();
		awaitDialog(CommonDialog.class);
		assertNull(findText(other, "Dragon Lanes"));
	}

	@Test
	public void pagesLoadingTogetherLeaveNoLoadingDialog() {
		login();
		// The charge page is opened first, so neither the games tab nor the profile tab has loaded
		// yet.
		final KNPlatformDashboardActivity dash = openDashboard(PAGE.CHARGE);
		View root = dash.getWindow().getDecorView();
		// the games and profile tabs, the second tapped before the first has loaded
		findDrawable(root, "k9_dashboard_tab_games_portrait").performClick();
		// The second tap comes before any idling, so both pages' requests are in flight together.
		findDrawable(root, "k9_dashboard_tab_profile_portrait").performClick();
		final String nickname = PreferenceUtils.loadString(game, "nickname", "");
		// Waits for both pages to finish: the games adapter is set and the profile shows the
		// nickname that login saved.
		idleUntil(() -> dash.cnGamesView.getGameListAdapter() != null && findText(root, nickname) != null);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof CustomProgressDialog && d.isShowing());
		}
	}

	@Test
	public void installedGameOpensFromItsRow() {
		// An activity is registered whose intent filter action ends in Star Harbor's app id 20001,
		// set up before the dashboard opens.
		ComponentName installed = new ComponentName("com.example.game20001", "com.example.game20001.Main");
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(installed);
		IntentFilter filter = new IntentFilter("com.ixnovio.k20001");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(installed, filter);

		login();
		KNPlatformDashboardActivity dash = openDashboard(PAGE.GAMES);
		final View root = dash.getWindow().getDecorView();
		idleUntil(() -> row(root, "Star Harbor") != null);
		DownloadProgressButton button = find(row(root, "Star Harbor"), DownloadProgressButton.class);
		// Star Harbor's button reports the game as installed because of the registered filter.
		assertTrue(button.isInstallFinish);
		button.performClick();
		// Robolectric records the started intent rather than running it, so its action shows the
		// game was launched.
		assertEquals("com.ixnovio.k20001", shadowOf(dash).getNextStartedActivity().getAction());
		// a game that is not installed offers its download instead
		assertFalse(find(row(root, "Dragon Lanes"), DownloadProgressButton.class).isInstallFinish);
	}

	@Test
	public void failedRequestsOfferRetry() {
		login();
		// The backend is stopped only after login, so the login succeeds and just the list request
		// fails.
		backend.stop();
		// the list: nothing to show yet, so the page's retry view
		final View root = openDashboard(PAGE.GAMES).getWindow().getDecorView();
		idleUntil(() -> findText(root, NETWORK_ERROR) != null);
		restartBackend();
		((ViewGroup) findText(root, NETWORK_ERROR).getParent()).getChildAt(0).performClick();
		idleUntil(() -> row(root, "Star Harbor") != null);

		// a game's detail: the retry dialog
		backend.stop();
		// With the backend down again, the detail's failure surfaces as a CommonDialog rather than
		// the list's inline retry view.
		row(root, "Star Harbor").performClick();
		awaitDialog(CommonDialog.class);
		assertNotNull(findText(dialogView(), NETWORK_ERROR));
		restartBackend();
		// Tapping the dialog's Retry repeats the detail request against the restarted backend.
		findText(dialogView(), "Retry").performClick();
		idleUntil(() -> findText(root, "Build a harbor among the stars and trade with your friends.") != null);
	}
}

/*
 * Tests the dashboard's recharge center: its balance and product list, buying a product, and the
 * charge history with its delete. The openRechargeCenter and charge helpers each start an activity
 * from the game. Each then pops that activity's intent from the game's started-activity queue, so
 * later checks see only the intents they expect. Failure cases stop and restart the backend
 * between steps. This drives retry views, error dialogs and the logout that follows an expired
 * login.
 */
package com.ixnovio.platform.dashboard.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ixnovio.platform.api.Error;
import com.ixnovio.platform.api.charge.Charge;
import com.ixnovio.platform.api.charge.ChargeItem;
import com.ixnovio.platform.api.dashboard.Dashboard;
import com.ixnovio.platform.dashboard.DashboardPageTestCase;
import com.ixnovio.platform.dashboard.activity.KNPlatformChannelActivity;
import com.ixnovio.platform.dashboard.activity.KNPlatformDashboardActivity.PAGE;
import com.ixnovio.platform.helper.ui.CommonDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RechargeTest extends DashboardPageTestCase {

	/**
	 * The exact text of the network-error message shown on the retry views and dialogs.
	 */
	private static final String NETWORK_ERROR = "Network error. Please check your connection and try again.";

	/**
	 * Opens the recharge center as the game would: the launcher starts the dashboard from the
	 * game, and its intent is taken from the queue and built. Returns the window's decor view, so
	 * views can be searched for.
	 */
	private View openRechargeCenter() {
		Dashboard.launchRechargeCenter();
		idle();
		return openDashboard(shadowOf(game).getNextStartedActivity()).getWindow().getDecorView();
	}

	/** A direct charge the game asks for: the backend keeps its order in the history. */
	private void charge(String productId) {
		// Only the product id is set on the item.
		ChargeItem item = new ChargeItem();
		item.setProductId(productId);
		Charge.directChargeForGameCoin(item, new Charge.DirectChargeListener() {
			public void onComplete(String order) {
			}

			public void onError(Error ex) {
				// Any charge error is recorded as "charge error <code>".
				events.add("charge error " + ex.getCode());
			}
		});
		// The charge starts its own activity; waiting for it and then popping its intent keeps it
		// out of later getNextStartedActivity calls.
		idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
		shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void rechargeCenterShowsBalanceAndProducts() {
		login();
		final View root = openRechargeCenter();
		// Waits for both the balance and the last product row, since they may arrive from separate
		// requests.
		idleUntil(() -> findText(root, "Balance: 1000 coins") != null && row(root, "1200 Coins") != null);
		assertNotNull(findText(row(root, "100 Coins"), "$1"));
		assertNotNull(findText(row(root, "550 Coins"), "$5"));
		assertNotNull(findText(row(root, "1200 Coins"), "$10"));
	}

	@Test
	public void buyingAProductGoesOnInTheChargeActivity() {
		login();
		final View root = openRechargeCenter();
		idleUntil(() -> row(root, "550 Coins") != null);
		findText(row(root, "550 Coins"), "$5").performClick();
		idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent charge = shadowOf(game).getNextStartedActivity();
		assertEquals(KNPlatformChannelActivity.class.getName(), charge.getComponent().getClassName());
		// The intent's url extra targets the channel activity in the game's package and carries
		// the chosen product id (550 Coins gives coins_550).
		assertTrue(charge.getBooleanExtra("isAllianceCharge", false));
		String url = charge.getStringExtra("url");
		assertTrue(url, url.contains(game.getPackageName() + "/com.ixnovio.platform.dashboard.activity.KNPlatformChannelActivity"));
		assertTrue(url, url.contains("S.productid=coins_550"));
	}

	@Test
	public void historyListsOrdersAndDeletesOne() {
		login();
		charge("coins_100");
		final View root = openDashboard(PAGE.CHARGE_HISTORY).getWindow().getDecorView();
		// The row text must match exactly, including the three spaces before the price.
		idleUntil(() -> row(root, "1 100 Coins   -$1") != null);
		View row = row(root, "1 100 Coins   -$1");
		assertNotNull(findText(row, "Order ID: 100001"));
		assertNotNull(findText(row, "Processing"));

		row.performLongClick();
		// The long click opens a menu; item 0 deletes the order, after which the empty-history
		// text appears.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idleUntil(() -> findText(root, "No recharge records yet.") != null);
	}

	@Test
	public void failedRequestsOfferRetry() {
		login();
		charge("coins_100");
		// The backend stops before the center opens, so the products request fails and the retry
		// view appears.
		backend.stop();
		// the charge tab: its products' retry view
		final View root = openRechargeCenter();
		idleUntil(() -> findText(root, NETWORK_ERROR) != null);
		// buying fails with the charge's own message
		restartBackend();
		((ViewGroup) findText(root, NETWORK_ERROR).getParent()).getChildAt(0).performClick();
		idleUntil(() -> findText(root, "Balance: 1000 coins") != null && row(root, "100 Coins") != null);
		backend.stop();
		// A purchase with the backend down shows the charge's own "Bad response" dialog, not the
		// network-error text.
		findText(row(root, "100 Coins"), "$1").performClick();
		awaitDialog(CommonDialog.class);
		assertNotNull(findText(dialogView(), "Bad response from the server."));
		findText(dialogView(), "OK").performClick();

		// the history: its retry view, and a retry dialog when a delete fails
		findText(root, "Recharge history").performClick();
		idleUntil(() -> findText(root, NETWORK_ERROR) != null);
		restartBackend();
		((ViewGroup) findText(root, NETWORK_ERROR).getParent()).getChildAt(0).performClick();
		idleUntil(() -> row(root, "1 100 Coins   -$1") != null);
		backend.stop();
		row(root, "1 100 Coins   -$1").performLongClick();
		// A delete with the backend down shows a dialog with the network-error text; tapping Retry
		// after the restart repeats the delete.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		awaitDialog(CommonDialog.class);
		assertNotNull(findText(dialogView(), NETWORK_ERROR));
		restartBackend();
		findText(dialogView(), "Retry").performClick();
		idleUntil(() -> findText(root, "No recharge records yet.") != null);
	}

	@Test
	public void staleLoginEndsInLogout() {
		login();
		// Every login the backend knows is expired, so the history request answers with the
		// server's message. After OK, a logout event follows.
		backend.expireLogins();
		openDashboard(PAGE.CHARGE_HISTORY);
		awaitDialog(CommonDialog.class);
		assertNotNull(findText(dialogView(), "login token invalid or expired, please log in again"));
		findText(dialogView(), "OK").performClick();
		awaitEvent("logout");
	}
}

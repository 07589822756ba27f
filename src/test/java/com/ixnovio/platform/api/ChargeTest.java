/*
 * Robolectric tests of direct charges made through both the Java API and the cocos2d-x bridge.
 * playStore installs a Play Store package that the game counts as its installer, and can also
 * install a paying billing stub. After a charge starts, chargeScreens waits for the charge page
 * the game opens, builds it, and then builds the Play purchase page that it starts for a result.
 * pay answers that purchase as paid and taps the confirmation dialog, and outcomes arrive as event
 * strings or native envelopes. The paying stub is static and is reset after each test.
 */
package com.ixnovio.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.ixnovio.platform.KNPlatformLifeCycle;
import com.ixnovio.platform.api.charge.Charge;
import com.ixnovio.platform.api.charge.ChargeItem;
import com.ixnovio.platform.dashboard.activity.KNPlatformChannelActivity;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.ui.CommonDialog;
import com.ixnovio.platform.iab.v3.IABV3Helper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

public class ChargeTest extends ApiTestCase {

	/**
	 * Each outcome becomes one event string whose first word, "charged" or "error", is what the
	 * tests pass to awaitEvent.
	 */
	private final Charge.DirectChargeListener charge = new Charge.DirectChargeListener() {
		public void onComplete(String order) {
			events.add("charged " + order);
		}

		public void onError(Error error) {
			events.add("error " + error.getCode() + " " + error.getMessage());
		}
	};

	/** The charge page of the latest charge. */
	private Activity alliance;

	/**
	 * The paying stub is static, so it is cleared here to keep a paying Play Store from leaking
	 * into the next test.
	 */
	@After
	public void unpaid() {
		IInAppBillingService.Stub.setPayingForTests(null);
	}

	@Test
	public void unpaidChargeReportsBillingUnavailable() throws Exception {
		// With no paying stub, the platform shows the billing-unavailable dialog and then reports
		// code -1012 with a null message.
		playStore(false);
		Charge.directChargeForGameCoin(item("G1", "coins_100"), charge);
		KNPlatformChannelActivity purchase = chargeScreens();
		assertEquals("coins_100", purchase.getIntent().getStringExtra("productid"));
		tapOk("In-app billing is not available on this device.");
		tapOk(null);
		assertEquals("error -1012 null", awaitEvent("error"));
		assertTrue(purchase.isFinishing());
		// its result closes the charge page too
		shadowOf(alliance).receiveResult(purchase.getIntent(), shadowOf(purchase).getResultCode(),
				shadowOf(purchase).getResultIntent());
		// Once the purchase page's result has been delivered to the charge page, both pages are
		// finishing.
		assertTrue(alliance.isFinishing());

		// The same unavailable path through the bridge: the error code comes back to the native
		// side instead of to the listener.
		cocos("direct_charge", "{\"orderid\":\"G2\",\"productid\":\"coins_550\"}");
		chargeScreens();
		tapOk("In-app billing is not available on this device.");
		tapOk(null);
		assertEquals(-1012, toNative("direct_charge_error").getInt("code"));
	}

	@Test
	public void paidChargeIsConfirmedByTheServer() throws Exception {
		playStore(true);
		Charge.directChargeForGameCoin(item("G1", "coins_100"), charge);
		pay(chargeScreens());
		// The order id reported on success is the game's own order id, G1.
		assertEquals("charged G1", awaitEvent("charged"));

		cocos("direct_charge", "{\"orderid\":\"G2\",\"productid\":\"coins_550\"}");
		pay(chargeScreens());
		// The game's order id comes back under "3rdorderid".
		assertEquals("G2", toNative("direct_charge_complete").getString("3rdorderid"));
	}

	@Test
	public void chargeWhileAPurchaseRunsIsRefusedAndThatPurchaseStillCompletes() throws Exception {
		playStore(true);
		Charge.directChargeForGameCoin(item("G1", "coins_100"), charge);
		KNPlatformChannelActivity first = chargeScreens();
		// A second charge started while the first purchase page is still open gets its own pages
		// but is refused with the unavailable dialog, and the first purchase can still be paid
		// afterwards.
		Charge.directChargeForGameCoin(item("G2", "coins_550"), charge);
		chargeScreens();
		tapOk("In-app billing is not available on this device.");
		tapOk(null);
		assertEquals("error -1012 null", awaitEvent("error"));
		pay(first);
		assertEquals("charged G1", awaitEvent("charged"));
	}

	@Test
	public void purchaseLeftWithoutAnAnswerCodeIsCancelled() throws Exception {
		playStore(true);
		Charge.directChargeForGameCoin(item("G1", "coins_100"), charge);
		KNPlatformChannelActivity purchase = chargeScreens();
		// A cancelled result with an empty intent carries no response code and is reported as
		// -1000, "purchase cancelled".
		purchase.onActivityResult(IABV3Helper.REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
		assertEquals("error -1000 purchase cancelled", awaitEvent("error"));
		assertTrue(purchase.isFinishing());
	}

	@Test
	public void refusedBuyIntentReachesOnError() throws Exception {
		playStore(true);
		// Play turns the purchase down once billing was found supported
		IInAppBillingService.Stub.setPayingForTests(null);
		Charge.directChargeForGameCoin(item("G1", "coins_100"), charge);
		chargeScreens();
		tapOk("Unable to buy item.");
		assertEquals("error 3 Unable to buy item.", awaitEvent("error"));
	}

	@Test
	public void chargeErrorsReachOnError() throws Exception {
		// A null product id fails with -8 before any page opens.
		Charge.directChargeForGameCoin(item("G1", null), charge);
		assertTrue(awaitEvent("error").startsWith("error -8 "));
		// the bridge sends an empty product id, which the server refuses
		cocos("direct_charge", "{\"orderid\":\"G1\"}");
		// The bridge path sends an empty product id, and the server refuses it with code 21.
		assertEquals(21, toNative("direct_charge_error").getInt("code"));

		String domain = Constants.CHARGE_DOMAIN;
		// The pre-login route answers in another shape, which gives -2. The domain is put back
		// afterwards so the later steps reach the real charge route.
		Constants.CHARGE_DOMAIN = domain + "/sys/prelg/get";
		events.clear();
		Charge.directChargeForGameCoin(item("G1", "coins_100"), charge);
		assertEquals("error -2 Unknown response from the server.", awaitEvent("error"));
		Constants.CHARGE_DOMAIN = domain;

		// With the backend stopped, there is no answer to parse, and -3 results.
		backend.stop();
		events.clear();
		Charge.directChargeForGameCoin(item("G1", "coins_100"), charge);
		assertEquals("error -3 Bad response from the server.", awaitEvent("error"));
	}

	@Test
	public void orderConfirmationFailureReachesOnError() throws Exception {
		Charge.directChargeForGameCoin(item("G1", "coins_100"), charge);
		KNPlatformChannelActivity purchase = chargeScreens();
		// the charge page answers paid, but the order can't be confirmed
		backend.stop();
		// Result code 3999 with error "0" is the charge page's paid answer. Confirming the order
		// then fails because the backend is down.
		shadowOf(alliance).receiveResult(purchase.getIntent(), 3999,
				new Intent().putExtra("error", "0").putExtra("orderid", "G1"));
		assertEquals("error -3 Bad response from the server.", awaitEvent("error"));
		assertTrue(alliance.isFinishing());
	}

	private static ChargeItem item(String orderId, String productId) {
		ChargeItem item = new ChargeItem();
		item.setOrderId(orderId);
		item.setProductId(productId);
		return item;
	}

	/** Google Play installed the game; its Play Store takes market searches; the game forwards onCreate. */
	private void playStore(boolean paying) {
		// A paying stub is bound to the game, while null leaves billing unavailable.
		IInAppBillingService.Stub.setPayingForTests(paying ? game : null);
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		play.versionName = "4.1.31";
		play.applicationInfo = new ApplicationInfo();
		play.applicationInfo.packageName = play.packageName;
		pm.installPackage(play);
		// The game is recorded as installed by Play, and a market search resolves to Play's search
		// activity.
		game.getPackageManager().setInstallerPackageName(game.getPackageName(), play.packageName);
		ResolveInfo search = new ResolveInfo();
		search.activityInfo = new ActivityInfo();
		search.activityInfo.packageName = play.packageName;
		search.activityInfo.name = "com.android.vending.Search";
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), search);
		// onCreate runs only after Play is installed and resolvable, and idle lets the work it
		// queues finish.
		KNPlatformLifeCycle.getInstance().onCreate(game, null);
		idle();
	}

	/** The page the dispatch answer names, then the purchase page it starts for a result. */
	private KNPlatformChannelActivity chargeScreens() {
		// The dispatch answer arrives asynchronously, so the test waits until the next started
		// intent is the charge page, marked isAllianceCharge.
		idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null
				&& shadowOf(game).peekNextStartedActivity().getBooleanExtra("isAllianceCharge", false));
		Intent page = shadowOf(game).getNextStartedActivity();
		// setup runs the page's lifecycle, and that is what starts the purchase page for a result.
		alliance = Robolectric.buildActivity(KNPlatformChannelActivity.class, page).setup().get();
		ShadowActivity.IntentForResult purchase = shadowOf(alliance).getNextStartedActivityForResult();
		// Request code 3998 together with type "iab" marks a Play purchase.
		assertEquals(3998, purchase.requestCode);
		assertEquals("iab", purchase.intent.getStringExtra("type"));
		// A start for a result is also recorded as a plain start, so that entry is popped as well
		// to keep it out of later peeks.
		shadowOf(alliance).getNextStartedActivity();
		KNPlatformChannelActivity activity = Robolectric.buildActivity(KNPlatformChannelActivity.class, purchase.intent)
				.setup().get();
		idle();
		return activity;
	}

	/** Play's purchase screen answers paid; the server confirms the order. */
	private void pay(KNPlatformChannelActivity purchase) {
		// Sending the intent sender opens Play's purchase screen on the game, and that started
		// intent is fed back as the RESULT_OK data.
		shadowOf(purchase).getLastIntentSenderRequest().send();
		Intent paid = shadowOf(game).getNextStartedActivity();
		purchase.onActivityResult(IABV3Helper.REQUEST_CODE, Activity.RESULT_OK, paid);
		tapOk("Purchase complete.");
	}

	/** Taps OK on the dialog showing text, then lets the 800 ms before the result pass. */
	private static void tapOk(String text) {
		// awaitDialog is used only to wait for the dialog. The text check and the click go through
		// dialogView().
		CommonDialog dialog = awaitDialog(CommonDialog.class);
		if (text != null) {
			assertTrue(findText(dialogView(), text) != null);
		}
		findText(dialogView(), "OK").performClick();
		// The main looper's clock is moved on by 800 ms so that the delayed result is delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
	}
}

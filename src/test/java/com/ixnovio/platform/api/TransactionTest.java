/*
 * Tests buying an item with coins through the Java API and the bridge. A confirmation dialog shows
 * quantity times unit price, and OK charges the backend balance while Cancel leaves it unchanged.
 * It also checks the error codes for too few coins, an expired session, a route that answers in
 * another form, and a stopped backend.
 */
package com.ixnovio.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixnovio.platform.api.transaction.BillingItem;
import com.ixnovio.platform.api.transaction.Transaction;
import com.ixnovio.platform.helper.Constants;
import com.ixnovio.platform.helper.ui.CommonDialog;

import org.junit.Test;

public class TransactionTest extends ApiTestCase {

	private final Transaction.ApplyTransacationListener purchase = new Transaction.ApplyTransacationListener() {
		public void onComplete(String transactionId) {
			events.add("bought " + transactionId);
		}

		public void onError(Error error) {
			events.add("error " + error.getCode() + " " + error.getMessage());
		}

		public void onCancel() {
			events.add("cancel");
		}
	};

	@Test
	public void purchaseItemWithCoins() throws Exception {
		Transaction.purchaseItem(item(2), purchase);
		awaitDialog(CommonDialog.class);
		// 2 × a unit price of 10 gives "20.0 coins", and after OK the balance is 980.
		assertNotNull(findText(dialogView(), "Buy 2 Sword for 20.0 coins?"));
		findText(dialogView(), "OK").performClick();
		assertEquals("bought 500001", awaitEvent("bought"));
		assertEquals(980, backend.getBalance(uid));

		cocos("transaction_purchase_item", "{\"thirdbillingid\":\"B2\",\"productid\":\"sword\",\"productname\":\"Sword\","
				+ "\"unitprice\":10,\"quantity\":3}");
		awaitDialog(CommonDialog.class);
		// 3 × 10 gives 30.0 coins, and Cancel leaves the balance at 980.
		assertNotNull(findText(dialogView(), "Buy 3 Sword for 30.0 coins?"));
		findText(dialogView(), "Cancel").performClick();
		toNative("transaction_purchase_item_cancel");
		assertEquals(980, backend.getBalance(uid));
	}

	@Test
	public void purchaseErrorsReachOnError() throws Exception {
		Transaction.purchaseItem(item(200), purchase);
		// 200 × 10 is 2000 coins, which is more than the user has, so the server answers code 26.
		assertEquals("error 26 not enough coins", awaitEvent("error"));
		cocos("transaction_purchase_item", "{\"productid\":\"sword\",\"productname\":\"Sword\",\"unitprice\":10,"
				+ "\"quantity\":200}");
		assertEquals(26, toNative("transaction_purchase_item_error").getInt("code"));

		backend.expireSessions();
		events.clear();
		Transaction.purchaseItem(item(1), purchase);
		// An expired session is reported as code 2 without any dialog.
		assertEquals("error 2 session invalid or expired", awaitEvent("error"));

		String domain = Constants.OPEN_PF_DOMAIN;
		Constants.OPEN_PF_DOMAIN = domain + "/sys/prelg/get";
		events.clear();
		Transaction.purchaseItem(item(1), purchase);
		// The pre-login route's answer gives -1 with an empty message.
		assertEquals("error -1 ", awaitEvent("error"));
		Constants.OPEN_PF_DOMAIN = domain;

		backend.stop();
		events.clear();
		Transaction.purchaseItem(item(1), purchase);
		// With the backend stopped, the purchase fails with -3.
		assertEquals("error -3 Bad response from the server.", awaitEvent("error"));
	}

	private static BillingItem item(long quantity) {
		BillingItem item = new BillingItem();
		item.setProductId("sword");
		item.setProductName("Sword");
		item.setDescription("A sharp sword");
		item.setQuantity(quantity);
		item.setUnitPrice(10);
		item.setThirdBillingId("B1");
		return item;
	}
}

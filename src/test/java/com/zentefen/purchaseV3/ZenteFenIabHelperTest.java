/*
 * Exercises ZenteFenIabHelper against the PlayStore host. Shop forwards onActivityResult to the
 * helper, so purchase flow results launched from Shop come back to it. Each test builds a new Shop
 * and helper, and the helpers call into the helper and then PlayStore.settle so pending store work
 * and callbacks run. Callbacks write into the result, bought and inventory fields, which the
 * assertions then read. After a failed setup, a query throws IllegalStateException.
 */
package com.zentefen.purchaseV3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class ZenteFenIabHelperTest {

	/** As the game's start does, hands activity results to the helper. */
	public static class Shop extends Activity {
		/**
		 * Set in openShop right after the activity is built; onActivityResult uses it to forward
		 * results.
		 */
		ZenteFenIabHelper helper;

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			helper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	private Shop shop;
	private ZenteFenIabHelper helper;
	private ZenteFenIabResult result;
	private ZenteFenPurchase bought;
	private ZenteFenInventory inventory;

	@Before
	public void openShop() {
		shop = Robolectric.buildActivity(Shop.class).setup().get();
		// The test and Shop hold the same helper, so results from PlayStore.pay or cancel reach
		// the instance the test set up.
		helper = shop.helper = new ZenteFenIabHelper(shop, "");
	}

	private ZenteFenIabResult setUpHelper() {
		// Settling runs the setup callback before the result is returned.
		helper.startSetup(r -> result = r);
		PlayStore.settle();
		return result;
	}

	private ZenteFenIabResult query(boolean details, List<String> skus) {
		helper.queryInventoryAsync(details, skus, (r, inv) -> {
			// Query callbacks must arrive on the main thread; an assertion error here fails the
			// test from inside the callback.
			assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
			result = r;
			inventory = inv;
		});
		PlayStore.settle();
		return result;
	}

	private void buy(String sku) {
		// The purchase result returns through Shop.onActivityResult. The payload "payload-" + sku
		// must appear in the purchase's original JSON.
		helper.launchPurchaseFlow(shop, sku, 53551106, (r, p) -> {
			result = r;
			bought = p;
		}, "payload-" + sku);
	}

	/**
	 * Builds a purchase from only a token and a sku, so consumption is tested without the object
	 * the purchase flow returned.
	 */
	private static ZenteFenPurchase byToken(String token, String sku) throws Exception {
		ZenteFenPurchase p = new ZenteFenPurchase("inapp", "", "");
		p.setToken(token);
		p.setSku(sku);
		return p;
	}

	@Test
	public void withoutGooglePlayBillingIsUnavailable() {
		assertEquals(ZenteFenIabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, setUpHelper().getResponse());
		try {
			helper.queryInventoryAsync((r, inv) -> {});
			fail("query before setup");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void ownedPurchaseAndGivenSkuDetailsAreReported() {
		PlayStore.install();
		String token = PlayStore.own("gold");
		// Prices are in micro units: 30000000 / 1000000 = 30, matching "NT$30".
		PlayStore.giveSkuDetails("gem", "NT$30", "TWD", 30000000L);
		assertTrue(setUpHelper().isSuccess());

		assertTrue(query(true, Arrays.asList("gem", "coin")).isSuccess());
		List<ZenteFenPurchase> owned = inventory.getAllPurchases();
		assertEquals(1, owned.size());
		assertEquals("gold", owned.get(0).getSku());
		assertEquals(token, owned.get(0).getToken());
		assertFalse(owned.get(0).getSignature().isEmpty());
		ZenteFenSkuDetails gem = inventory.getSkuDetails("gem");
		assertEquals("NT$30", gem.getPrice());
		assertEquals("TWD", gem.getCurrency());
		assertEquals(30000000L, gem.getAmountMicro());
		// coin has no details given, and gold is owned but was never given details, so both return
		// null.
		assertNull(inventory.getSkuDetails("coin"));
		assertNull(inventory.getSkuDetails("gold"));
	}

	@Test
	public void cancelledBuyOwnsNothing() {
		PlayStore.install();
		setUpHelper();
		buy("gem");
		PlayStore.cancel(shop);
		assertEquals(ZenteFenIabHelper.IABHELPER_USER_CANCELLED, result.getResponse());
		assertNull(bought);
		query(false, null);
		assertTrue(inventory.getAllPurchases().isEmpty());
	}

	@Test
	public void boughtItemIsOwnedUntilConsumedOnce() throws Exception {
		PlayStore.install();
		setUpHelper();
		buy("gem");
		PlayStore.pay(shop);
		assertTrue(result.isSuccess());
		assertEquals("gem", bought.getSku());
		assertTrue(bought.getOriginalJson().contains("payload-gem"));
		assertFalse(bought.getSignature().isEmpty());
		ZenteFenPurchase fromServer = byToken(bought.getToken(), "gem");

		// Buying the same sku while it is still owned is refused with response 7.
		buy("gem");
		assertEquals(7, result.getResponse());

		helper.consumeAsync(fromServer, (p, r) -> result = r);
		PlayStore.settle();
		assertTrue(result.isSuccess());
		helper.consumeAsync(fromServer, (p, r) -> result = r);
		PlayStore.settle();
		// A second consume of the same token returns response 8.
		assertEquals(8, result.getResponse());
	}

	@Test
	public void failedConsumesAreReportedPerPurchase() throws Exception {
		PlayStore.install();
		String failing = PlayStore.own("a");
		String fine = PlayStore.own("b");
		PlayStore.failConsume(failing);
		setUpHelper();
		// The failing token, a normal one, and an empty token: results come back in list order, so
		// index 2 gets IABHELPER_MISSING_TOKEN.
		List<ZenteFenPurchase> list = Arrays.asList(byToken(failing, "a"), byToken(fine, "b"), byToken("", "c"));
		ZenteFenIabResult[] results = new ZenteFenIabResult[3];
		// toArray fills the three-slot array because the list holds exactly three results.
		helper.consumeAsync(list, (ps, rs) -> rs.toArray(results));
		PlayStore.settle();
		assertEquals(6, results[0].getResponse());
		assertTrue(results[1].isSuccess());
		assertEquals(ZenteFenIabHelper.IABHELPER_MISSING_TOKEN, results[2].getResponse());
		query(false, null);
		// Only the purchase whose consume failed is still owned afterwards.
		assertEquals("a", inventory.getAllPurchases().get(0).getSku());
		assertEquals(1, inventory.getAllPurchases().size());
	}

	@Test
	public void removedServiceFailsQueries() {
		PlayStore.install();
		setUpHelper();
		PlayStore.remove();
		// Once the service is gone after setup, a query fails with IABHELPER_REMOTE_EXCEPTION and
		// the callback receives no inventory.
		assertEquals(ZenteFenIabHelper.IABHELPER_REMOTE_EXCEPTION, query(true, null).getResponse());
		assertNull(inventory);
	}
}

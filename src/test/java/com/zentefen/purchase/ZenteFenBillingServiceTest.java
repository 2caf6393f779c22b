/*
 * Exercises ZenteFenBillingService against the PlayStore host. Before each test, an observer is
 * registered with ZenteFenPurchaseResponseHandler; it appends each callback to told as text and
 * keeps the signed data and signature. The service is then created with the activity as its
 * context. openBuyPage installs the store, checks support, requests a purchase and settles, which
 * must launch the buy page's intent sender. PlayStore.cancel or PlayStore.pay then decides the
 * outcome, and the tests compare the observer's calls in order.
 */
package com.zentefen.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class ZenteFenBillingServiceTest {

	/**
	 * Holds callbacks in arrival order, so one toString comparison checks both which calls came
	 * and their order.
	 */
	private final List<String> told = new ArrayList<String>();
	private Activity activity;
	private ZenteFenBillingService service;
	private String signedData, signature;

	@Before
	public void openShop() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ZenteFenPurchaseResponseHandler.register(new ZenteFenPurchaseObserver(activity, new Handler(Looper.getMainLooper())) {
			public void onBillingSupported(boolean supported) {
				told.add("supported " + supported);
			}

			public void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState state, String itemId, int quantity,
					long purchaseTime, String developerPayload) {
				told.add(state + " " + itemId + " " + developerPayload);
			}

			public void onPurchaseStateChange(String data, String sig) {
				signedData = data;
				signature = sig;
			}

			public void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request,
					ZenteFenPurchaseConsts.ResponseCode responseCode) {
				told.add("purchase " + responseCode);
			}

			public void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request,
					ZenteFenPurchaseConsts.ResponseCode responseCode) {
			}
		});
		service = new ZenteFenBillingService();
		service.setContext(activity);
	}

	private void openBuyPage() {
		PlayStore.install();
		assertTrue(service.checkBillingSupported());
		// The second argument is the developer payload; it must come back unchanged in the state
		// change callback and in the signed order JSON.
		assertTrue(service.requestPurchase("gem", "7Ghttp://shop/cb"));
		PlayStore.settle();
		assertTrue(shadowOf(activity).getLastIntentSenderRequest() != null);
	}

	@Test
	public void withoutTheMarketNothingIsSent() {
		// Without PlayStore.install, both calls return false, and even after settling no callback
		// fires.
		assertFalse(service.checkBillingSupported());
		assertFalse(service.requestPurchase("gem", "p"));
		PlayStore.settle();
		assertTrue(told.isEmpty());
	}

	@Test
	public void cancelledBuyReachesTheObserver() {
		openBuyPage();
		PlayStore.cancel(activity);
		assertEquals("[supported true, purchase RESULT_USER_CANCELED]", told.toString());
		// A cancelled buy never reaches the signed-data callback.
		assertEquals(null, signedData);
	}

	@Test
	public void paidBuyReachesTheObserverWithItsSignedOrder() throws Exception {
		openBuyPage();
		PlayStore.pay(activity);
		// A paid buy reports support, then the RESULT_OK response, then the PURCHASED state with
		// the sku and payload.
		assertEquals("[supported true, purchase RESULT_OK, PURCHASED gem 7Ghttp://shop/cb]", told.toString());
		JSONObject order = new JSONObject(signedData).getJSONArray("orders").getJSONObject(0);
		assertEquals("7Ghttp://shop/cb", order.getString("developerPayload"));
		assertFalse(signature.isEmpty());
	}
}

/*
 * Exercises the game's shop payments from start-up on, with PlayStore and MeasyClient answering
 * for the stores. The shop page sends JSON commands through game.page and the engine sends
 * purchase messages through engineSends; outcomes are read from the URL the web view loaded, from
 * the saved unfinished purchase, and from the engine notifications that lastCall records. A local
 * WebServer collects the requests sent to notify_url. Installing PlayStore before start gives the
 * v3 answers, while installing it after start gives the v2 ones. end stops the game and the server
 * after every test.
 */
package com.sylelor.hbigtwo;

import static com.sylelor.hbigtwo.GameInstance.ZenteFenMessages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import com.walkgame.measy.client.MeasyClient;
import com.zentefen.purchaseV3.ZenteFenIabHelper;

import java.net.URLEncoder;
import java.util.regex.*;

import host.*;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** The shop's payments through the game's start, with the Play and Measy stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShopPaymentTest {

	/**
	 * Every ret, fail and payload URL in pay is built on this base, so loaded-URL assertions can
	 * match on its prefix.
	 */
	static final String SHOP = "http://www.billing-portal.example/";
	final HBigTwoTest game = new HBigTwoTest();
	/**
	 * start creates a new server, so each test counts its notify requests from zero.
	 */
	WebServer notify;

	/**
	 * The server must exist before any pay call embeds its URL; settle lets pending store work
	 * finish before the shop opens.
	 */
	void start() throws Exception {
		notify = new WebServer();
		game.startGame();
		PlayStore.settle();
		game.openShop();
	}

	@After
	public void end() throws Exception {
		game.endGame();
		notify.stop();
	}

	/**
	 * fail_url ends with '?', and the payload is "7G" followed by the v2.php URL, which the v2
	 * flow later turns into the saved purchase data.
	 */
	String pay(String sku) {
		return "{\"cmd\":\"android_payment\",\"ret_url\":\"" + SHOP + "ok.php\",\"fail_url\":\"" + SHOP + "fail.php?\",\"productId\":\""
				+ sku + "\",\"payload\":\"7G" + SHOP + "v2.php\",\"notify_url\":\"" + notify.url("/notify.php") + "\"}";
	}

	/** The fail URL as v3 (true) or v2 gives it: the page's URL ends with '?', v2 adds another. */
	static String failed(boolean v3, String message) {
		// For example, failed(false, "x") gives SHOP + "fail.php??success=0&msg=x&rnd="; it stops
		// at rnd= so that callers match only the prefix.
		return SHOP + "fail.php?" + (v3 ? "" : "?") + "success=0&msg=" + URLEncoder.encode(message) + "&rnd=";
	}

	String unfinished() {
		// Null once the purchase data has been cleared by a cancel, a del_purchase or a successful
		// consume.
		return GameInstance.getSharedInstance().loadPurchaseData();
	}

	void assertLoadedStartsWith(String prefix) {
		// The loaded URL is the failure message, so a mismatch shows what was actually loaded.
		assertTrue(game.loaded(), game.loaded().startsWith(prefix));
	}

	@Test
	public void unfinishedPurchaseBlocksBothFlowsThenACancelledBuyLoadsTheFailUrl() throws Exception {
		PlayStore.install();
		start();
		// Saving the data and then replaying page progress 100 makes the page learn of the
		// unfinished purchase.
		GameInstance.getSharedInstance().savePurchaseData("signedData=x");
		shadowOf(game.web()).getWebChromeClient().onProgressChanged(game.web(), 100); // the page tells of it again
		assertEquals("signedData=x", unfinished());
		game.page(pay("gem"));
		// The page's pay and the engine's native purchase are both refused, so two "not finished"
		// alerts are expected and no buy intent is started.
		HBigTwoTest.engineSends(PURCHASE_NATIVE_GOOGLE_IAB, 0, "gem,p");
		int told = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage().toString().startsWith("A purchase is not finished")) told++;
		}
		assertEquals(2, told);
		assertNull(shadowOf(game.game).getLastIntentSenderRequest());

		// Clearing the saved data lets the next pay reach the store, where the purchase is
		// cancelled.
		game.page("{\"cmd\":\"del_purchase\"}");
		game.page(pay("gem"));
		PlayStore.cancel(game.game);
		assertLoadedStartsWith(failed(true, "The purchase was cancelled."));
		assertNull(unfinished());
	}

	@Test
	public void boughtOnThePageIsKeptLoadedNotifiedAndConsumedOnce() throws Exception {
		PlayStore.install();
		start();
		game.page(pay("gem"));
		PlayStore.pay(game.game);
		String finished = HBigTwoTest.lastCall("ProfileData.postNotificationMessageWithValue(NotifyFinishPurchase");
		// The notification text ends with ')', so cutting from the first '[' to the last character
		// leaves the array [[purchase json],[signature]].
		JSONArray bought = new JSONArray(finished.substring(finished.indexOf('['), finished.length() - 1));
		String json = bought.getJSONArray(0).getString(0), token = new org.json.JSONObject(json).getString("purchaseToken");
		// The saved data is the URL-encoded signedData and signature pair.
		assertEquals("signedData=" + URLEncoder.encode(json) + "&signature=" + URLEncoder.encode(bought.getJSONArray(1).getString(0)), unfinished());
		assertLoadedStartsWith(SHOP + "ok.php?" + unfinished() + "&PSKEY=sk-7&rnd=");
		assertTrue(game.loaded().endsWith("&token=" + token));
		// The notify request arrives asynchronously; this polls up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && notify.requests().isEmpty(); i++) Thread.sleep(50);
		assertEquals("[GET /notify.php?token=" + token + "&packageName=com.sylelor.android.hbigtwo]", notify.requests().toString());

		// The purchase is still unfinished, so reopening the shop replays the ok URL and sends a
		// second notify.
		PurchaseLayout.closeShop_();
		game.openShop();
		shadowOf(game.web()).getWebChromeClient().onProgressChanged(game.web(), 100); // the home page tells of it again
		ShadowLooper.idleMainLooper();
		assertLoadedStartsWith(SHOP + "ok.php?" + unfinished() + "&PSKEY=sk-7&rnd=");
		assertTrue(game.loaded().endsWith("&token=" + token));
		for (int i = 0; i < 100 && notify.requests().size() < 2; i++) Thread.sleep(50);
		assertEquals(2, notify.requests().size());

		// The same token is consumed twice. The test expects a PurchaseSuccess consume notice, and
		// a latest finish notice whose purchase and signature lists are both empty.
		for (int i = 0; i < 2; i++) {
			game.page("{\"cmd\":\"consume_purchase\",\"token\":\"" + token + "\",\"productId\":\"gem\"}");
			PlayStore.settle();
		}
		assertNotNull(HBigTwoTest.lastCall("ProfileData.postNotificationMessageWithValue(NotifyConsumeFinish, PurchaseSuccess)"));
		assertEquals("ProfileData.postNotificationMessageWithValue(NotifyFinishPurchase, iapp_bill_try_to_consume [[\"\"],[\"\"]])",
				HBigTwoTest.lastCall("ProfileData.postNotificationMessageWithValue(NotifyFinishPurchase"));
	}

	@Test
	public void enginesPurchaseConsumeAndSkuDetailsTellTheEngine() throws Exception {
		PlayStore.install();
		// "old" is owned and fails to consume, so at start the engine is told of an old purchase
		// that carries its token.
		String old = PlayStore.own("old");
		PlayStore.failConsume(old);
		start();
		assertTrue(HBigTwoTest.lastCall("ProfileData.postNotificationMessageWithValue(NotifyHaveOldPurchase, iapp_bill_try_to_consume [[")
				.contains(old));

		// An engine-side purchase reports to the engine with its payload, and the page stays on
		// HBigTwoTest.PAGE.
		HBigTwoTest.engineSends(PURCHASE_NATIVE_GOOGLE_IAB, 0, "gem,pl-native");
		PlayStore.pay(game.game);
		String sent = HBigTwoTest.lastCall("ProfileData.postNotificationMessageWithValue(NotifyNativeSendPurchase, iapp_bill_try_to_consume [[");
		assertTrue(sent.contains("pl-native"));
		assertNotNull(unfinished());
		assertLoadedStartsWith(HBigTwoTest.PAGE);
		// Inside the notification the JSON quotes appear as \", so this captures the token up to
		// the next backslash.
		Matcher gem = Pattern.compile("purchaseToken\\\\\":\\\\\"([^\\\\]+)").matcher(sent);
		assertTrue(gem.find());

		// gem consumes and clears the saved data; old fails, so the finish notice lists old's JSON
		// with an empty signature.
		HBigTwoTest.engineSends(PURCHASE_TRY_TO_CONSUME, 0, "[[\"" + gem.group(1) + "\",\"gem\"],[\"" + old + "\",\"old\"]]");
		PlayStore.settle();
		assertNull(unfinished());
		assertEquals("ProfileData.postNotificationMessageWithValue(NotifyFinishPurchase, iapp_bill_try_to_consume [[\"{\\\"itemType\\\":"
				+ "\\\"inapp\\\",\\\"productId\\\":\\\"old\\\",\\\"purchaseToken\\\":\\\"" + old + "\\\"}\"],[\"\"]])",
				HBigTwoTest.lastCall("ProfileData.postNotificationMessageWithValue(NotifyFinishPurchase"));

		// 30000000 micros is 30 TWD; "none" has no details, so only gem appears in the result.
		PlayStore.giveSkuDetails("gem", "NT$30", "TWD", 30000000L);
		HBigTwoTest.engineSends(PURCHASE_SKUDETAIL_REQUEST, 0, new String[] { "gem", "none" });
		PlayStore.settle();
		assertEquals("ProfileData.postNotificationMessageWithValue(NotifySkuDetailFinish, "
				+ "[{\"ProductID\":\"gem\",\"Currency\":\"TWD\",\"AmountMicro\":30000000,\"Price\":\"NT$30\"}])",
				HBigTwoTest.lastCall("ProfileData.postNotificationMessageWithValue(NotifySkuDetailFinish"));
	}

	@Test
	public void withoutV3TheMarketsAnswersReachTheShop() throws Exception {
		start();
		// The store is installed after start, so the v2 path answers, with a double '?' in the
		// fail URL.
		PlayStore.install();
		game.page(pay("gem"));
		PlayStore.cancel(game.game);
		assertLoadedStartsWith(failed(false, "The purchase was cancelled."));

		game.page(pay("gem"));
		PlayStore.pay(game.game);
		// In v2 the saved data is the payload's v2.php URL plus signedData and signature, and the
		// gateway URL is loaded with it.
		assertTrue(unfinished(), unfinished().matches(Pattern.quote(SHOP + "v2.php?signedData=") + "[^&]+&signature=[^&]+"));
		assertLoadedStartsWith("https://bill.payment-gateway.example/zentefen/android/" + unfinished() + "&PSKEY=sk-7&rnd=");
	}

	@Test
	public void marketGoneWhileTheShopConnectsIsUnavailable() throws Exception {
		start();
		PlayStore.install();
		// Running one main-looper task starts the shop's store connection; removing the store
		// before settle makes that connection fail.
		ShadowLooper.idleMainLooper();
		game.pageCalls(pay("gem"));
		shadowOf(Looper.getMainLooper()).runOneTask();
		PlayStore.remove();
		PlayStore.settle();
		assertLoadedStartsWith(failed(false, "Google Play billing is not available."));
	}

	@Test
	public void measyOutcomeLoadsTheReturnUrl() throws Exception {
		start();
		String measy = "{\"cmd\":\"measy_payment\",\"trxNo\":\"T1\",\"productName\":\"gem\",\"return_url\":\"" + SHOP
				+ "measy.php?trx=T1\",\"appKey\":\"k\",\"production\":0,\"price\":\"30\"}";
		game.page(measy);
		// Without carrierPaysNext the Measy payment comes back unpaid and err_msg is appended;
		// once paid, the return URL loads unchanged.
		assertEquals(SHOP + "measy.php?trx=T1&err_msg=unpaid", game.loaded());
		MeasyClient.carrierPaysNext();
		game.page(measy);
		assertEquals(SHOP + "measy.php?trx=T1", game.loaded());
	}

	@Test
	public void eachPurchaseFailureLoadsTheFailUrlWithItsMessage() throws Exception {
		PlayStore.install();
		start();
		// Codes pair with messages by index; 6 gets the generic message with its code.
		int[] codes = { 4, 1, 3, 6 };
		String[] messages = { "This item is not available.", "The purchase was cancelled.", "Google Play billing is not available.",
				"Problem purchasing item. (response: 6)" };
		for (int i = 0; i < codes.length; i++) {
			game.page(pay("gem"));
			// The result is delivered to the request code of the buy intent that was just started.
			int buyPage = shadowOf(game.game).getLastIntentSenderRequest().requestCode;
			shadowOf(game.game).callOnActivityResult(buyPage, Activity.RESULT_OK, new Intent().putExtra(ZenteFenIabHelper.RESPONSE_CODE, codes[i]));
			ShadowLooper.idleMainLooper();
			assertLoadedStartsWith(failed(true, messages[i]));
		}
		// An owned, unconsumed "gold" makes paying for it report an unfinished purchase.
		PlayStore.own("gold");
		game.page(pay("gold"));
		assertLoadedStartsWith(failed(true, "A purchase is not finished yet. Please try again later."));
	}
}

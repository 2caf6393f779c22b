/*
 * Drives the HBigTwo activity and its shop, a PurchaseLayout holding a GSWebView, the way the
 * engine and the shop page do. The engine acts through static calls and messages to the shared
 * GameInstance handler. The page acts through the zentefen JavaScript interface, called on a
 * separate bridge thread. Each test starts a fresh activity with session key sk-7, then destroys
 * it and drains engine GL work, so late calls stay in that test's log. Assertions read the web
 * view's last loaded URL, the dialogs shown, the intents started and the engine's recorded calls.
 */
package com.sylelor.hbigtwo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.provider.Telephony;
import android.util.Base64;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.sylelor.*;
import com.sylelor.android.hbigtwo.R;
import com.sylelor.hbigtwo.Data.ProfileData;
import com.sylelor.sdk.misc.DeviceContext;
import com.zentefen.ToolBox.CodeUtility;

import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;

import host.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The game's start and the shop's page, driven as the engine and the page drive them. */
@RunWith(RobolectricTestRunner.class)
public class HBigTwoTest {

	/**
	 * The fixed start of the shop URL. What follows rand varies, so it is checked by pattern.
	 */
	static final String PAGE = "http://www.billing-portal.example/mobile/bill.php?game=100&drt=&go2Android=com.sylelor.android.hbigtwo"
			+ "&PSKEY=sk-7&bundleID=com.sylelor.android.hbigtwo&version=1.0&payment_version=5&deviceName=" + GameInstance.DEVICE_STRING + "&rand=";
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<HBigTwo> start;
	HBigTwo game;
	PurchaseLayout shop;

	@Before
	public void startGame() throws Exception {
		// Clears GSGooglePlayGame's cached instance, so each start builds a fresh one.
		Field playGame = GSGooglePlayGame.class.getDeclaredField("sharedInstance");
		playGame.setAccessible(true);
		playGame.set(null, null);
		Engine.clear();
		// The session key appears as PSKEY in every expected URL.
		ProfileData.setSessionKey("sk-7");
		start = Robolectric.buildActivity(HBigTwo.class).setup();
		game = start.get();
		shop = shopOf(game);
	}

	/** The shop that the start made, to watch it. */
	static PurchaseLayout shopOf(HBigTwo game) throws ReflectiveOperationException {
		// Reads the private mPurchaseLayout field that the activity's start filled.
		Field shop = HBigTwo.class.getDeclaredField("mPurchaseLayout");
		shop.setAccessible(true);
		return (PurchaseLayout) shop.get(game);
	}

	@After
	public void endGame() throws InterruptedException {
		// Runs the whole lifecycle down to destroy, then queued GL work, so no call lands in the
		// next test's log.
		start.pause().stop().destroy();
		Engine.drainGL();
	}

	/** The engine opens the shop. */
	GSWebView openShop() {
		// Arguments are passed as the engine passes them; the second, 40, is checked later as the
		// web view's top margin.
		PurchaseLayout.openShop_(0, 40, 0, 0);
		ShadowLooper.idleMainLooper();
		return web();
	}

	/** The user presses back; true if the game stays. */
	boolean back() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the shop is laid out
		// Down and up are both dispatched, as in a real press. isFinishing tells whether back
		// closed the activity.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return !game.isFinishing();
	}

	GSWebView web() {
		// Returns the shop's first GSWebView child, or null if the shop has none.
		for (int i = 0; i < shop.getChildCount(); i++) {
			if (shop.getChildAt(i) instanceof GSWebView) return (GSWebView) shop.getChildAt(i);
		}
		return null;
	}

	String loaded() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	void page(String json) throws Exception {
		pageCalls(json);
		// Runs what the page command posted to the main thread.
		ShadowLooper.idleMainLooper();
	}

	/** The page calls window.zentefen.runOnAndroidJavaScript, on the web view's bridge thread. */
	void pageCalls(String json) throws Exception {
		// Looks up the object registered as zentefen and calls runOnAndroidJavaScript on a thread
		// named JavaBridge. The thread is joined before returning, so command handling starts off
		// the main thread, as it does from a real page.
		Object js = shadowOf(web()).getJavascriptInterface("zentefen");
		Method run = js.getClass().getMethod("runOnAndroidJavaScript", String.class);
		run.setAccessible(true);
		Thread bridge = new Thread(() -> {
			try {
				run.invoke(js, json);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}, "JavaBridge");
		bridge.start();
		bridge.join();
	}

	/** A message the engine sends to the shop. */
	static void engineSends(GameInstance.ZenteFenMessages what, int arg1, Object obj) {
		// what is the enum ordinal, arg1 the message argument and arg2 is 0; the main looper then
		// handles the message.
		GameInstance.getSharedInstance().getHandler().obtainMessage(what.ordinal(), arg1, 0, obj).sendToTarget();
		ShadowLooper.idleMainLooper();
	}

	static String lastCall(String prefix) throws InterruptedException {
		// Drains first, so calls posted to the GL thread are logged before the last match is
		// taken.
		Engine.drainGL();
		String last = null;
		for (String call : Engine.calls()) {
			if (call.startsWith(prefix)) last = call;
		}
		return last;
	}

	@Test
	public void startKeepsOneUuidAndSetsTheHelpersGoing() throws Exception {
		// The UUID is a standard UUID string. It is kept in preferences as URL-safe Base64 and
		// copied to DeviceContext.
		String uuid = GSDeviceInfo.getUUID();
		assertEquals(uuid, UUID.fromString(uuid).toString());
		String stored = app.getSharedPreferences(app.getPackageName(), 0).getString(GSDeviceInfo.SP_KEY_UUID, null);
		assertEquals(uuid, new String(Base64.decode(stored, Base64.URL_SAFE)));
		assertEquals(uuid, DeviceContext.uuid);
		// The GL surface view is the content's first child, and the shop starts hidden.
		assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof org.cocos2dx.lib.Cocos2dxGLSurfaceView);
		assertEquals(View.GONE, shop.getVisibility());

		// vibration_ is private static; the shadow vibrator records the milliseconds it was given.
		Method vibrate = CodeUtility.class.getDeclaredMethod("vibration_", int.class);
		vibrate.setAccessible(true);
		vibrate.invoke(null, 30);
		assertEquals(30, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		GSWebView web = openShop();
		// Pausing the activity also pauses the shop's web view.
		start.pause();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		start.stop().destroy();

		// With the Google services framework package installed and a GCM_NOTIFY_ID extra, a second
		// start keeps the same UUID, exposes the notify id and starts the GCM register service.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		start = Robolectric.buildActivity(HBigTwo.class, new Intent().putExtra("GCM_NOTIFY_ID", "evt-777")).setup();
		assertEquals(uuid, GSDeviceInfo.getUUID());
		assertEquals("evt-777", GSDeviceInfoTest.engineCalls(GSDeviceInfo.class, "getNotifyID"));
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
	}

	String menuChoice(int item) {
		ShadowLooper.idleMainLooper();
		// The latest dialog is the list the game shows for the menu; the item's title is read and
		// then the item is clicked.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		String title = menu.getListView().getAdapter().getItem(item).toString();
		shadowOf(menu).clickOnItem(item);
		return title;
	}

	@Test
	public void contextMenusTheEngineOpensReachThePickers() throws Exception {
		GSPickers.showCountryPicker();
		// In the running game, item 4 of the country menu is Taiwan.
		assertEquals("Taiwan(+886)", menuChoice(4));
		assertNotNull(Engine.await("GSPickers.countryChange(Taiwan(+886))", 5000));

		GSPickers.showPhotoPicker();
		menuChoice(1);
		ShadowActivity.IntentForResult album = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		File file = new File(game.getCacheDir(), "album.png");
		try (OutputStream out = new FileOutputStream(file); PhotoUploadServer server = new PhotoUploadServer()) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			GSPickers.setCustomUploadURL(server.uploadUrl());
			// The result goes through the game's own onActivityResult, which hands it on to
			// GSPickers.
			shadowOf(game).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			assertNotNull(Engine.await("GSPickers.setPlayerPhotoImageData", 5000));
			// The upload is stored under the session key.
			assertNotNull(server.photo("sk-7"));
		}
	}

	@Test
	public void facebookAndPlayGamesResultsComeBackThroughTheStart() throws Exception {
		// Three logins in turn: a token gives success, an error extra gives error, and
		// RESULT_CANCELED with no data gives cancel.
		String[] results = { "access_token", "error", null };
		for (String extra : results) {
			GSFacebook.loginToFacebook();
			Intent login = shadowOf(game).getNextStartedActivityForResult().intent;
			shadowOf(game).receiveResult(login, extra == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
					extra == null ? null : new Intent().putExtra(extra, "tok").putExtra("expires_in", 60L));
		}
		GSFacebook.logoutFacebook();
		assertNotNull(lastCall("GSFacebook.facebookDidLogin()"));
		List<String> told = new ArrayList<String>();
		for (String call : Engine.calls()) {
			// 39 is the length of "GSNativeMethod.postNotificationMessage(", so only the
			// notification name and the closing parenthesis are kept.
			if (call.startsWith("GSNativeMethod.postNotificationMessage(")) told.add(call.substring(39));
		}
		// The start turns each listener callback into an engine notification, in order, including
		// the logout.
		assertEquals("[NotifyFBLoginSuccess), NotifyFBLoginError), NotifyFBLoginCancel), NotifyFBLogout)]", told.toString());

		Method signIn = GSGooglePlayGame.class.getDeclaredMethod("nativeSignIn");
		signIn.setAccessible(true);
		signIn.invoke(null);
		ShadowLooper.idleMainLooper();
		// Sign-in with no account starts a resolution. Its result, delivered through the activity
		// after an account is added, signs in as that account.
		int resolution = shadowOf(game).getLastIntentSenderRequest().requestCode;
		shadowOf(AccountManager.get(game)).addAccount(new Account("chosen@example.com", "com.google"));
		shadowOf(game).callOnActivityResult(resolution, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertNotNull(Engine.await("GSGooglePlayGame.onSignInSucceeded(chosen@example.com)", 3000));
	}

	@Test
	public void engineShowsTheShopAndItsPageLoadsWithItsParameters() throws Exception {
		GSWebView web = openShop();
		assertEquals(View.VISIBLE, shop.getVisibility());
		// The top margin comes from openShop's second argument, and a progress dialog shows while
		// the page loads.
		assertEquals(40, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		String url = loaded();
		assertTrue(url, url.startsWith(PAGE));
		// payment_bits is 8 or 12, machineid is the device UUID, and the URL ends with &.
		assertTrue(url, url.matches(".*&rand=\\d+&payment_bits=(8|12)&machineid=" + GSDeviceInfo.getUUID() + "&isApk=2&"));

		// With the shop open, back keeps the game and notifies the engine through LobbyInfo.
		assertTrue(back());
		assertEquals("LobbyInfo.notifyPurchaseCheckBackButton(true)", lastCall("LobbyInfo."));

		// Closing hides the shop without loading anything, so the last URL stays about:blank.
		// Opening again reloads the shop page.
		web.loadUrl("about:blank");
		PurchaseLayout.closeShop_();
		assertEquals(View.GONE, shop.getVisibility());
		assertEquals("about:blank", loaded());
		openShop();
		assertEquals(View.VISIBLE, shop.getVisibility());
		assertTrue(loaded().startsWith(PAGE));
		PurchaseLayout.closeShop_();
		// With the shop closed, back finishes the activity and no second back notice is sent.
		assertFalse(back());
		assertEquals(1, Collections.frequency(Engine.calls(), "LobbyInfo.notifyPurchaseCheckBackButton(true)"));
	}

	@Test
	public void progressDialogFollowsThePageAndTheCommands() throws Exception {
		GSWebView web = openShop();
		Dialog progress = ShadowDialog.getLatestDialog();
		// request_drt does not load at once. After 500 ms of main-looper time, the return URL
		// loads with drt, package, PSKEY, bundleID, version and rand.
		page("{\"cmd\":\"request_drt\",\"return\":\"http://www.billing-portal.example/r.php?\"}");
		assertTrue(progress.isShowing());
		assertTrue(loaded().startsWith(PAGE));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(loaded(), loaded().matches("http://www.billing-portal.example/r.php\\?drt=&go2Android=com.sylelor.android.hbigtwo"
				+ "&PSKEY=sk-7&bundleID=com.sylelor.android.hbigtwo&version=1.0&rand=\\d+"));

		// The dialog hides at 100 percent and shows again for lower progress, but not once the
		// shop is closed.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(progress.isShowing());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 30);
		assertTrue(progress.isShowing());
		PurchaseLayout.closeShop_();
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
		assertFalse(progress.isShowing());

		// arg1 1 shows the progress dialog and 0 hides it.
		engineSends(GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW, 1, null);
		assertTrue(progress.isShowing());
		engineSends(GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW, 0, null);
		assertFalse(progress.isShowing());
	}

	@Test
	public void pageCommandsReachTheWebViewTheEngineAndTheApp() throws Exception {
		openShop();
		page("{\"cmd\":\"browser\",\"url\":\"http://www.billing-portal.example/card.php?id=3\"}");
		// browser loads the given URL with PSKEY and rand appended.
		assertTrue(loaded(), loaded().matches("http://www.billing-portal.example/card.php\\?id=3&PSKEY=sk-7&rand=\\d+"));

		// The padded gmoney is trimmed before parsing. set_gmoney posts the purchase-success
		// notice and then the money; go_play asks for a lobby refresh with 2 before quick play.
		page("{\"cmd\":\"set_gmoney\",\"gmoney\":\" 1500 \"}");
		page("{\"cmd\":\"go_play\"}");
		Engine.drainGL();
		List<String> calls = Engine.calls();
		assertEquals("[ProfileData.postNotificationMessage(NotifyPurchaseSuccess), ProfileData.setTMoney(1500), "
				+ "GameInstance.setNeedRefreshLobby(2), ProfileData.goQuickPlay()]", calls.subList(calls.size() - 4, calls.size()).toString());

		GameInstance.getSharedInstance().savePurchaseData("signedData=x");
		// del_purchase removes the saved purchase data.
		page("{\"cmd\":\"del_purchase\"}");
		assertNull(GameInstance.getSharedInstance().loadPurchaseData());

		page("{\"cmd\":\"smsapp\",\"phone\":\"0912345678\",\"body\":\"PAY 30\"}");
		Intent sms = shadowOf(game).getNextStartedActivity();
		assertEquals("smsto:0912345678", sms.getDataString());
		assertEquals("PAY 30", sms.getStringExtra("sms_body"));
		// With activity checking on, the smsto intent resolves to no activity, so the command
		// shows the not-supported dialog instead.
		shadowOf(app).checkActivities(true);
		page("{\"cmd\":\"smsapp\",\"phone\":\"0912345678\",\"body\":\"PAY 30\"}");
		assertEquals(game.getString(R.string.zentefen_purchase_sms_not_support),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	/**
	 * The length byte is the text's byte count, two per character, so it overflows a signed byte
	 * above 63 characters and wraps above 127.
	 */
	static byte[] smsPdu(String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		// no SMSC, SMS-DELIVER, from "1234", UCS-2, a time stamp, the text
		byte[] head = { 0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length };
		pdu.write(head, 0, head.length);
		pdu.write(text, 0, text.length);
		return pdu.toByteArray();
	}

	void smsArrives(String body) {
		// Sent with the format extra and the broadcast-SMS permission, then the main looper
		// delivers it.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { smsPdu(body) }).putExtra("format", "3gpp"), "android.permission.BROADCAST_SMS");
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fetSmsCodeFillsThePageUntilThePurchaseIsDeleted() throws Exception {
		openShop();
		// auto_fill_fetsms arms the SMS listener with a URL prefix; the code found in a message is
		// appended to it and loaded.
		page("{\"cmd\":\"auto_fill_fetsms\",\"url\":\"http://www.billing-portal.example/fet.php?code=\"}");
		smsArrives("FET: your code is 4711809 (10 min)");
		assertEquals("http://www.billing-portal.example/fet.php?code=4711809", loaded());

		// After del_purchase, later messages no longer load anything.
		page("{\"cmd\":\"del_purchase\"}");
		smsArrives("FET: your code is 5550001 (10 min)");
		assertEquals("http://www.billing-portal.example/fet.php?code=4711809", loaded());
	}

	@Test
	public void fetCodeIsSixOrMoreDigitsStandingAlone() throws Exception {
		openShop();
		page("{\"cmd\":\"auto_fill_fetsms\",\"url\":\"fet:\"}");
		// Each body is paired by index with its expected code, and null means nothing loads. Five
		// digits, a code after a colon, and codes at the very start or end of the body load
		// nothing. A code followed by an escaped newline is taken. The last body closes the JSON
		// object and opens a second one, whose code is used.
		String[] bodies = { "code 12345 now", "code:123456 now", "123456 first", "last 123456", "a 123456\\n",
				"x 1234567 y 654321 z", "none\"}, {\"body\":\"then 222333 here" };
		String[] codes = { null, null, null, null, "123456", "654321", "222333" };
		for (int i = 0; i < bodies.length; i++) {
			web().loadUrl("about:blank");
			// onSMSReceived takes a JSON array of messages, each with a body field.
			shop.onSMSReceived("[{\"body\":\"" + bodies[i] + "\"}]");
			// about:blank is loaded before every case, so a match left from the previous case
			// cannot pass.
			assertEquals(bodies[i], codes[i] == null ? "about:blank" : "fet:" + codes[i], loaded());
		}
	}

	@Test
	public void setGmoneyWithABadNumberTellsTheEngineNothing() throws Exception {
		openShop();
		ShadowLog.clear();
		// A grouped number fails to parse and the error is logged under DebugLog, so neither the
		// money nor the success notice reaches the engine.
		page("{\"cmd\":\"set_gmoney\",\"gmoney\":\"1,500\"}");
		assertNull(lastCall("ProfileData.setTMoney"));
		assertNull(lastCall("ProfileData.postNotificationMessage"));
		assertTrue(ShadowLog.getLogsForTag("DebugLog").get(0).msg.endsWith("got numberformatexception in setmoney = 1,500"));
	}

	@Test
	public void pagePopupAndTeachWindowOpenOverTheShopAndClose() throws Exception {
		GSWebView web = openShop();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// While no popup is open, the page's web view handles back itself.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));

		WebView.WebViewTransport transport = web.new WebViewTransport();
		List<String> opened = new ArrayList<String>();
		// Plays the page's side of a new window: takes the web view out of the transport and loads
		// into it.
		Handler pageWindow = new Handler(Looper.getMainLooper(), m -> {
			WebView popup = ((WebView.WebViewTransport) m.obj).getWebView();
			popup.loadUrl("http://www.billing-portal.example/popup.php");
			opened.add(shadowOf(popup).getLastLoadedUrl());
			return true;
		});
		assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, pageWindow.obtainMessage(0, transport)));
		ShadowLooper.idleMainLooper();
		assertEquals("[http://www.billing-portal.example/popup.php]", opened.toString());
		// The popup is added as the shop's last child and holds the new web view. While it is
		// open, the page's web view no longer handles back.
		GSWebViewPopupLayout popup = (GSWebViewPopupLayout) shop.getChildAt(shop.getChildCount() - 1);
		assertSame(popup, transport.getWebView().getParent());
		assertFalse(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));

		engineSends(GameInstance.ZenteFenMessages.PURCHASE_OPEN_TEACHWINDOW, 0, null);
		GSWebViewPopupLayout teach = (GSWebViewPopupLayout) shop.getChildAt(shop.getChildCount() - 1);
		String help = shadowOf((WebView) teach.getChildAt(0)).getLastLoadedUrl();
		// The teach window loads the help page with game, PSKEY, bundleID, version, deviceName,
		// rand, machineid and isApk.
		assertTrue(help, help.matches("http://www.studio-site.example/app/bill_explanation/help_index.php\\?game=100&PSKEY=sk-7"
				+ "&bundleID=com.sylelor.android.hbigtwo&version=1.0&deviceName=.*&rand=\\d+&machineid=" + GSDeviceInfo.getUUID() + "&isApk=2"));
		// The second child is the close button. Closing the teach window leaves the popup beneath
		// it in place.
		teach.getChildAt(1).performClick();
		assertNull(teach.getParent());
		assertSame(shop, popup.getParent());
		assertFalse(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));

		popup.getChildAt(1).performClick();
		assertNull(popup.getParent());
		// With every popup closed, the page's web view handles back again.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));

		engineSends(GameInstance.ZenteFenMessages.PURCHASE_OPEN_TEACHWINDOW, 0, null);
		teach = (GSWebViewPopupLayout) shop.getChildAt(shop.getChildCount() - 1);
		// PURCHASE_CLOSE_POPWINDOW closes the teach window from the engine's side.
		engineSends(GameInstance.ZenteFenMessages.PURCHASE_CLOSE_POPWINDOW, 0, null);
		assertNull(teach.getParent());
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
	}
}

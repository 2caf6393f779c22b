/*
 * Robolectric tests that drive CHTAuthorizeActivity against a local SimPayGateway. Each test opens
 * the screen with an order intent, waits until its progress dialog closes, fills the form by
 * walking the view tree, and then checks the three result extras and the forms the gateway
 * recorded. The gateway lives in a field, is created lazily by open so that one test can open
 * several screens against it, and is stopped after each test. Another test class also calls the
 * static helpers.
 */
package com.norvato.simpayclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import host.SimPayGateway;

@RunWith(RobolectricTestRunner.class)
public class CHTAuthorizeActivityTest {

	/**
	 * The order's TokenId; approving this value lets a payment pass the token check, while
	 * approving any other value gives 403.
	 */
	static final String TOKEN = "TK-7731";
	/**
	 * Its last eight characters become the IV that the encryption test decrypts with.
	 */
	static final String TIMESTAMP = "20240131235959";

	private SimPayGateway gateway;

	@After
	public void stopGateway() {
		// Null when a test has already stopped and cleared the gateway itself, so it is not
		// stopped twice.
		if (gateway != null) gateway.stop();
	}

	/**
	 * Builds the five extras the screen reads; an empty authUrl makes the screen reject the order
	 * with status 102.
	 */
	static Intent order(String authUrl) {
		return new Intent().putExtra("MerchantId", "M100").putExtra("TokenId", TOKEN)
				.putExtra("Timestamp", TIMESTAMP).putExtra("AuthURL", authUrl).putExtra("CustomInfo", "room 7");
	}

	/** Starts the screen against the gateway and waits for its query. */
	private CHTAuthorizeActivity open(boolean pinRequired) throws Exception {
		// Created on first use, so repeated calls in one test share one gateway.
		if (gateway == null) gateway = new SimPayGateway();
		gateway.requirePin(pinRequired);
		// setup() takes the activity through create, start and resume before the wait below.
		CHTAuthorizeActivity act = Robolectric.buildActivity(CHTAuthorizeActivity.class, order(gateway.url())).setup().get();
		settle(act);
		return act;
	}

	static void settle(CHTAuthorizeActivity act) throws InterruptedException {
		// Polls every 10 ms and runs queued main-looper tasks until the progress dialog closes;
		// after 20 seconds it returns without failing and leaves the next assertion to fail.
		long end = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		} while (act.session.progressDialog.isShowing() && System.currentTimeMillis() < end);
	}

	static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
		// A pre-order, depth-first walk adds a view before its children, so list indices follow
		// layout order.
		if (type.isInstance(v)) found.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
		}
		return found;
	}

	/** Fills the form (the amount, ID, PIN and e-mail fields, the agreement) and presses pay. */
	static void pay(CHTAuthorizeActivity act, String id, String pin, boolean agree, String email) throws Exception {
		View root = act.session.getScrollView();
		List<EditText> fields = views(root, EditText.class, new ArrayList<EditText>());
		// Index 0 is the amount field (the first test reads 50 from it), so ID, PIN and e-mail are
		// indices 1 to 3.
		fields.get(1).setText(id);
		fields.get(2).setText(pin);
		fields.get(3).setText(email);
		views(root, CheckBox.class, new ArrayList<CheckBox>()).get(0).setChecked(agree);
		// CheckBox is a Button subclass, so the walk counts it among the buttons.
		views(root, Button.class, new ArrayList<Button>()).get(1).performClick(); // 0 is the agreement box
		ShadowLooper.idleMainLooper();
		// When a form check fails, no progress dialog is showing, so pay returns at once with the
		// error dialog still up.
		if (act.session.progressDialog.isShowing()) settle(act);
	}

	static String[] result(CHTAuthorizeActivity act) {
		assertTrue(act.isFinishing());
		// -1 is Activity.RESULT_OK; failures and errors also return it, and the outcome lies in
		// the extras.
		assertEquals(-1, shadowOf(act).getResultCode());
		Intent data = shadowOf(act).getResultIntent();
		return new String[] {data.getStringExtra("ResultCode"), data.getStringExtra("StatusCode"),
				data.getStringExtra("StatusDesc")};
	}

	@Test
	public void approvedPaymentIsHandedBackToTheCaller() throws Exception {
		CHTAuthorizeActivity act = open(false);
		// The query form carries the order's TokenId as msisdn and its Timestamp as token.
		Map<String, String> query = gateway.forms("query").get(0);
		assertEquals(TOKEN, query.get("msisdn"));
		assertEquals(TIMESTAMP, query.get("token"));
		List<EditText> fields = views(act.session.getScrollView(), EditText.class, new ArrayList<EditText>());
		assertEquals("50", fields.get(0).getText().toString());
		// Without a PIN requirement, the PIN field's parent is hidden.
		assertEquals(View.GONE, ((View) fields.get(2).getParent()).getVisibility());

		// Approving TOKEN makes the gateway accept the next payment for this order.
		gateway.approve(TOKEN);
		pay(act, "912345678", "", true, "buyer@example.com");

		assertArrayEquals(new String[] {"Success", "000", "SUCCESS"}, result(act));
		Map<String, String> form = gateway.forms("pay").get(0);
		// A payment made without a PIN posts check as 0.
		assertEquals("0", form.get("check"));
		assertEquals("buyer@example.com", form.get("email"));
	}

	@Test
	public void idAndPinAreEncryptedWithThePaddedKeyAndTheTimestampIv() throws Exception {
		CHTAuthorizeActivity act = open(true);
		pay(act, "912345678", "4321", true, "");

		assertArrayEquals(new String[] {"Fail", "301", "NOT_APPROVED"}, result(act));
		Map<String, String> form = gateway.forms("pay").get(0);
		// Twelve F digits are appended to user_key, and the loop reads the first 32 hex digits
		// into 16 bytes; copying bytes 0 to 7 into 16 to 23 then gives a 24-byte two-key
		// triple-DES key.
		String key = form.get("user_key") + "FFFFFFFFFFFF";
		byte[] k = new byte[24];
		for (int i = 0; i < 16; i++) k[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
		System.arraycopy(k, 0, k, 16, 8);
		Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
		// The IV is the ASCII bytes of TIMESTAMP's last eight characters.
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec("31235959".getBytes("ASCII")));
		// The plaintext is padded with NUL bytes to a multiple of 8, so the nine-digit ID becomes
		// 16 bytes with seven NULs and the four-digit PIN becomes 8 bytes with four.
		assertEquals("912345678\0\0\0\0\0\0\0", new String(des.doFinal(hex(form.get("pin1"))), "ASCII"));
		assertEquals("4321\0\0\0\0", new String(des.doFinal(hex(form.get("pin2"))), "ASCII"));
	}

	private static byte[] hex(String s) {
		// Each byte takes two hex digits; an odd trailing digit is dropped.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void eachFormCheckShowsItsDialogAndPostsNothing() throws Exception {
		CHTAuthorizeActivity act = open(true);
		// Each row gives ID, PIN, an agreement flag (non-empty means checked) and e-mail with
		// exactly one invalid value, followed by the expected dialog title and message.
		String[][] cases = {
				{"12345", "1234", "y", "", "Account ID", "The account ID must be 9 digits long."},
				{"1234 5678", "1234", "y", "", "Account ID", "The account ID must be digits only."},
				{"912345678", "12", "y", "", "PIN", "The PIN must be 4 digits long."},
				{"912345678", "12a4", "y", "", "PIN", "The PIN must be digits only."},
				{"912345678", "1234", "", "", "Payment terms", "Please agree to the payment terms."},
				{"912345678", "1234", "y", "buyer@home", "E-mail", "The e-mail address is not valid."}};
		for (String[] c : cases) {
			pay(act, c[0], c[1], !c[2].isEmpty(), c[3]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c[4], shadowOf(dialog).getTitle().toString());
			assertEquals(c[5], shadowOf(dialog).getMessage().toString());
			// The neutral button dismisses the dialog and leaves the screen open for the next row.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(dialog.isShowing());
		}
		assertFalse(act.isFinishing());
		// None of the failed checks reached the gateway.
		assertTrue(gateway.forms("pay").isEmpty());
	}

	@Test
	public void missingParametersAndNoNetworkFinishAtOnce() {
		CHTAuthorizeActivity act = Robolectric.buildActivity(CHTAuthorizeActivity.class).setup().get();
		// With no extras at all, the screen finishes during setup with status 101.
		assertArrayEquals(new String[] {"Error", "101", "PARAMETER_ERROR"}, result(act));

		act = Robolectric.buildActivity(CHTAuthorizeActivity.class, order("")).setup().get();
		assertArrayEquals(new String[] {"Error", "102", "PARAMETER_ERROR"}, result(act));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the screen finish during setup with status 402.
		shadowOf(cm).setActiveNetworkInfo(null);
		act = Robolectric.buildActivity(CHTAuthorizeActivity.class, order("http://127.0.0.1:1")).setup().get();
		assertArrayEquals(new String[] {"Error", "402", "NETWORK_ERROR"}, result(act));
	}

	@Test
	public void tokenMismatchMissingTokenUnreadableReplyAndFailedPostAreErrors() throws Exception {
		CHTAuthorizeActivity act = open(false);
		// The gateway approves a different token, so it does not match the order's token.
		gateway.approve("TK-0001");
		pay(act, "912345678", "", true, "");
		assertArrayEquals(new String[] {"Error", "403", "TOKEN_ERROR"}, result(act));

		act = open(false);
		// A success reply without a token field is also a token error.
		gateway.answerNextPayment("{\"result\":\"Success\",\"status_code\":\"000\",\"status_desc\":\"SUCCESS\"}");
		pay(act, "912345678", "", true, "");
		assertArrayEquals(new String[] {"Error", "403", "TOKEN_ERROR"}, result(act));

		act = open(false);
		// A reply that is not JSON counts as a failed post (401), like the stopped gateway below.
		gateway.answerNextPayment("Service busy");
		pay(act, "912345678", "", true, "");
		assertArrayEquals(new String[] {"Exception", "401", "HTTP_POST_ERROR"}, result(act));

		act = open(false);
		gateway.stop();
		// Cleared so that the @After hook does not stop it again.
		gateway = null;
		pay(act, "912345678", "", true, "");
		assertArrayEquals(new String[] {"Exception", "401", "HTTP_POST_ERROR"}, result(act));
	}

	@Test
	public void backThenYesCancels() throws Exception {
		CHTAuthorizeActivity act = open(false);
		// Back shows a confirmation dialog instead of finishing.
		act.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to cancel this payment?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the cancel ends with status 204.
		assertArrayEquals(new String[] {"Fail", "204", "USER_CANCEL"}, result(act));
	}
}

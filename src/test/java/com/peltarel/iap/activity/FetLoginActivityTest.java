/*
 * Robolectric tests that drive FetLoginActivity against a local FetIapServer. open sets the SIM
 * subscriber ID and creates the screen from payment extras, login types a password into the
 * InputLoginView and presses the last child, and each test checks core.state, dialogs, the
 * server's recorded requests, and the result code and extras. A fresh server starts before each
 * test, and AsyncTask work runs inline on the calling thread, so a request has finished by the
 * time a click returns.
 */
package com.peltarel.iap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.peltarel.iap.ui.InputLoginView;

import host.FetIapServer;

@RunWith(RobolectricTestRunner.class)
public class FetLoginActivityTest {

	private FetIapServer server;

	@Before
	public void startServer() throws Exception {
		server = FetIapServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static Intent payment(String serverUrl) {
		return new Intent(RuntimeEnvironment.getApplication(), FetLoginActivity.class)
				.putExtra("AppId", "hbigtwo").putExtra("ServiceId", "S01").putExtra("ItemId", "gold100")
				.putExtra("Amount", "150").putExtra("PaymentMethod", "bill").putExtra("Currency", "TWD")
				.putExtra("ServerURL", serverUrl);
	}

	static ActivityController<FetLoginActivity> open(Intent intent, String imsi) {
		// The subscriber ID is the IMSI that the screen shows and sends as userId; null makes the
		// screen finish at once.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
		// Only create() runs here, so each test chooses how far to take the lifecycle.
		return Robolectric.buildActivity(FetLoginActivity.class, intent).create();
	}

	static void click(FetLoginActivity screen) {
		// The content view's last child serves as its action button.
		screen.contentView.getChildAt(screen.contentView.getChildCount() - 1).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void login(FetLoginActivity screen, String password) {
		((InputLoginView) screen.contentView).setInputText(password);
		click(screen);
	}

	private static Bundle result(FetLoginActivity screen, int code) {
		assertTrue(screen.isFinishing());
		assertEquals(code, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent().getExtras();
	}

	private static AlertDialog dialog(String message) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void paidPaymentConfirmsAndReturnsTheApproval() {
		server.answer("E00000000", "交易成功", "Y");
		FetLoginActivity screen = open(payment(server.url()), "466011234567890").start().resume().get();
		// Child 1 of the content view shows the IMSI.
		assertEquals("466011234567890", ((TextView) screen.contentView.getChildAt(1)).getText().toString());

		login(screen, "A123456789");
		// A paid answer (Y) leads to state 2, and the second click confirms it.
		assertEquals(2, screen.core.state);
		click(screen);

		// A paid payment finishes with result code 0; the test expects approvedcode to come from
		// the server's reply.
		Bundle extras = result(screen, 0);
		assertEquals("E00000000", extras.getString("returnCode"));
		assertEquals("交易成功", extras.getString("statusDesp"));
		assertEquals("AP00000001", extras.getString("approvedcode"));
		Map<String, String> sent = server.requests().get(0);
		assertEquals("A123456789", sent.get("password"));
		assertEquals("466011234567890", sent.get("userId"));
		assertEquals("gold100", sent.get("itemId"));
	}

	@Test
	public void outcomesPickTheNextState() {
		FetLoginActivity screen = open(payment(server.url()), "466011234567890").start().resume().get();
		// Each row gives the server's return code and paid flag, then the expected state and the
		// task's return value; for example, E00000000 with Y gives state 2 and 0, the same code
		// with N gives state 5 and 4, and a null code gives state 1.
		Object[][] outcomes = { { "E04450003", "N", 4, 4 }, { "E04450009", "N", 7, 4 }, { null, "Y", 1, 4 },
				{ "E00000000", "Y", 2, 0 }, { "E00000000", null, 2, 4 }, { "E00000000", "N", 5, 4 } };
		for (Object[] outcome : outcomes) {
			server.answer((String) outcome[0], "m", (String) outcome[1]);
			// Reset between rows so that one outcome's state does not carry into the next.
			screen.core.reset();
			// doInBackground is called directly on the test thread, without the UI.
			int code = new RequestPaymentTask(screen).doInBackground("pw");
			assertEquals(outcome[2], screen.core.state);
			assertEquals(outcome[3], code);
		}
		assertEquals("user_need_otp", screen.core.returnCode);

		server.answer("E04450001", "交易未獲授權。", "N");
		screen.core.reset();
		// Redraws the view for the reset state so that the UI path can run again.
		screen.refreshView();
		login(screen, "pw");
		// A refused payment (N) reached through the UI ends in state 3; the next click finishes
		// with result code 1 and the server's return code.
		assertEquals(3, screen.core.state);
		click(screen);
		assertEquals("E04450001", result(screen, 1).getString("returnCode"));
	}

	@Test
	public void emptyPasswordShowsItsDialogAndSendsNothing() {
		FetLoginActivity screen = open(payment(server.url()), "466011234567890").start().resume().get();
		login(screen, "");
		dialog("密碼或身份証字號不得為空白");
		assertTrue(server.requests().isEmpty());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void missingImsiOrFieldReturnsAtOnce() {
		// Without an IMSI, the screen finishes during create with result code 2.
		FetLoginActivity screen = open(payment(server.url()), null).get();
		assertEquals("error_param_non_imsi", result(screen, 2).getString("returnCode"));

		// An empty ItemId and a missing ServerURL both give error_invalid_param.
		screen = open(payment(server.url()).putExtra("ItemId", ""), "466011234567890").get();
		assertEquals("error_invalid_param", result(screen, 2).getString("returnCode"));
		Intent noServer = payment(server.url());
		noServer.removeExtra("ServerURL");
		screen = open(noServer, "466011234567890").get();
		assertEquals("error_invalid_param", result(screen, 2).getString("returnCode"));
	}

	@Test
	public void networkErrorOffersRetryAndBusyServerEnds() throws Exception {
		FetLoginActivity screen = open(payment(server.url()), "466011234567890").start().resume().get();
		// With the server stopped, the request fails and a network dialog appears.
		server.stop();
		login(screen, "pw");
		// Pressing OK returns to state 1 with the login view, and the screen stays open.
		press(dialog("請檢查您的網路連線是否正常，重新嘗試登入請按確定，離開請按取消。"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, screen.core.state);
		assertTrue(screen.contentView instanceof InputLoginView);
		assertFalse(screen.isFinishing());

		FetIapServer busy = FetIapServer.start();
		busy.answerNothing();
		// When the server gives no answer, a busy dialog appears, and OK then ends with error_op
		// and result code 2.
		screen = open(payment(busy.url()), "466011234567890").start().resume().get();
		login(screen, "pw");
		// Stopped by hand, since the @After hook stops only the field's server.
		busy.stop();
		press(dialog("系統繁忙中，請稍後再試。"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("error_op", result(screen, 2).getString("returnCode"));
	}

	@Test
	public void pauseWhileTheRequestIsInFlightKeepsTheScreen() {
		ActivityController<FetLoginActivity> controller = open(payment(server.url()), "466011234567890");
		// Setting state 6 before start stands for a request in flight; pausing in this state must
		// not finish the screen.
		controller.get().core.state = 6;
		controller.start().resume().pause();
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void backAsksBeforeItCancels() {
		server.answer("E00000000", "交易成功", "Y");
		ActivityController<FetLoginActivity> controller = open(payment(server.url()), "466011234567890").start().resume();
		FetLoginActivity screen = controller.get();
		login(screen, "pw");
		// The back key opens the cancel dialog; the negative button keeps the payment, and a pause
		// and resume do not end it either.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(dialog("您確認要取消此筆交易？"), AlertDialog.BUTTON_NEGATIVE);
		controller.pause().resume();
		assertFalse(screen.isFinishing());

		((ViewGroup) ((ViewGroup) screen.contentView.getParent()).getChildAt(0)).getChildAt(0).performClick();
		press(dialog("您確認要取消此筆交易？"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("error_user_cancel", result(screen, 2).getString("returnCode"));
	}
}

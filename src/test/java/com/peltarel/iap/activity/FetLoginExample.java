package com.peltarel.iap.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.peltarel.iap.ui.InputLoginView;

import host.FetIapServer;

/**
 * Start example (the README names it): a caller starts the FET login screen for a payment against
 * the stand-in FET IAP server, the user types a password and answers the screen, and the example
 * prints what the screen hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class FetLoginExample {

	/**
	 * The subscriber id is set on the caller's phone before the screen starts, so the phone has
	 * one to report when the screen asks.
	 */
	@Test
	public void start() throws Exception {
		FetIapServer server = FetIapServer.start();
		Activity caller = Robolectric.setupActivity(Activity.class);
		shadowOf(caller.getSystemService(TelephonyManager.class)).setSubscriberId("466011234567890");

		caller.startActivityForResult(new Intent(caller, FetLoginActivity.class)
				.putExtra("AppId", "hbigtwo").putExtra("ServiceId", "S01").putExtra("ItemId", "gold100")
				.putExtra("Amount", "150").putExtra("PaymentMethod", "bill").putExtra("Currency", "TWD")
				.putExtra("ServerURL", server.url()), 1);
		// startActivityForResult only records the intent here. The screen is built from that
		// recorded intent, so it sees exactly the caller's extras.
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		FetLoginActivity screen = Robolectric.buildActivity(FetLoginActivity.class, started).setup().get();

		((InputLoginView) screen.contentView).setInputText("A123456789");
		FetLoginActivityTest.click(screen);
		// The request is answered off the main thread. The loop waits at most 500 × 20 ms = 10 s
		// for the progress dialog to close, and idles the main looper each turn so the posted
		// answer is handled.
		for (int i = 0; i < 500 && screen.progressDialog.isShowing(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("screen: state " + screen.core.state + ", " + screen.core.returnMessage);
		// Only after this second click is there a result intent to read.
		FetLoginActivityTest.click(screen);

		Bundle extras = shadowOf(screen).getResultIntent().getExtras();
		System.out.println("result: " + shadowOf(screen).getResultCode());
		for (String key : extras.keySet()) {
			System.out.println("  " + key + " = " + extras.getString(key));
		}
		server.stop();
	}
}

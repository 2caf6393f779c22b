package com.norvato.simpayclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.SimPayGateway;

/**
 * Start example (the README names it; surefire runs it only when asked):
 *   mvn -B -o -q test -Dtest=SimPayStart
 * A caller starts the SimPay screen against the stand-in gateway, a user fills in the form and pays,
 * and the example prints what the screen hands back. No test approves this payment, so the gateway
 * refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SimPayStart {

	@Test
	public void run() throws Exception {
		SimPayGateway gateway = new SimPayGateway();
		try {
			Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
			// Request code 7 only passes through; nothing checks it.
			caller.startActivityForResult(new Intent(caller, CHTAuthorizeActivity.class)
					.putExtras(CHTAuthorizeActivityTest.order(gateway.url())), 7);
			// Robolectric does not launch the started activity. The intent is taken from the
			// caller's shadow, and the screen is built from it by hand.
			Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
			CHTAuthorizeActivity screen = Robolectric.buildActivity(CHTAuthorizeActivity.class, started).setup().get();
			CHTAuthorizeActivityTest.settle(screen);
			System.out.println("gateway got the query: " + gateway.forms("query").get(0));
			System.out.println("screen shows the amount: " + CHTAuthorizeActivityTest.views(screen.session.getScrollView(),
					EditText.class, new ArrayList<EditText>()).get(0).getText());

			CHTAuthorizeActivityTest.pay(screen, "912345678", "", true, "buyer@example.com");
			System.out.println("gateway got the payment: " + gateway.forms("pay").get(0));
			// The result is read from the screen's shadow; it is not delivered to the caller.
			Intent data = shadowOf(screen).getResultIntent();
			System.out.println("screen hands back: resultCode=" + shadowOf(screen).getResultCode()
					+ " ResultCode=" + data.getStringExtra("ResultCode") + " StatusCode=" + data.getStringExtra("StatusCode")
					+ " StatusDesc=" + data.getStringExtra("StatusDesc"));
		} finally {
			// Stops the gateway even when a step throws.
			gateway.stop();
		}
	}
}

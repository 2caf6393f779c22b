/*
 * Checks that an INSTALL_REFERRER broadcast is stored by ZenteFenInstallReferrer, split into
 * key/value pairs, and passed on to AppsFlyer's receiver. sendReferrer sends the broadcast to the
 * app's package and idles the main looper, so the receivers have run before anything is read back.
 */
package com.zentefen.ToolBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.appsflyer.SingleInstallBroadcastReceiver;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZenteFenInstallReferrerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void sendReferrer(String referrer) {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		intent.setPackage(app.getPackageName());
		intent.putExtra("referrer", referrer);
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void referrerBroadcastIsStoredAndReadBack() {
		// The raw string is stored as sent; the values are read after decoding, where %3D is '='
		// and %26 is '&', giving utm_source=ads&utm_medium=banner.
		sendReferrer("utm_source%3Dads%26utm_medium%3Dbanner");

		assertEquals("utm_source%3Dads%26utm_medium%3Dbanner",
				ZenteFenInstallReferrer.getInstallReferrerString(app));
		HashMap<String, String> values = ZenteFenInstallReferrer.getInstallReferrerValues(app);
		assertEquals("ads", values.get("utm_source"));
		assertEquals("banner", values.get("utm_medium"));
		assertEquals(2, values.size());
	}

	@Test
	public void pairRulesSkipBarePairsAndKeepTheFirstValue() {
		// Decoded, this is lonely&a=b=c&k=1&k=2: "lonely" has no '=' and is dropped, "a=b=c"
		// yields a → b, and of the two k pairs the value 2 is kept, leaving two keys.
		sendReferrer("lonely%26a%3Db%3Dc%26k%3D1%26k%3D2");

		HashMap<String, String> values = ZenteFenInstallReferrer.getInstallReferrerValues(app);
		assertFalse(values.containsKey("lonely"));
		assertEquals("b", values.get("a"));
		assertEquals("2", values.get("k"));
		assertEquals(2, values.size());
	}

	@Test
	public void referrerIsForwardedToAppsFlyer() {
		sendReferrer("utm_source%3Dforward");
		assertEquals("utm_source%3Dforward", SingleInstallBroadcastReceiver.getReferrer());
	}
}

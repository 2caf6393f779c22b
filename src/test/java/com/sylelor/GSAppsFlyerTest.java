/*
 * Calls GSAppsFlyer's private static entry points by reflection, as the engine does, and checks
 * the ordered list of calls that the AppsFlyer library records. Each check compares that list
 * before and after a single call, so calls made earlier in the test do not enter the assertion.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Method;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GSAppsFlyerTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GSGameInstance.getSharedInstance().init(null, activity, activity);
	}

	/** Calls a private static method (the Object form of logEvent) as the engine does; answers what AppsFlyer was given. */
	private static List<String> engineCalls(String name, Object... args) throws Exception {
		List<String> before = AppsFlyerLib.getInstance().getGiven();
		// One argument selects the (String) overload. Any other count selects (String, Object,
		// Object), so logEvent with two arrays resolves to its Object form.
		Class<?>[] types = args.length == 1 ? new Class<?>[] { String.class } : new Class<?>[] { String.class, Object.class, Object.class };
		Method method = GSAppsFlyer.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(null, args);
		// Runs the main-looper work that the call posted, so those calls are recorded before the
		// list is read again.
		ShadowLooper.idleMainLooper();
		List<String> given = AppsFlyerLib.getInstance().getGiven();
		// Keeps only this call's entries. For example, 3 entries before and 8 after gives the last
		// 5.
		return given.subList(before.size(), given.size());
	}

	@Test
	public void startGivesSenderImeiAndCustomerIdThenTracks() throws Exception {
		TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
		shadowOf(phone).setDeviceId("356938035643809");
		activity.getSharedPreferences(activity.getPackageName(), 0).edit()
				.putString(GSDeviceInfo.SP_KEY_UUID, Base64.getUrlEncoder().encodeToString("uuid-1".getBytes())).commit();
		assertEquals(Arrays.asList("setGCMProjectNumber(123456789012)", "sendDeepLinkData(null)", "setImeiData(356938035643809)",
				"setCustomerUserId(uuid-1)", "startTracking(dev-key)"), engineCalls("start", "dev-key"));

		shadowOf(phone).setDeviceId("");
		// With an empty device id, setImeiData drops out, so setCustomerUserId moves up to index
		// 2.
		assertEquals("setCustomerUserId(uuid-1)", engineCalls("start", "dev-key").get(2));
	}

	@Test
	public void userIdAndEventsReachAppsFlyer() throws Exception {
		assertEquals(Arrays.asList("setCustomerUserId(u-7)"), engineCalls("setCustomUserID", "u-7"));
		// Keys and values are parallel arrays paired by index. The expected map lists level first,
		// although stake was passed first.
		assertEquals(Arrays.asList("trackEvent(win, {level=3, stake=100})"),
				engineCalls("logEvent", "win", new String[] { "stake", "level" }, new String[] { "100", "3" }));
	}
}

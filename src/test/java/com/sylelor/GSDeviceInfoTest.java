/*
 * Checks GSDeviceInfo and GSNativeMethod through their static entry points. The device facts come
 * from the shadowed telephony, Wi-Fi, package manager, preferences and the install-referrer
 * broadcast. The update dialog is checked through the view intents its buttons start. The last
 * test covers the switch that routes localized strings to the engine. engineCalls is also used by
 * other tests: it calls private static methods the way the engine does.
 */
package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.wifi.*;
import android.telephony.TelephonyManager;
import java.lang.reflect.Method;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import com.zentefen.ToolBox.CodeUtility;

import host.Engine;

@RunWith(RobolectricTestRunner.class)
public class GSDeviceInfoTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Calls a (private) static method as the engine does. */
	public static Object engineCalls(Class<?> owner, String name, Object... args) throws Exception {
		// Takes the first declared method with that name whatever its parameters, and invokes it
		// with a null receiver, so only static methods can be called this way.
		for (Method m : owner.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object lookUp(String name) throws Exception {
		return engineCalls(GSDeviceInfo.class, name);
	}

	@Before
	public void setUp() {
		GSGameInstance.getSharedInstance().init(new Cocos2dxGLSurfaceView(activity), activity, activity);
	}

	private void setWifiMac(String mac) {
		WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		// The shadow WifiInfo is changed and then set back on the manager, so that
		// getConnectionInfo returns the new MAC.
		shadowOf(info).setMacAddress(mac);
		shadowOf(wm).setConnectionInfo(info);
	}

	@Test
	public void engineLooksUpTheDeviceFactsAndAPlaceholderMacFallsBack() throws Exception {
		String pkg = activity.getPackageName();
		activity.getSharedPreferences(pkg, 0).edit().putString(GSDeviceInfo.SP_KEY_UUID, "Pz8-Pw==").commit();
		// The referrer extra is URL-encoded; the enc parameter inside it is the value getEncToken
		// is expected to return.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(pkg).putExtra("referrer", "a%3Db%26enc%3DXYZ"));
		// Delivers the broadcast to its receiver before any lookup runs.
		ShadowLooper.idleMainLooper();
		activity.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setDeviceId("356938035643809");
		tm.setSimOperator("46692");
		setWifiMac("AA:BB:CC:00:11:22");

		// The preference holds URL-safe Base64; getUUID is expected to return the decoded text.
		assertEquals("??>?", GSDeviceInfo.getUUID());
		assertEquals("AndroidPhone", lookUp("getDevice"));
		assertEquals("XYZ", lookUp("getEncToken"));
		assertTrue(GSDeviceInfo.getIsDownloadFromGooglePlay());
		assertEquals("AA:BB:CC:00:11:22", lookUp("getMacAddress"));
		assertEquals("356938035643809", lookUp("getIMEI"));
		assertEquals("46692", lookUp("getSimOperator"));

		// Android reports 02:00:00:00:00:00 when the real MAC is hidden. In that case
		// getMacAddress falls back to CodeUtility's wlan0 address, or to an empty string when that
		// is null.
		setWifiMac("02:00:00:00:00:00");
		String wlan0 = CodeUtility.getWifiMacAddress();
		assertEquals(wlan0 == null ? "" : wlan0, lookUp("getMacAddress"));
	}

	@Test
	public void needUpdateGameShowsTheDialogWhoseButtonsOpenTheStoreAndTheTeachPage() throws Exception {
		// The cast to Object passes the String array as one argument instead of spreading it into
		// the varargs.
		engineCalls(GSDeviceInfo.class, "needUpdateGame", (Object) new String[] { "Please update", "market://details?id=x" });
		ShadowLooper.idleMainLooper();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please update", shadowOf(dialog).getMessage().toString());
		// With only a message and a store URL, both buttons open the store.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			assertEquals("market://details?id=x", opens(dialog, button));
		}

		// A third element gives the negative button its own URL.
		engineCalls(GSDeviceInfo.class, "needUpdateGame", (Object) new String[] { "Update", "market://details?id=x", "https://help.example/update" });
		ShadowLooper.idleMainLooper();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("market://details?id=x", opens(dialog, AlertDialog.BUTTON_POSITIVE));
		assertEquals("https://help.example/update", opens(dialog, AlertDialog.BUTTON_NEGATIVE));
	}

	/**
	 * Clicks the button and returns the data of the ACTION_VIEW intent it started; the test fails
	 * on any other action.
	 */
	private String opens(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		return opened.getDataString();
	}

	@Test
	public void localizedStringsComeFromTheEngineOnlyWhenSwitchedOn() {
		Engine.clear();
		// Switched off, the fallback text comes back and the engine is not asked.
		assertEquals("Retry", GSNativeMethod.getSafeNativeLocalizedString("BTN_RETRY", "Retry"));
		GSNativeMethod.s_UseNativeLocalizedString = true;
		// Switched on, the engine's answer is returned, here the key itself.
		assertEquals("BTN_RETRY", GSNativeMethod.getSafeNativeLocalizedString("BTN_RETRY", "Retry"));
		// Reset so the default holds for later tests; the call log shows exactly one engine
		// lookup.
		GSNativeMethod.s_UseNativeLocalizedString = false;
		assertEquals("[GSNativeMethod.getNativeLocalizedString(BTN_RETRY)]", Engine.calls().toString());
	}
}

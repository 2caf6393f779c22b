package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.zentefen.ToolBox.CodeUtility;

@RunWith(RobolectricTestRunner.class)
public class GSDeviceInfoTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GSGameInstance.getSharedInstance().init(new Cocos2dxGLSurfaceView(activity), activity, activity);
	}

	/** Calls a lookup as the engine does. */
	static Object engineCalls(String name, Object... args) throws Exception {
		for (Method m : GSDeviceInfo.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private void setWifiMac(String mac) {
		WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		shadowOf(info).setMacAddress(mac);
		shadowOf(wm).setConnectionInfo(info);
	}

	@Test
	public void engineLooksUpTheDeviceFacts() throws Exception {
		String pkg = activity.getPackageName();
		activity.getSharedPreferences(pkg, 0).edit().putString(GSDeviceInfo.SP_KEY_UUID, "Pz8-Pw==").commit();
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(pkg);
		activity.sendBroadcast(referrer.putExtra("referrer", "a%3Db%26enc%3DXYZ"));
		activity.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSimOperator("46692");
		setWifiMac("AA:BB:CC:00:11:22");
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Acme");
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "X1");
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "AbC1");
		GSDeviceInfo.setNotifyID("77");
		ShadowLooper.idleMainLooper();

		assertEquals("en_US", engineCalls("getCountry"));
		assertEquals("1.0", engineCalls("getGameVersion"));
		assertEquals(pkg, engineCalls("getBundleID"));
		assertEquals("??>?", GSDeviceInfo.getUUID());
		assertEquals(UUID.nameUUIDFromBytes("abc1".getBytes()).toString(), GSDeviceInfo.getSerialID());
		assertEquals("AndroidPhone", engineCalls("getDevice"));
		assertEquals(Build.VERSION.RELEASE, engineCalls("getDeviceVersion"));
		assertEquals("Acme+X1+" + Build.VERSION.RELEASE, engineCalls("getDeviceName"));
		assertEquals("XYZ", engineCalls("getEncToken"));
		assertEquals("77", engineCalls("getNotifyID"));
		assertEquals(true, engineCalls("checkInternetConnection"));
		assertEquals(true, GSDeviceInfo.getIsDownloadFromGooglePlay());
		assertEquals("a1b2c3", engineCalls("getAndroidID"));
		assertEquals("AA:BB:CC:00:11:22", engineCalls("getMacAddress"));
		assertEquals("356938035643809", engineCalls("getIMEI"));
		assertEquals("46692", engineCalls("getSimOperator"));
	}

	@Test
	public void needUpdateGameShowsTheDialogWhoseButtonsOpenTheStore() throws Exception {
		engineCalls("needUpdateGame", (Object) new String[] { "Please update", "market://details?id=x" });
		ShadowLooper.idleMainLooper();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please update", shadowOf(dialog).getMessage().toString());
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			dialog.getButton(button).performClick();
			ShadowLooper.idleMainLooper();
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals("market://details?id=x", opened.getDataString());
		}
	}

	@Test
	public void placeholderMacFallsBackToTheWifiInterface() throws Exception {
		setWifiMac("02:00:00:00:00:00");
		String wlan0 = CodeUtility.getWifiMacAddress();

		assertEquals(wlan0 == null ? "" : wlan0, engineCalls("getMacAddress"));
	}
}

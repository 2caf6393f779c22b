/*
 * Static helpers for an Android app: reflective calls into View and GLSurfaceView methods on
 * Honeycomb and later, scaling photos to a 256-pixel square JPEG, regex checks on email, phone and
 * code strings, device and network probes, and local notification alarms. The alarm methods work
 * as a pair: makeAlarmNotify schedules a broadcast to ZenteFenLocalNotification keyed by a numeric
 * serial, and removeAlarmNotify rebuilds a matching PendingIntent from that serial to cancel it.
 * One Vibrator is kept in shared static state, and vibration_ does nothing until setVibrator has
 * stored it. Several methods swallow or print their exceptions and fall back to null, false or
 * zero.
 */
package com.zentefen.ToolBox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.tapjoy.TapjoyConnect;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeUtility {
	/**
	 * Edge length in pixels of the square JPEG photo output, and also the floor that sample-size
	 * halving stops at.
	 */
	private final static int PHOTO_BITMAP_SIZE = 256;

	private static Vibrator _vibrator = null;

	/**
	 * Switches the view to a hardware or software layer; below Honeycomb nothing happens.
	 * setLayerType is looked up by reflection at run time, so no direct reference to it is
	 * compiled in. Any failure is printed and otherwise ignored.
	 */
	public static void setViewLayerTypeHardwareAccelerated(View view, boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// call setLayerType(hardware or software layer, null) using Reflection
			try {
				Method m = Class.forName("android.view.View").getMethod("setLayerType", new Class[] { int.class, Paint.class });

				m.invoke(view, new Object[] { enabled ? android.view.View.LAYER_TYPE_HARDWARE : android.view.View.LAYER_TYPE_SOFTWARE, null });

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same reflective pattern for setPreserveEGLContextOnPause. Below Honeycomb, or when
	 * the lookup or call fails, the view is left unchanged and nothing is logged.
	 */
	public static void setGLSurfaceViewPreserveEGLContextOnPause(GLSurfaceView view, boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// call setPreserveEGLContextOnPause(enabled) using Reflection
			try {
				Method m = Class.forName("android.opengl.GLSurfaceView").getMethod("setPreserveEGLContextOnPause", new Class[] { boolean.class });

				m.invoke(view, new Object[] { enabled });

			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns the largest power-of-two divisor that keeps both sides at least 256 pixels, halving
	 * both sides only while both halves stay at or above 256. Example: 1024x768 halves once to
	 * 512x384 (ret 2); 384 halved is 192, so it stops and returns 2. Any side under 512 returns 1.
	 */
	public static int getBitmapInSampleSize(int newWidth, int newHeight) {
		int ret = 1;
		while (true) {
			if ((newWidth >> 1) >= PHOTO_BITMAP_SIZE && (newHeight >> 1) >= PHOTO_BITMAP_SIZE) {
				newWidth = newWidth >> 1;
				newHeight = newHeight >> 1;
				ret = ret << 1;
			} else {
				break;
			}
		}
		return ret;
	}

	/**
	 * Scales the bitmap to exactly 256x256, ignoring its aspect ratio, and appends a quality-80
	 * JPEG of it to the caller's stream. A null bitmap or stream leaves the stream untouched.
	 */
	public static void getScaledPhotoBitmapByteArray(Bitmap modifiedBmp, ByteArrayOutputStream modifiedBmpOutStream) {
		if ((modifiedBmp == null) || (modifiedBmpOutStream == null))
			return;

		Bitmap bmp = Bitmap.createScaledBitmap(modifiedBmp, PHOTO_BITMAP_SIZE, PHOTO_BITMAP_SIZE, false);
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, modifiedBmpOutStream);
		// a bitmap already at the size comes back as it is, and stays the caller's
		if (bmp != modifiedBmp)
			bmp.recycle();
	}

	public static boolean checkIsVaildEmail(String email) {
		String expression = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}";
		Pattern p = Pattern.compile(expression);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * True only for one or more ASCII digits; signs, spaces and an empty string fail.
	 */
	public static boolean checkIsValidPhone(String phone) {
		String expression = "[0-9]+";
		Pattern p = Pattern.compile(expression);
		Matcher m = p.matcher(phone);
		return m.matches();
	}

	/**
	 * True only for one or more uppercase ASCII letters; lowercase letters or digits fail.
	 */
	public static boolean checkIsValidVerifyCode(String verifyCode) {
		String expression = "[A-Z]+";
		Pattern p = Pattern.compile(expression);
		Matcher m = p.matcher(verifyCode);
		return m.matches();
	}

	/**
	 * Decodes %XX escapes as UTF-8 and turns + into a space. A malformed escape such as %zz makes
	 * decode throw, and null is returned instead.
	 */
	public static String URLDecode(String encoded) {
		String decoded = null;
		try {
			decoded = URLDecoder.decode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		} catch (IllegalArgumentException e) {

		}
		return decoded;
	}

	/**
	 * Always reports false, unlike isPad, which measures the display.
	 */
	private static boolean checkIsPad_() {
		return false;
	}

	public static void setVibrator(Vibrator vibrator) {
		_vibrator = vibrator;
	}

	private static void vibration_(int milliseconds) {
		if (_vibrator != null) {
			_vibrator.vibrate(milliseconds);
		}
	}

	/**
	 * Computes the screen diagonal in inches from pixels over dpi on each axis and treats 7 inches
	 * or more as a tablet. Example: 1280x800 at 213 dpi gives about 6.01 by 3.76 inches, a
	 * diagonal near 7.09, so the result is true.
	 */
	public static boolean isPad(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);

		if (screenInches >= 7.0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the first line of /proc/meminfo, normally the MemTotal entry in kB, and converts field
	 * 1 to megabytes. For example, MemTotal: 2048000 kB splits on whitespace into three fields and
	 * returns 2048000 / 1024 = 2000. Returns 0 when the file cannot be read.
	 */
	public static int getTotalMemory_() {
		String memInfoPath = "/proc/meminfo";
		String firstLine;
		String[] fields;
		int totalMemory = 0;
		try {
			FileReader fileReader = new FileReader(memInfoPath);
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			firstLine = reader.readLine();
			fields = firstLine.split("\\s+");
			for (String field : fields) {
				// Each split field is logged with the whole first line as the tag.
				Log.i(firstLine, field + "\t");
			}
			totalMemory = Integer.valueOf(fields[1]).intValue() / 1024;
			reader.close();
		} catch (IOException e) {
		}
		return totalMemory;
	}

	/**
	 * Reports the action to the shared Tapjoy instance when one exists; any exception is dropped.
	 */
	private static void tapjoyActionComplete_(String actionId) {
		try {
			TapjoyConnect tapjoyConn = TapjoyConnect.getTapjoyConnectInstance();
			if (tapjoyConn != null) {
				tapjoyConn.actionComplete(actionId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends a GET to the URL only for its side effect: the response body is never read, the stream
	 * is closed at once, and the finally block always disconnects. Bad URLs and I/O errors are
	 * printed, not thrown.
	 */
	private static void trackConnectWithURL_(String sURL) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(sURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");

			conn.connect();
			conn.getInputStream().close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Cancels an alarm set by makeAlarmNotify; here msg.obj must be the serial as a String, and a
	 * null obj does nothing. The rebuilt PendingIntent matches the scheduled one because Android
	 * compares the target component and request code, not extras.
	 */
	public static void removeAlarmNotify(Context activity, Message msg) {
		AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		if (msg.obj != null) {
			alarm.cancel(makePendingIntent(activity, (String) msg.obj));
		}
	}

	/**
	 * Schedules a wake-up broadcast msg.arg1 seconds from now. msg.obj must be a String array of
	 * at least 5 entries, and the serial at index 1 must parse as an int because it becomes the
	 * request code.
	 */
	public static void makeAlarmNotify(Context activity, Message msg) {
		AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		String[] notifyArgs = (String[]) msg.obj;

		// set the alarm time
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, msg.arg1);
		Intent intent = new Intent(activity, ZenteFenLocalNotification.class);

		// within the intent: index-0, notification text; index-1, serial ID;
		// index-2, background image; index-3, big image; index-4, sound;
		// optional index-5, icon image
		// append the argument string to the intent.
		intent.putExtra("msg", notifyArgs[0]);
		intent.putExtra("serial", notifyArgs[1]);
		// The serial is stored under two keys, serial and notify_id.
		intent.putExtra("notify_id", notifyArgs[1]);
		intent.putExtra("background_img", notifyArgs[2]);
		intent.putExtra("big_img", notifyArgs[3]);
		intent.putExtra("sound", notifyArgs[4]);
		if (notifyArgs.length > 5) {
			intent.putExtra("icon_img", notifyArgs[5]);
		}
		// Using the serial as the request code gives each serial its own PendingIntent. Scheduling
		// the same serial again replaces its extras through FLAG_UPDATE_CURRENT, and alarm.set
		// replaces the earlier alarm for that PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(activity, Integer.parseInt(notifyArgs[1]), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	/**
	 * Must keep the same target class and request-code derivation as makeAlarmNotify, or
	 * removeAlarmNotify's cancel will not match the scheduled alarm.
	 */
	private static PendingIntent makePendingIntent(Context activity, String serialID) {
		Intent intent = new Intent(activity, ZenteFenLocalNotification.class);
		intent.putExtra("serial", serialID);
		return PendingIntent.getBroadcast(activity, Integer.parseInt(serialID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isNetworkConnected(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();

		// False when there is no active network; otherwise, that network's connected state.
		return (info != null) ? info.isConnected() : false;
	}

	/**
	 * Wi-Fi counts as fast. Mobile is judged by subtype: 1xRTT, CDMA, EDGE, GPRS, iDEN and UNKNOWN
	 * are slow, while the other listed types and any unlisted subtype are fast. Every other
	 * network type is slow. With no active network, info is null and the resulting exception
	 * returns false.
	 */
	public static boolean isConnectionFast(Context context) {
		try {
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			final NetworkInfo info = cm.getActiveNetworkInfo();

			final int type = info.getType();
			final int subType = info.getSubtype();

			boolean isFast = false;

			if (type == ConnectivityManager.TYPE_WIFI) {
				isFast = true;
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				switch (subType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					isFast = false;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					isFast = false;
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					isFast = false;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					isFast = false;
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					isFast = false;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					break;
				default:
					isFast = true;
					break;
				}
			} else {
				isFast = false;
			}

			return isFast;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True only when both the Play Store package (com.android.vending) and Google Play services
	 * (com.google.android.gms) are installed. All installed package names go into a set for the
	 * two lookups.
	 */
	public static boolean getGooglePlayEnable(Context context) {
		List<ApplicationInfo> packages;
		packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

		HashSet<String> packageNames = new HashSet<String>();

		for (ApplicationInfo packageInfo : packages) {
			packageNames.add(packageInfo.packageName);
		}

		return (packageNames.contains("com.android.vending") && packageNames.contains("com.google.android.gms"));
	}

	/**
	 * Looks only at the interface named wlan0 and formats its hardware address as colon-separated
	 * uppercase hex.
	 */
	public static String getWifiMacAddress() {
		String retString = null;
		try {
			String interfaceName = "wlan0";
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {

				if (!intf.getName().equalsIgnoreCase(interfaceName))
					continue;

				byte[] mac = intf.getHardwareAddress();
				// An interface with no hardware address ends the search and leaves the result
				// null.
				if (mac == null)
					break;

				StringBuilder buf = new StringBuilder();
				for (byte aMac : mac)
					buf.append(String.format("%02X:", aMac));
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);

				retString = buf.toString();
			}
		} catch (Exception ex) {
			// eat exceptions
		}
		// This fixed address is treated the same as no address and returns null.
		if (retString != null && retString.equalsIgnoreCase("02:00:00:00:00:00"))
			retString = null;
		return retString;
	}
}

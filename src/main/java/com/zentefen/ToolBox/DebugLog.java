package com.zentefen.ToolBox;

import android.util.Log;

/**
 * Reports what went wrong, with the app's package and version, to Android's log.
 */
public class DebugLog {
	private static final String TAG = "DebugLog";

	public static void sendDebugLog(String packageName, String versionName, String message) {
		// Logged at warning level under the tag DebugLog. Nothing leaves the device.
		Log.w(TAG, String.format("%s %s: %s", packageName, versionName, message));
	}
}

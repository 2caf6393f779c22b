/*
 * Stand-in for the Tapjoy ad service's connection (no registry serves it): the one instance
 * takes the actions the game completes and logs them; nothing is sent anywhere.
 */
package com.tapjoy;

import android.util.Log;

public class TapjoyConnect {

	private static final TapjoyConnect instance = new TapjoyConnect();

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void actionComplete(String actionID) {
		Log.i("TapjoyConnect", "actionComplete " + actionID);
	}
}

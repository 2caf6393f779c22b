/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here): it keeps the
 * application context it is initialised with.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static Context sContext;

	private FacebookSdk() {}

	public static synchronized void sdkInitialize(Context applicationContext) {
		sContext = applicationContext;
	}
}

/* Stand-in for the AppsFlyer SDK's install-referrer receiver: keeps the referrer it receives. */
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SingleInstallBroadcastReceiver extends BroadcastReceiver {

	private static String sReferrer;

	public static synchronized String getReferrer() {
		return sReferrer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (SingleInstallBroadcastReceiver.class) {
			sReferrer = intent.getStringExtra("referrer");
		}
	}
}

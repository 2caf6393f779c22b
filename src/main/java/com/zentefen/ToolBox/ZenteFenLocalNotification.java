package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that CodeUtility.makeAlarmNotify sets. Its extras are a push's, so it hands
 * them on as a received push, through the GCM receiver to the push's service (ZenteFenGCM).
 */
public class ZenteFenLocalNotification extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Works on a copy, leaving the alarm's own intent as it was. The C2DM receive action makes
		// the GCM receiver treat the extras as a push.
		new ZenteFenGCM.GCMReceiver().onReceive(context, new Intent(intent).setAction("com.google.android.c2dm.intent.RECEIVE"));
	}
}

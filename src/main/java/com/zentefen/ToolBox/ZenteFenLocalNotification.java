package com.zentefen.ToolBox;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.NotificationCompat;

/**
 * Receives the alarm that CodeUtility.makeAlarmNotify sets and posts its notification: "msg" as
 * the text, "serial" as the id; tapping it opens the app with "notify_id" as GCM_NOTIFY_ID.
 */
public class ZenteFenLocalNotification extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("msg");
		String notifyID = intent.getStringExtra("notify_id");
		int serial = Integer.parseInt(intent.getStringExtra("serial"));
		ApplicationInfo ai = context.getApplicationInfo();

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		if (notifyID != null && notifyID.length() > 0) {
			launch.putExtra("GCM_NOTIFY_ID", notifyID);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(context.getString(ai.labelRes));
		builder.setContentText(message);
		builder.setSmallIcon(ai.icon);
		builder.setContentIntent(PendingIntent.getActivity(context, serial, launch, PendingIntent.FLAG_UPDATE_CURRENT));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(serial, builder.build());
	}
}

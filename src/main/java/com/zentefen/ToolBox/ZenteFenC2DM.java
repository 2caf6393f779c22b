/*
 * Handles C2DM push registration and incoming push messages, turning pushes into status-bar
 * notifications. startRegisterC2DM asks the Google services framework for a registration. The
 * framework's REGISTRATION broadcast later reaches onReceive, which stores the ID in shared static
 * state that getC2DMString reads. RECEIVE broadcasts go to onMessageReceived, which posts a
 * notification unless the app is in front and the push carries no link. addStatusBarNotify posts a
 * local notification under a fixed ID, separate from the ID 0 used for pushes.
 */
package com.zentefen.ToolBox;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class ZenteFenC2DM extends BroadcastReceiver {
	/**
	 * Registration ID from the last successful REGISTRATION broadcast; null until one arrives, and
	 * never cleared here.
	 */
	private static String C2DM_String = null;
	/**
	 * Fixed ID, so each addStatusBarNotify call replaces its previous notification instead of
	 * adding another.
	 */
	private static final int RUNNING_NOTIFICATION_ID = 999;

	public static String getC2DMString() {
		return C2DM_String;
	}

	/**
	 * The app extra carries a PendingIntent that identifies this package to the framework, and
	 * sender names the push sender. The reply arrives later through onReceive, not from this call.
	 */
	public static void startRegisterC2DM(android.app.Activity activity) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0)); // boilerplate

		intent.putExtra("sender", "push.sender@example.com");
		activity.startService(intent);
	}

	/**
	 * Posts an auto-cancelling notification titled with the app label and showing msg. Tapping it
	 * starts the given activity's component with NEW_TASK and RESET_TASK_IF_NEEDED.
	 */
	public static void addStatusBarNotify(android.app.Activity activity, String msg) {

		String applicationName;
		int iconId;

		ApplicationInfo appInfo = activity.getApplicationInfo();
		if (appInfo != null)
			applicationName = activity.getString(appInfo.labelRes);
		else
			applicationName = "(unknown)";
		iconId = appInfo.icon;

		android.app.NotificationManager notificationManager = (android.app.NotificationManager) activity.getSystemService(activity.NOTIFICATION_SERVICE);

		android.app.Notification appNoti = new android.app.Notification(iconId, msg, System.currentTimeMillis());
		appNoti.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

		// 触摸该通知后，在通知面板里点击展示内容时打开哪一个Activity
		Intent iNotifyIntent = new Intent();
		iNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		iNotifyIntent.setComponent(activity.getComponentName());
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, iNotifyIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);

		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		mBuilder.setVibrate(appNoti.vibrate);

		mBuilder.setContentTitle(applicationName);
		mBuilder.setContentText(msg);
		mBuilder.setSmallIcon(appInfo.icon);
		mBuilder.setContentIntent(pendingIntent);

		mBuilder.build();

		// The builder's notification is read back through getNotification and posted under
		// RUNNING_NOTIFICATION_ID.
		appNoti = mBuilder.getNotification();
		notificationManager.notify(RUNNING_NOTIFICATION_ID, appNoti);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A registration reply is stored only when it has no error and carries an ID, so a failed
		// reply leaves any earlier ID in place.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			String sRegistrationID = intent.getStringExtra("registration_id");
			String sError = intent.getStringExtra("error");
			if (sError == null) {
				if (sRegistrationID != null) {
					C2DM_String = sRegistrationID;
				}
			}
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			onMessageReceived(context, intent);
		}
	}

	protected void onMessageReceived(Context context, Intent intent) {
		try {

			// just check whether our application is on top situation
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Walks up to 255 running tasks, most recent first. isOnTopApplication stays true only
			// if the first task is based in this app, or if the list is empty. The first task
			// based in this package supplies its top activity's class name. Example: tasks [other,
			// ours] give false, plus the class name from ours.
			List<ActivityManager.RunningTaskInfo> appsTask = activityManager.getRunningTasks(255);
			boolean isOnTopApplication = true;
			String currentRunningClassName = null;

			String currentPackageName = context.getPackageName();
			for (ActivityManager.RunningTaskInfo appTask : appsTask) {
				if (appTask.baseActivity.getPackageName().equals(currentPackageName)) {
					currentRunningClassName = appTask.topActivity.getClassName();
					break;
				} else {
					isOnTopApplication = false;
				}
			}

			// check whether we jump to application launch by C2DM notification
			String sLinkMessage = intent.getStringExtra("GGLink");
			// Reduces to: return when the app is on top and GGLink is null or empty. A non-empty
			// link always produces a notification, as does any push while another app's task is in
			// front.
			if (isOnTopApplication == true && (isOnTopApplication == false
					|| (sLinkMessage == null || (sLinkMessage != null && sLinkMessage.length() <= 0)))) {
				return;
			}

			String applicationName;
			String message = intent.getStringExtra("GGMessage");
			int iconId;

			ApplicationInfo appInfo = context.getApplicationInfo();
			if (appInfo != null)
				applicationName = context.getString(appInfo.labelRes);
			else
				applicationName = "(unknown)";
			iconId = appInfo.icon;

			android.app.NotificationManager notificationManager = (android.app.NotificationManager) context
					.getSystemService(android.app.Activity.NOTIFICATION_SERVICE);

			android.app.Notification appNoti = new android.app.Notification(iconId, message, System.currentTimeMillis());
			appNoti.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

			// 触摸该通知后，在通知面板里点击展示内容时打开哪一个Activity
			Intent iNotifyIntent;
			// Picks the tap target. A non-empty GGLink opens that URI with ACTION_VIEW. Otherwise
			// the top activity of the app's task is started by class name, or the package launch
			// intent is used when no task of this app was found.
			if (sLinkMessage != null && sLinkMessage.length() > 0) {
				iNotifyIntent = new Intent(Intent.ACTION_VIEW);
				iNotifyIntent.setData(Uri.parse(sLinkMessage));
			} else {
				if (currentRunningClassName == null) {
					iNotifyIntent = context.getPackageManager().getLaunchIntentForPackage(currentPackageName);
					iNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				} else {
					iNotifyIntent = new Intent();
					iNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					iNotifyIntent.setClassName(currentPackageName, currentRunningClassName);
				}
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, iNotifyIntent, 0);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			mBuilder.setAutoCancel(true);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			mBuilder.setVibrate(appNoti.vibrate);

			mBuilder.setContentTitle(applicationName);
			mBuilder.setContentText(message);
			mBuilder.setSmallIcon(appInfo.icon);
			mBuilder.setContentIntent(pendingIntent);

			mBuilder.build();

			appNoti = mBuilder.getNotification();
			// Every push uses ID 0, so a new push replaces the previous one. Any exception in this
			// method drops the push without a notification.
			notificationManager.notify(0, appNoti);
		} catch (Exception e) {
			return;
		}
	}
}

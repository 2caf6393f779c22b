package com.sylelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sylelor.android.hbigtwo.R;

/**
 * The need-update dialog, and whether the app was installed by Google Play.
 */
public class GSUpdateAPK
{
	private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

	/**
	 * Shows the message; one button opens the store page, the other the page that teaches how to
	 * update.
	 */
	public static void showNeedUpdateDialog(String msg, final String googlePlayUrl, final String teachUrl, final Context context)
	{
		// Each button opens its URL with ACTION_VIEW. context must be an Activity, since a dialog
		// needs one, and starting activities from a plain Context needs FLAG_ACTIVITY_NEW_TASK.
		new AlertDialog.Builder(context)
			.setMessage(msg)
			.setPositiveButton(R.string.zentefen_update_google_play, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl)));
				}
			})
			.setNegativeButton(R.string.zentefen_update_teach, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(teachUrl)));
				}
			})
			.show();
	}

	public static boolean checkIsDownloadFromGooglePlay(Context context)
	{
		// null when no installer is recorded, e.g. a sideloaded install, and that counts as not
		// from Google Play.
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return GOOGLE_PLAY_PACKAGE.equals(installer);
	}
}

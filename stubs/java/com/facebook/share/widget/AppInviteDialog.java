/* Stand-in for the Facebook SDK's invite dialog: keeps, in order, each invite it is shown. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

import java.util.ArrayList;
import java.util.List;

public class AppInviteDialog {

	private static final List<AppInviteContent> sShown = new ArrayList<AppInviteContent>();

	public static boolean canShow() {
		return true;
	}

	public static synchronized void show(Activity activity, AppInviteContent content) {
		sShown.add(content);
	}

	public static synchronized List<AppInviteContent> getShown() {
		return new ArrayList<AppInviteContent>(sShown);
	}
}

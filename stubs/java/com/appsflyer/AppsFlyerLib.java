/*
 * Stand-in for the AppsFlyer SDK (ad attribution, no server here): keeps, in order, what it is
 * given, one line per call, such as "setImeiData(123)".
 */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {

	public static final String BUILD_NUMBER = "4.8.0";

	private static final AppsFlyerLib sInstance = new AppsFlyerLib();

	private final List<String> given = new ArrayList<String>();

	public static AppsFlyerLib getInstance() {
		return sInstance;
	}

	public synchronized List<String> getGiven() {
		return new ArrayList<String>(given);
	}

	private synchronized void keep(String call) {
		given.add(call);
	}

	public void setGCMProjectNumber(String projectNumber) {
		keep("setGCMProjectNumber(" + projectNumber + ")");
	}

	public void sendDeepLinkData(Activity activity) {
		keep("sendDeepLinkData(" + activity.getIntent().getData() + ")");
	}

	public void setImeiData(String imei) {
		keep("setImeiData(" + imei + ")");
	}

	public void setCustomerUserId(String customerUserId) {
		keep("setCustomerUserId(" + customerUserId + ")");
	}

	/**
	 * The real SDK starts reporting sessions to AppsFlyer's servers. This stub only records the
	 * dev key and ignores the application.
	 */
	public void startTracking(Application application, String devKey) {
		keep("startTracking(" + devKey + ")");
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		keep("trackEvent(" + eventName + ", " + new TreeMap<String, Object>(eventValues) + ")");
	}
}

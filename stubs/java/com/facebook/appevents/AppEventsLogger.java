/*
 * Stand-in for the Facebook SDK's app events: keeps, in order, every event it logs (there is no
 * server here to send them to).
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.TreeMap;

public class AppEventsLogger {

	private static final List<String> sLogged = new ArrayList<String>();

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public static void activateApp(Application application) {
		keep("fb_mobile_activate_app");
	}

	public static synchronized List<String> getLoggedEvents() {
		return new ArrayList<String>(sLogged);
	}

	private static synchronized void keep(String event) {
		sLogged.add(event);
	}

	/**
	 * Events here are only kept in a static list in memory. The real SDK sends them to Facebook.
	 */
	public void logEvent(String eventName) {
		keep(eventName);
	}

	public void logEvent(String eventName, Bundle parameters) {
		TreeMap<String, Object> values = new TreeMap<String, Object>();
		for (String key : parameters.keySet()) {
			values.put(key, parameters.get(key));
		}
		keep(eventName + " " + values);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		keep("fb_mobile_purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
	}
}

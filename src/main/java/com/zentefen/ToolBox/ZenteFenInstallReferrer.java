/*
 * Receives the install referrer broadcast, stores its raw referrer string in private preferences,
 * and parses that string back into key/value pairs on request. onReceive first forwards the same
 * intent to each receiver class listed under "forward." meta-data on its own manifest entry. For
 * one particular SDK class, it chooses from that SDK's version how to obtain the receiver. Then it
 * saves the "referrer" extra. Both getters read what onReceive wrote, so they return empty results
 * until a referrer has been received.
 */
package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ZenteFenInstallReferrer extends BroadcastReceiver {

	/**
	 * Preference file and key under which onReceive stores the raw referrer string.
	 */
	static final String INSTALL_PREFERENCE = "InstallReferrer";
	static final String REFERRAL_URL       = "InstallReferral";
	
	/**
	 * Decodes the stored string as URL-encoded UTF-8, then splits on & and =. For example,
	 * "utm_source%3Dads%26utm_medium%3Dcpc" gives {utm_source=ads, utm_medium=cpc}. A piece
	 * without = is skipped, a value containing = is cut at it, and a later duplicate key
	 * overwrites an earlier one. Any exception, such as a malformed percent escape during
	 * decoding, returns an empty map.
	 */
	public static HashMap<String, String> getInstallReferrerValues(Context context) {
		HashMap<String, String> referrerValues = new HashMap<String, String>();

		try {
	        SharedPreferences settings = context.getSharedPreferences(ZenteFenInstallReferrer.INSTALL_PREFERENCE, Context.MODE_PRIVATE);
	        String url = settings.getString(ZenteFenInstallReferrer.REFERRAL_URL, "");
	        url = URLDecoder.decode(url, "UTF-8");
	        String referrers[] = url.split("&");
			for(String referrer : referrers) {
				String params[] = referrer.split("=");
				if(params.length > 1) {
					referrerValues.put(params[0], params[1]);
				}
			}
		} catch(Exception e) {
		}

        return referrerValues;
	}
	
	/**
	 * Returns the stored referrer undecoded, or an empty string when none was saved.
	 */
	public static String getInstallReferrerString(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ZenteFenInstallReferrer.INSTALL_PREFERENCE, Context.MODE_PRIVATE);
        return settings.getString(ZenteFenInstallReferrer.REFERRAL_URL, "");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Forward the broadcast to every receiver listed in "forward.*" meta-data
		try {
	        // Reads this receiver's own meta-data. An exception escaping the inner catches, such
	        // as a forward entry whose value is not a string, returns before the referrer is
	        // saved.
	        ComponentName comp = new ComponentName(context, getClass());
	        ActivityInfo ai = context.getPackageManager().getReceiverInfo(comp, PackageManager.GET_META_DATA);
	        Bundle meta = ai.metaData;
	        if(meta != null) {
				Set<String> keys = meta.keySet();
				Iterator<String> iter = keys.iterator();
	
				while(iter.hasNext()) {
					String name = iter.next();
					if(name.startsWith("forward.")) {
	
						String value = meta.getString(name);
						double appsFlyerVersion = 0;
						
						// The AppsFlyer entry point depends on the SDK version
						if(value.contains("com.appsflyer.AppsFlyerLib")) {
							// The version comes from a BUILD_NUMBER field, or else from
							// SERVER_BUILD_NUMBER and SDK_BUILD_NUMBER joined with a dot. If both
							// fail, the string stays empty and the version stays 0.
							String buildNumberString = null;
							try {
						        buildNumberString = "";
								Class<?> appsFlyerClass = Class.forName(value);
								buildNumberString = (String)appsFlyerClass.getDeclaredField("BUILD_NUMBER").get(null);
							} catch(Exception e) {
								try {
									Class<?> appsFlyerClass = Class.forName(value);
									String serverBuildNumber = (String)appsFlyerClass.getDeclaredField("SERVER_BUILD_NUMBER").get(null);
									String sdkBuildNumber = (String)appsFlyerClass.getDeclaredField("SDK_BUILD_NUMBER").get(null);
						            buildNumberString = serverBuildNumber + "." + sdkBuildNumber;
								} catch(Exception ee) {
								}
							}
							
							if(buildNumberString.length() > 0) {
								try {
									// Keeps the major part and one digit after the first dot:
									// "4.8.1" becomes "4" + ".8", parsed as 4.8. A string without
									// a dot throws here and leaves 0.
									String majorString = buildNumberString.substring(0, buildNumberString.indexOf("."));
									String minorString = buildNumberString.substring(buildNumberString.indexOf("."), buildNumberString.indexOf(".") + 2);
									String versionString = majorString + minorString;
									appsFlyerVersion = Double.parseDouble(versionString);
								} catch(Exception e) {}
							}
	
						}
						
						try {
							// Below 4, which includes every other forward class since its version
							// stays 0, the class is instantiated directly. From 4 up to 4.5, its
							// static getInstance supplies the receiver. At 4.5 or above, a fixed
							// receiver class replaces the listed one. A failing forward is ignored
							// and the loop continues.
							if(appsFlyerVersion < 4) {
								BroadcastReceiver receiver = (BroadcastReceiver)Class.forName(value).newInstance();
								receiver.onReceive(context, intent);
							} else if(appsFlyerVersion < 4.5) {
								Method m = Class.forName(value).getMethod("getInstance");
								BroadcastReceiver receiver = (BroadcastReceiver) m.invoke(null);
								receiver.onReceive(context, intent);
							} else {
								BroadcastReceiver receiver = (BroadcastReceiver)Class.forName("com.appsflyer.SingleInstallBroadcastReceiver").newInstance();
								receiver.onReceive(context, intent);
							}
						} catch(Exception e) {
						}
	
					}
				}
			}
		} catch(Exception e) {
			return;
		}
	
				
		try {
			// Only an intent with a referrer extra overwrites the stored value; commit writes it
			// synchronously.
			if(intent.hasExtra("referrer")) {
				String referrer = intent.getStringExtra("referrer");
				SharedPreferences settings = context.getSharedPreferences(ZenteFenInstallReferrer.INSTALL_PREFERENCE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(ZenteFenInstallReferrer.REFERRAL_URL, referrer);
				editor.commit();
			}
		} catch(Exception e) {
		}
	}

}

/*
 * Configures and feeds the AppsFlyer tracker, posting each call to the shared game activity's UI
 * thread through GSGameInstance, which must be initialised first. start wires the sender ID,
 * deep-link data, the device IMEI and a stored customer ID, then starts tracking with the dev key.
 * The other calls override the customer ID or send named events. The methods swallow exceptions
 * thrown while the work is being posted, so failures at that step are silent.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class GSAppsFlyer {
	
	private static void applicationWillEnterForeground()
	{
	}
	
	private static void applicationDidEnterBackground()
	{
		
	}
	
	private static void start(final String devKey) {
		try{
			
			Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
			mainActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					Context context = GSGameInstance.getSharedInstance().getContext();

					Resources rs = context.getResources();
					// The sender ID comes from a string-array resource looked up by name, and only
					// its first entry is used. The array must exist and be non-empty, or run()
					// throws on the UI thread, outside the surrounding try.
					int idResSender = rs.getIdentifier("_zentefen_gcm_senderids_res_key_", "array", context.getPackageName());
					String[] resourceSender = rs.getStringArray(idResSender);
					
					AppsFlyerLib.getInstance().setGCMProjectNumber(resourceSender[0]);
					AppsFlyerLib.getInstance().sendDeepLinkData(mainActivity);
					
					// Detect IMEI
					TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					String imeiString = telephonyManager.getDeviceId();
					if ( imeiString != null && imeiString.length() > 0 )
						AppsFlyerLib.getInstance().setImeiData(imeiString);
					
					// Detect Customer id (UUID)
					AppsFlyerLib.getInstance().setCustomerUserId(GSDeviceInfo.getUUID());
					// Tracking starts last, after the sender ID, IMEI and customer ID have been
					// set.
					AppsFlyerLib.getInstance().startTracking(mainActivity.getApplication(), devKey);
				}
			});
			
		}catch(Exception e) { }
	}
	
	private static void setCustomUserID(final String userID)
	{
		try{
			
			Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
			mainActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					AppsFlyerLib.getInstance().setCustomerUserId(userID);
				}
			});
			
		}catch(Exception e) { }
	}
	
	private static void logEvent(String evtName, Object evtKey, Object evtValue)
	{
		// Bridge for callers that pass untyped objects. Both must really be String arrays, or the
		// casts throw ClassCastException, which nothing here catches.
		logEvent(evtName, (String[])evtKey, (String[])evtValue);
	}

	private static void logEvent(final String eventName, final String[] keys, final String[] values)
	{
		try{
			
			Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
			mainActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					Map<String, Object> eventsValueMap = new HashMap<String, Object>();
					// values must be at least as long as keys, or the loop throws on the UI thread.
					for (int i = 0 ; i < keys.length ; i++)
						eventsValueMap.put(keys[i], values[i]);
					// Each key maps to the value at the same index; a repeated key keeps its last
					// value.
					AppsFlyerLib.getInstance().trackEvent(GSGameInstance.getSharedInstance().getContext(), eventName, eventsValueMap);
				}
			});
			
		}catch(Exception e) { }
	}
}

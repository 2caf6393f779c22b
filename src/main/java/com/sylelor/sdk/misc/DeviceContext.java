package com.sylelor.sdk.misc;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The device facts the data client sends. GSDataClient.onCreate sets context, uuid and uuid2
 * before anything reads them.
 */
public class DeviceContext {

	public static Context context;
	public static String uuid;
	public static String uuid2;

	public static String getOSProduct(){
		return Build.PRODUCT;
	}

	public static String getOSDevice(){
		return Build.DEVICE;
	}

	/**
	 * Returns a two-letter upper-case country code, or null when neither the SIM nor the network
	 * gives one or a telephony call throws.
	 */
	public static String getSIMCountry(){
		try{
			// A null context throws here, and the catch turns that into a null result, as it does
			// for any other telephony error.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountry = tm.getSimCountryIso();
			// A code of any length but two is ignored, so an empty SIM code falls through to the
			// network country.
			if(simCountry != null && simCountry.length() == 2){
				return simCountry.toUpperCase(Locale.US);
			}
			// network country is unreliable on CDMA phones
			if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA){
				String networkCountry = tm.getNetworkCountryIso();
				if(networkCountry != null && networkCountry.length() == 2){
					return networkCountry.toUpperCase(Locale.US);
				}
			}
		}catch(Exception ex){}
		return null;
	}

	/**
	 * The machine is known by the unique id the game hands to GSDataClient.onCreate.
	 */
	public static String getMachineId(){
		// Null until GSDataClient.onCreate has set uuid.
		return uuid;
	}

	public static String getAppId(){
		// Throws NullPointerException if context has not been set.
		return context.getPackageName();
	}
}

/*
 * Gathers device, app and install facts as strings for other code, reading from the context held
 * by GSGameInstance. Most getters start from a default, try one platform or helper call, and
 * return the default if anything throws, so callers get a fallback value rather than an exception.
 * The stored UUID is kept Base64-encoded in the app's private preferences file, which is named
 * after the package. getAnotherUUID and getSerialID instead derive name-based UUIDs from the Wi-Fi
 * MAC address or the build serial. A notify ID is held in a static field between setNotifyID and
 * getNotifyID.
 */
package com.sylelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.ZenteFenInstallReferrer;
import com.google.android.gcm.GCMRegistrar;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class GSDeviceInfo
{
	private static void needUpdateGame(Object object)
	{
		try{
			// Expects at least two strings: the message and the store URL, then the teach URL; with
			// no third string the store URL is the teach URL too.
			String[] params = (String[]) object;
			
			final String msg = params[0];
			final String googlePlayUrl = params[1];
			final String teachUrl = params.length > 2 ? params[2] : params[1];
			
			// runOnUIThread drops the dialog silently if no activity has been set.
			GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {					
				public void run() {
					GSUpdateAPK.showNeedUpdateDialog(msg, googlePlayUrl, teachUrl, GSGameInstance.getSharedInstance().getContext());
				}
			});
		}catch(Exception e) { }
	}
	
	private static String getCountry()
	{
		String country = "";
		
		try{
			// Uses the Locale.toString form, with language and country joined by an underscore,
			// such as en_US.
			country = Resources.getSystem().getConfiguration().locale.toString();
		}catch(Exception e) { }
		
		return country;
	}
	
	private static String getGameVersion()
	{
		String version = "";
		
		try{
			Context context = GSGameInstance.getSharedInstance().getContext();
			
			// Fill game version
			String pkgName = context.getPackageName();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
			version = pInfo.versionName;
		}catch(Exception e) { }
		
		return version;
	}
	
	private static String getBundleID()
	{
		String bundle = "";
		
		try{
			Context context = GSGameInstance.getSharedInstance().getContext();
			
			bundle = context.getPackageName();
		} catch(Exception e) {  }
		
		return bundle;
	}
	
	public static final String SP_KEY_UUID = "u";
	public static String getUUID()
	{
		String uuid = "";
		
		try{
			Context context = GSGameInstance.getSharedInstance().getContext();
			
			// The preferences file name is the package name, so each package keeps its own stored
			// ID.
			SharedPreferences sp = context.getSharedPreferences(getBundleID(), Context.MODE_PRIVATE);
			// If decoding throws, the value returned is whatever was read here, which is null when
			// nothing is stored.
			uuid = sp.getString(SP_KEY_UUID, null);
			// The map type is switched only around this decode and set back to false afterwards.
			Base64Coder.setMapType(true);
			uuid = Base64Coder.decodeString(uuid);
			Base64Coder.setMapType(false);
		}catch(Exception e) { }
		
		return uuid;
	}
	
	@SuppressLint("DefaultLocale")
	public static String getAnotherUUID()
	{
		// Starts from the stored UUID, so that value is returned when the MAC lookup or hashing
		// throws.
		String another = getUUID();
		
		try{
			String macAddress = CodeUtility.getWifiMacAddress();
			Log.e("Mac Address", macAddress);
			
			StringBuilder uuidName = new StringBuilder();
			uuidName.append(macAddress);
			
			// A name-based UUID of the MAC string's bytes, so the same MAC always yields the same
			// UUID.
			another = java.util.UUID.nameUUIDFromBytes(uuidName.toString().getBytes()).toString();
			
		}catch(Exception e) { }
		
		return another;
	}
	
	public static String getSerialID()
	{
		String uuid = "";
		
		try{
			// Build.SERIAL is read by reflection and lower-cased with US rules before hashing, so
			// a serial that differs only in case gives the same UUID.
			uuid = Build.class.getField("SERIAL").get(null).toString();
	        
	        uuid = java.util.UUID.nameUUIDFromBytes(uuid.toLowerCase(Locale.US).getBytes()).toString();
		}catch(Exception e) { }
		
		return uuid;
	}
	
	private static String getDevice()
	{
		String device = "AndroidPhone";
		
		try {
			Context context = GSGameInstance.getSharedInstance().getContext();
			Boolean isPad = CodeUtility.isPad(context);
			if ( isPad )
				device = "AndroidPad";
			
		}catch(Exception e) { }
		
		return device;
	}
	
	private static String getDeviceVersion()
	{
		String deviceVersion = "";
		
		try{
			deviceVersion = android.os.Build.VERSION.RELEASE;
		}catch(Exception e) { }
		
		return deviceVersion;
	}
	
	private static String getDeviceName()
	{
		String deviceName = "";
		
		try{
			// Joins manufacturer, model and release with single spaces, then URL-encodes the
			// result, so those spaces become plus signs.
			deviceName = URLEncoder.encode(String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE), "UTF-8");
		}catch(Exception e) { }
		
		return deviceName;
	}
	
	private static String getPushNotifyToken()
	{
		String regID = "";
		try{
			Context context = GSGameInstance.getSharedInstance().getContext();
			regID = GCMRegistrar.getRegistrationId(context);
			// Keeps only the part after the first |: separator; for example, a|:b returns b.
			// Without a separator, the full ID is returned.
			if( regID.contains("|:") ) {
				int separatorAt = regID.indexOf("|:");
				regID = regID.substring(separatorAt + 2 , regID.length());
			}
			 
		}catch(Exception e) { }
		return regID;
	}
	
	private static String getEncToken()
	{
		String encToken = "";
		
		try{
			Context context = GSGameInstance.getSharedInstance().getContext();
			Map<?, ?> referrerDetails = ZenteFenInstallReferrer.getInstallReferrerValues(context);
			// Takes the enc entry of the install-referrer values. A missing entry gives null, and
			// a value that is not a String throws, leaving the empty default.
			encToken = (String) referrerDetails.get("enc");
		}catch(Exception e) { }
		
		return encToken;
	}
	
	private static String sNotifyID = "";
	
	public static void setNotifyID(String notifyID)
	{
		sNotifyID = notifyID;
	}
	
	private static String getNotifyID()
	{
		return sNotifyID;
	}
	
	private static boolean checkInternetConnection()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		try{
			// Returns true as soon as one network reports connected or connecting. Null entries
			// are skipped, and an exception in the loop gives false.
			final NetworkInfo[] allNetworks = connectivityManager.getAllNetworkInfo(); 
			for (NetworkInfo ni : allNetworks) {
				if (ni != null && ni.isConnectedOrConnecting()) {
					return true;
				}
			}
		}catch(Exception e) { }
		
		return false;
	}
	
	public static boolean getIsDownloadFromGooglePlay()
	{
		boolean isDownloadFromGooglePlay = false;
		try{
			isDownloadFromGooglePlay = GSUpdateAPK.checkIsDownloadFromGooglePlay(GSGameInstance.getSharedInstance().getContext());
		}catch(Exception e) { }
		
		return isDownloadFromGooglePlay;
	}
	
	private static String getAndroidID()
	{
		String androidID = "";
		
		try{
			Context context = GSGameInstance.getSharedInstance().getContext();
			androidID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
		}catch(Exception e) { }
		
		return androidID;
	}
	
	private static String getMacAddress()
	{
		String macAddress = "";
		
		try{
			WifiManager wifiManager = (WifiManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.WIFI_SERVICE);			
			if( wifiManager != null )
			{
				try{
						// If reading the connection info throws, macAddress becomes null, the
						// fallback below is skipped, and null is returned.
						macAddress = wifiManager.getConnectionInfo().getMacAddress();
				}catch(Exception e) { macAddress = null; }
			}

			// Fall back when the system only reports the placeholder address
			if ( macAddress != null && macAddress.equals("02:00:00:00:00:00"))
			{
				macAddress = CodeUtility.getWifiMacAddress();
				if ( macAddress == null )
					macAddress = "";
			}

		}catch(Exception e) { }
		
		return macAddress;
	}
	
	private static String getIMEI()
	{
		String deviceIMEI = "";
		
		try{
			TelephonyManager telephonyManager =(TelephonyManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
			
			if( telephonyManager != null )
				deviceIMEI = telephonyManager.getDeviceId();
			
			// Both a missing ID and a failed lookup end as an empty string, never null;
			// getSimOperator follows the same rule.
			if( deviceIMEI == null )
				deviceIMEI = "";
			
		}catch(Exception e) { }
		
		return deviceIMEI;
	}
	
	private static String getSimOperator()
	{
		String simOperator = "";
		
		try{
			TelephonyManager telephonyManager =(TelephonyManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
			
			if( telephonyManager != null )
				simOperator = telephonyManager.getSimOperator();
			
			if( simOperator == null )
				simOperator = "";
			
		}catch(Exception e) { }
		
		return simOperator;
	}
}

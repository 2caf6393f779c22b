/*
 * Holds nested classes for tracking state: scene and game-record maps, global properties with
 * device, application and member maps, and usage-service constants. GlobalProperties reads device
 * details through the outer class's mContext: carrier name, a two-letter SIM or network country,
 * and the last known location. setPropertiesOnLogin swaps in a copy of the member map that carries
 * the account id, and stores that copy under "member". Several nested classes have no members.
 */
package com.sylelor.sdk.misc;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Recycle {

	class DataClient {

		class Scene {
			private Map<String,Object> sceneEvent = new HashMap<String, Object>();
			private Map<String,Object> tempScene = new HashMap<String, Object>();
		}

		class GlobalProperties {
			String machineID;
			long midCrc32;
			HashMap<String,Object> globalPropertiesMap = new HashMap<String, Object>();
			HashMap<String,Object> device = new HashMap<String, Object>();
			HashMap<String,Object> application = new HashMap<String, Object>();
			HashMap<String,Object> member = new HashMap<String, Object>();
			Location location = null;

			void setPropertiesOnLogin(String accountID){
				try{
					// Cloning before the put leaves the old member map untouched for anyone still
					// holding it. The new copy is then stored again under "member". Any exception
					// is swallowed, so state stays as far as the steps got.
					member = (HashMap<String, Object>) member.clone();
					member.put("account_id", accountID);
					globalPropertiesMap.put("member", member);
				}catch(Exception ex){}
			}

			private String getDeviceInfo(){
				// Builds "manufacturer model release" with single spaces, then URL-encodes it, so
				// each space becomes '+'.
				return URLEncoder.encode(String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
			}

			private String getCarrier(){
				TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				String carrierName = manager.getNetworkOperatorName();
				// Only null is replaced; an empty operator name is returned as it is.
				if(carrierName == null)carrierName = "NotFound";
				return carrierName;
			}

			String getSIMCountry(){
				try{
					TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
					String simCountry = tm.getSimCountryIso();
					// Only two-letter codes count. Upper-casing with Locale.US keeps locale rules
					// from changing the letters, so "tw" becomes "TW".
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
				// Reached when neither source gives a two-letter code, or when any call throws.
				return null;
			}

			private Location getLocation(){
				// Stays the network provider when neither provider is enabled, so the log below
				// shows it even then.
				String provider = LocationManager.NETWORK_PROVIDER;
				Location location = null;
				LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				Recycle.Log(Log.DEBUG, "locationManager  :\u3000" + locationManager);
				if(locationManager != null){
					boolean isGPSEnabled = false;
					boolean isNetworkEnabled = false;
					// Each provider check has its own guard, so a failure on one still lets the
					// other be tested.
					try{
						isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					}catch(Exception ex){}
					try{
						isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					}catch(Exception ex){}
					if(isGPSEnabled || isNetworkEnabled){
						// prefer the network provider when available
						if(isNetworkEnabled)provider = LocationManager.NETWORK_PROVIDER;
						else provider = LocationManager.GPS_PROVIDER;
						// Returns the cached last fix, which may be null. No new fix is requested.
						location = locationManager.getLastKnownLocation(provider);
					}
				}
				Recycle.Log(Log.DEBUG, "Provider  :\u3000" + provider);
				Recycle.Log(Log.DEBUG, "location : " + location);
				return location;
			}
		}

		class Session {
		}

		class GameRecord {
			boolean	inGame = false;
			private boolean status = false;
			private Map<String,Object> gameRecordEvent = new HashMap<String, Object>();
			private Map<String, Object> tempRecord = new HashMap<String, Object>();

			void gameStart(String roomJsonString){
			}

			/**
			 * Null in gives null out. intValue keeps only the low 32 bits, so 4294967297L becomes
			 * 1.
			 */
			private Integer convertToInteger(Long pLong){
				Integer tempInteger = null;
				if(pLong != null)tempInteger = pLong.intValue();
				return tempInteger;
			}
		}
	}

	class DataEventQueue {
	}

	class DataFileIO {
	}

	class DataUtils {
	}

	class DataUsageService {

		/**
		 * Usage-service state constants; 100 and 400 are kept apart so each state can be told from
		 * the other.
		 */
		public static final int ForeGround = 100;
		public static final int BackGround = 400;

		private List<Integer> runningApps = new ArrayList<Integer>();
	}

	public static final boolean DEBUG_LOG = false;

	public static void Log(int priority, String msg){
	}

	private Context mContext;
}

/*
 * Lazily created singleton that holds the Java-side game helpers and routes shop messages.
 * Messages sent to its handler are handled on the main looper and passed to the callback given to
 * init; until then they are dropped. A message's what is a ZenteFenMessages ordinal, which
 * valueOf(int) turns back into the constant. init must also run before anything that reads the
 * activity: the package name, the version and the purchase data in private preferences.
 */
package com.sylelor.hbigtwo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.hbigtwo.Communication.GetHost;
import com.sylelor.hbigtwo.Communication.Reconnector;
import com.sylelor.hbigtwo.Data.LobbyInfo;
import com.sylelor.hbigtwo.Data.PingData;

import java.net.URLEncoder;

/**
 * The game's shared parts on the Java side: the lobby, the ping, the reconnector and the host, the
 * handler whose messages reach the shop (PurchaseLayout), and the app facts the shop's pages carry.
 */
public class GameInstance {

	/**
	 * Encoded once, when the class loads, using the platform default charset, so the model name
	 * can go into a URL as is.
	 */
	public static final String DEVICE_STRING = URLEncoder.encode(Build.MODEL);

	private static final String SP_KEY_PURCHASE = "purchase_data";

	/**
	 * Senders use ordinal() as the message's what, so the order of these constants is shared by
	 * sender and handler. Inserting one shifts every later value.
	 */
	public enum ZenteFenMessages
	{
		PURCHASE_PROGRESS_SHOW,
		PURCHASE_GOOGLE_IAB_SETUP,
		PURCHASE_GOOGLE_IAB_RESULT,
		PURCHASE_TRY_TO_CONSUME,
		PURCHASE_MEASY_RESULT,
		PURCHASE_NATIVE_GOOGLE_IAB,
		PURCHASE_SKUDETAIL_REQUEST,
		PURCHASE_CLOSE_POPWINDOW,
		PURCHASE_OPEN_TEACHWINDOW,
		PURCHASE_JSCMD_BROWSER,
		PURCHASE_JSCMD_SET_MONEY,
		PURCHASE_JSCMD_SMSAPP,
		PURCHASE_JSCMD_GOOGLE_IAB,
		PURCHASE_JSCMD_MEASY,
		PURCHASE_JSCMD_DEL_PURCHASE,
		PURCHASE_JSCMD_CONSUME_PURCHASE,
		PURCHASE_JSCMD_REQUEST_DRT,
		PURCHASE_JSCMD_AUTO_FETSMS,
		PURCHASE_JSCMD_GO_PLAY,
		PURCHASE_NULL;
		/**
		 * Maps a what back to its constant. For example, 1 gives PURCHASE_GOOGLE_IAB_SETUP, while
		 * 20, a negative number or any other index outside 0..19 gives PURCHASE_NULL instead of
		 * throwing.
		 */
		public static ZenteFenMessages valueOf(int index)
		{
			ZenteFenMessages message = null;
			try
			{
				message = ZenteFenMessages.values()[index];
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				message = ZenteFenMessages.PURCHASE_NULL;
			}
			return message;
		}
	}

	private static GameInstance sharedInstance = null;

	private final LobbyInfo mLobbyInfo = new LobbyInfo();
	private final PingData mPingData = new PingData();
	private final Reconnector mReconnector = new Reconnector();
	private final GetHost mGetHost = new GetHost();

	private Activity mActivity = null;
	/**
	 * Stays null until init. Until then handleMessage returns false and every message is dropped.
	 */
	private Handler.Callback mPurchaseLayout = null;

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whatever thread sends the
	 * message.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return mPurchaseLayout != null && mPurchaseLayout.handleMessage(msg);
		}
	});

	/**
	 * Synchronized, so first calls from different threads still create only one instance.
	 */
	public static synchronized GameInstance getSharedInstance() {
		if(sharedInstance == null) {
			sharedInstance = new GameInstance();
		}
		return sharedInstance;
	}

	public static native void setNeedRefreshLobby(int type);

	/** The shop's messages go to purchaseLayout's handleMessage. */
	public void init(Activity activity, Handler.Callback purchaseLayout) {
		mActivity = activity;
		mPurchaseLayout = purchaseLayout;
	}

	public LobbyInfo getLobbyInfo() {
		return mLobbyInfo;
	}

	public PingData getPingData() {
		return mPingData;
	}

	public Reconnector getReconnector() {
		return mReconnector;
	}

	public GetHost getGetHost() {
		return mGetHost;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void runOnGLThread(Runnable r) {
		GSGameInstance.getSharedInstance().runOnGLThread(r);
	}

	public String getPackageName() {
		// mActivity is null until init. This method, getVersionName and the purchase-data methods
		// throw NullPointerException if called before it.
		return mActivity.getPackageName();
	}

	public String getVersionName() {
		try {
			return mActivity.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives "", not null.
			return "";
		}
	}

	public String getDeviceUUID() {
		return GSDeviceInfo.getUUID();
	}

	/** The unfinished purchase, kept until the shop deletes it; null removes it. */
	public void savePurchaseData(String purchaseData) {
		// A null argument removes the key, so loadPurchaseData goes back to returning its null
		// default.
		SharedPreferences.Editor editor = getPreferences().edit();
		if(purchaseData == null) {
			editor.remove(SP_KEY_PURCHASE);
		} else {
			editor.putString(SP_KEY_PURCHASE, purchaseData);
		}
		// commit writes to disk on the calling thread before returning.
		editor.commit();
	}

	public String loadPurchaseData() {
		return getPreferences().getString(SP_KEY_PURCHASE, null);
	}

	private SharedPreferences getPreferences() {
		// This is the same private file, named after the package, that HBigTwo uses for the device
		// UUID.
		return mActivity.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	}
}

/*
 * Drives Google Play in-app billing version 3 for in-app items. startSetup binds the market's
 * billing service; once connected, and only if billing is supported, it sets mSetupDone, which
 * every other operation checks first. Purchases, inventory queries and consumes each claim the
 * single async slot through flagStartAsync and release it through flagEndAsync; a purchase keeps
 * the slot until handleActivityResult receives the buy page's result. Inventory and consume work
 * runs on a worker thread and reports through a Handler made on the calling thread, skipping the
 * listener if dispose ran in the meantime.
 */
package com.zentefen.purchaseV3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing v3: binds the billing service, queries the inventory, launches the
 * purchase flow and consumes purchases. One asynchronous operation runs at a time; listeners are
 * told on the thread that started the call. Signatures are not checked here: the shop sends the
 * signed data and signature to its server, which verifies them.
 */
public class ZenteFenIabHelper {
	/**
	 * Codes from 0 upward are the service's own; the negative codes belong to this helper, for
	 * failures it detects itself.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String VENDING_PACKAGE = "com.android.vending";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/** Worker threads carry this name. */
	public static final String THREAD_NAME = "ZenteFenIabHelper";

	private final Context mContext;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set only when the service reports billing support; checkSetupDone throws until then.
	 */
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	/**
	 * Allows one async operation at a time; mAsyncOperation names it for the exception text.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Stays -1 until a purchase flow starts, which keeps handleActivityResult matching nothing
	 * before that.
	 */
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(ZenteFenIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(ZenteFenIabResult result, ZenteFenPurchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(ZenteFenPurchase purchase, ZenteFenIabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<ZenteFenPurchase> purchases, List<ZenteFenIabResult> results);
	}

	/** The key is not used here: the shop's server verifies the signatures. */
	public ZenteFenIabHelper(Context ctx, String base64PublicKey) {
		// The binding is made on the application context, not on ctx itself.
		mContext = ctx.getApplicationContext();
	}

	/** Binds Google Play's billing service and checks that it sells in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A helper sets up only once; after dispose, a new helper is needed.
		if (mSetupDone || mDisposed) {
			throw new IllegalStateException("IAB helper is already set up or disposed.");
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, and the listener is not
				// told.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				ZenteFenIabResult result;
				try {
					// Asks for API version 3 support for in-app items; any code other than 0
					// leaves setup undone.
					int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new ZenteFenIabResult(response, "Error checking for billing v3 support.");
					} else {
						mSetupDone = true;
						result = new ZenteFenIabResult(response, "Setup successful.");
					}
				} catch (RemoteException e) {
					result = new ZenteFenIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}
		};

		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound; the
			// listener is told synchronously on this thread.
			mServiceConn = null;
			if (listener != null) {
				listener.onIabSetupFinished(new ZenteFenIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable on device."));
			}
		}
	}

	public void dispose() {
		mSetupDone = false;
		// A setup that failed to bind left mServiceConn null, so no unbind is attempted for it.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		// Posted results check this flag and skip their listeners, and startSetup throws from now
		// on.
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Starts the service's buy page for the SKU; the answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		// Both checks throw IllegalStateException rather than reporting through the listener.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		ZenteFenIabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new ZenteFenIabResult(response, "Unable to buy item");
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The async flag stays set until handleActivityResult clears it; the request code
				// and listener are kept so the result can be matched and reported.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (SendIntentException e) {
			result = new ZenteFenIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new ZenteFenIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Any failure before the buy page opens frees the slot and tells the listener at once,
		// with no purchase.
		flagEndAsync();
		if (listener != null) {
			listener.onIabPurchaseFinished(result, null);
		}
	}

	/**
	 * Hands on the buy page's answer to the purchase listener. Returns false when the request code
	 * is not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked before setup, so results meant for other requests return false even after
		// dispose.
		if (requestCode != mRequestCode) {
			return false;
		}
		checkSetupDone("handleActivityResult");
		// The slot is freed before the listener runs, so the listener may start another operation.
		flagEndAsync();

		ZenteFenIabResult result;
		ZenteFenPurchase purchase = null;
		// A result whose extras carry no code counts as OK; see getResponseCode.
		int responseCode = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		if (data == null) {
			result = new ZenteFenIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (purchaseData == null || dataSignature == null) {
				result = new ZenteFenIabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
			} else {
				try {
					purchase = new ZenteFenPurchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
					result = new ZenteFenIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new ZenteFenIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new ZenteFenIabResult(responseCode, "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new ZenteFenIabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new ZenteFenIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		// mPurchaseListener is not cleared here; it stays until the next purchase flow or dispose.
		if (mPurchaseListener != null) {
			mPurchaseListener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** The purchases owned and not consumed and, when asked, the details of those and of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// Created on the calling thread, which must have a Looper; the listener runs on that
		// thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				ZenteFenIabResult result = new ZenteFenIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				ZenteFenInventory inv = new ZenteFenInventory();
				try {
					queryPurchases(inv);
					if (querySkuDetails) {
						querySkuDetails(inv, moreSkus);
					}
				} catch (IabFailure e) {
					// Any failure discards the whole inventory, including purchases already read
					// from earlier pages.
					result = e.result;
					inv = null;
				}
				// The slot is freed on the worker thread before the listener is posted.
				flagEndAsync();
				final ZenteFenIabResult finalResult = result;
				final ZenteFenInventory finalInv = inv;
				handler.post(new Runnable() {
					public void run() {
						// Checked when the posted runnable runs, so a dispose in between
						// suppresses the callback.
						if (!mDisposed && listener != null) {
							listener.onQueryInventoryFinished(finalResult, finalInv);
						}
					}
				});
			}
		}, THREAD_NAME).start();
	}

	public void consumeAsync(ZenteFenPurchase purchase, final OnConsumeFinishedListener listener) {
		// The single listener gets the first purchase and first result of this one-element list.
		consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<ZenteFenPurchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsyncInternal(purchases, null, listener);
	}

	/** Ends the running asynchronous operation's claim, so that another may start. */
	public void flagEndAsync() {
		synchronized (this) {
			mAsyncOperation = "";
			mAsyncInProgress = false;
		}
	}

	private synchronized void flagStartAsync(String operation) {
		// A second operation started while one runs throws instead of waiting.
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void consumeAsyncInternal(final List<ZenteFenPurchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				final List<ZenteFenIabResult> results = new ArrayList<ZenteFenIabResult>();
				// Purchases are consumed one after another. A failure is recorded in its own slot
				// and the rest still run, so results line up with purchases by index.
				for (ZenteFenPurchase purchase : purchases) {
					results.add(consume(purchase));
				}
				flagEndAsync();
				handler.post(new Runnable() {
					public void run() {
						if (mDisposed) {
							return;
						}
						if (singleListener != null) {
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						}
						if (multiListener != null) {
							// An empty list gives the multi listener two empty lists.
							multiListener.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}, THREAD_NAME).start();
	}

	private ZenteFenIabResult consume(ZenteFenPurchase purchase) {
		String token = purchase.getToken();
		String sku = purchase.getSku();
		// Without a token, the service is not called.
		if (token == null || token.length() == 0) {
			return new ZenteFenIabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
		}
		try {
			int response = mService.consumePurchase(3, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new ZenteFenIabResult(response, "Error consuming sku " + sku);
			}
			return new ZenteFenIabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
		} catch (RemoteException e) {
			return new ZenteFenIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
	}

	private void queryPurchases(ZenteFenInventory inv) throws IabFailure {
		String continueToken = null;
		try {
			// The service returns owned items in pages; each page's continuation token goes into
			// the next call until the token is absent or empty.
			do {
				Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(ownedItems);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabFailure(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				if (purchaseDataList == null || signatureList == null) {
					throw new IabFailure(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
				}
				for (int i = 0; i < purchaseDataList.size(); i++) {
					// The two lists are read in parallel: the signature at i belongs to the
					// purchase data at i.
					inv.addPurchase(new ZenteFenPurchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
				}
				continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			} while (continueToken != null && continueToken.length() > 0);
		} catch (RemoteException e) {
			throw new IabFailure(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabFailure(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	private void querySkuDetails(ZenteFenInventory inv, List<String> moreSkus) throws IabFailure {
		ArrayList<String> skuList = new ArrayList<String>();
		// Owned SKUs come first, then each extra SKU not already listed; for example, owned [a]
		// and moreSkus [a, b] give [a, b].
		for (ZenteFenPurchase purchase : inv.getAllPurchases()) {
			skuList.add(purchase.getSku());
		}
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		// With no SKUs, the service is not called and no details are added.
		if (skuList.isEmpty()) {
			return;
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		try {
			Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
			ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			if (responseList == null) {
				int response = getResponseCode(skuDetails);
				// A missing details list is a failure even when the code is OK, and is then
				// reported as IABHELPER_BAD_RESPONSE.
				throw new IabFailure(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
						"Error refreshing inventory (querying prices of items).");
			}
			for (String json : responseList) {
				inv.addSkuDetails(new ZenteFenSkuDetails(json));
			}
		} catch (RemoteException e) {
			throw new IabFailure(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying SKU details.");
		} catch (JSONException e) {
			throw new IabFailure(IABHELPER_BAD_RESPONSE, "Error parsing SKU details.");
		}
	}

	/** The response code in a bundle from the service; none means OK. */
	private static int getResponseCode(Bundle b) {
		// Example: no bundle or no code gives 0; Integer 7 gives 7; Long 7 gives 7 after the cast;
		// a String gives IABHELPER_BAD_RESPONSE.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Carries a ready-made result out of the query methods, so the worker thread can report it as
	 * is.
	 */
	private static final class IabFailure extends Exception {
		final ZenteFenIabResult result;

		IabFailure(int response, String message) {
			super(message);
			result = new ZenteFenIabResult(response, message);
		}
	}
}

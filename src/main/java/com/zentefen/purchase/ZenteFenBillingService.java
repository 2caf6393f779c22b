/*
 * Sends Google Play in-app billing v2 requests and routes the market's replies. Each request is a
 * BillingRequest that runs at once when the market's service is bound; otherwise it is queued in
 * mPendingRequests and run from onServiceConnected. A request that expects a later reply is stored
 * by its request id in the static sSentRequests. This is needed because the RESPONSE_CODE
 * broadcast reaches a different instance, the one the system starts through BillingReceiver, and
 * that instance handles it in handleCommand. NOTIFY broadcasts fetch purchase information;
 * PURCHASE_STATE_CHANGED broadcasts are parsed, handed to the response handler and then confirmed.
 */
package com.zentefen.purchase;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.zentefen.purchase.ZenteFenPurchaseConsts.PurchaseState;
import com.zentefen.purchase.ZenteFenPurchaseConsts.ResponseCode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing v2: sends requests to the market's billing service, binding it when
 * needed. The shop uses an instance with setContext; the market's broadcasts reach the instance
 * the system starts, through BillingReceiver. Answers go to the observer through
 * ZenteFenPurchaseResponseHandler. Signatures are left to the shop's server to verify.
 */
public class ZenteFenBillingService extends Service implements ServiceConnection {
	/**
	 * Shared by every instance and guarded by synchronizing on itself, because requests are added
	 * by the shop's instance and removed by the system-started one.
	 */
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();
	private static final SecureRandom RANDOM = new SecureRandom();

	private IMarketBillingService mService;
	/**
	 * Requests waiting for the bind to complete; only this instance's onServiceConnected drains
	 * them.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/** Hands the market's broadcasts on to the billing service. */
	public static class BillingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent command = new Intent(intent);
			command.setClass(context, ZenteFenBillingService.class);
			context.startService(command);
		}
	}

	abstract class BillingRequest {
		/** Runs the request now, or binds the market's service and runs it once connected. */
		boolean runRequest() {
			// runRequest returns true when the request was sent or queued, and false only when the
			// service is not bound and cannot be bound.
			if (runIfConnected()) {
				return true;
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean runIfConnected() {
			if (mService == null) {
				return false;
			}
			// A RemoteException clears mService and returns false, so runRequest falls through to
			// binding again and queues the request.
			try {
				long requestId = run();
				// The invalid id marks a request whose answer was already handled inside run, so
				// nothing needs to be matched later.
				if (requestId != ZenteFenPurchaseConsts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
					synchronized (sSentRequests) {
						sSentRequests.put(requestId, this);
					}
				}
				return true;
			} catch (RemoteException e) {
				mService = null;
				return false;
			}
		}

		Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(ZenteFenPurchaseConsts.BILLING_REQUEST_METHOD, method);
			request.putInt(ZenteFenPurchaseConsts.BILLING_REQUEST_API_VERSION, 1);
			// getPackageName needs the service's base context, so the shop's instance must have
			// had setContext called first.
			request.putString(ZenteFenPurchaseConsts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		long requestId(Bundle response) {
			return response.getLong(ZenteFenPurchaseConsts.BILLING_RESPONSE_REQUEST_ID,
					ZenteFenPurchaseConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		/** Sends the request; answers its request id, or the invalid id when no answer will follow. */
		abstract long run() throws RemoteException;

		/**
		 * The default does nothing, so GetPurchaseInformation and ConfirmNotifications drop their
		 * response codes.
		 */
		void responseCodeReceived(ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		long run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			// The answer comes back in the returned bundle, so it is reported here; a missing code
			// counts as RESULT_ERROR.
			responseCodeReceived(ResponseCode.valueOf(response.getInt(ZenteFenPurchaseConsts.BILLING_RESPONSE_RESPONSE_CODE,
					ResponseCode.RESULT_ERROR.ordinal())));
			return ZenteFenPurchaseConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ZenteFenPurchaseResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		private final String mProductId;
		private final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(ZenteFenPurchaseConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(ZenteFenPurchaseConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(ZenteFenPurchaseConsts.BILLING_RESPONSE_PURCHASE_INTENT);
			// Without a buy intent, the purchase ends here with the bundle's code and no id is
			// stored.
			if (pendingIntent == null) {
				responseCodeReceived(ResponseCode.valueOf(response.getInt(ZenteFenPurchaseConsts.BILLING_RESPONSE_RESPONSE_CODE,
						ResponseCode.RESULT_ERROR.ordinal())));
				return ZenteFenPurchaseConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			ZenteFenPurchaseResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			// This id lets the later RESPONSE_CODE broadcast find this request in sSentRequests.
			return requestId(response);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ZenteFenPurchaseResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(ZenteFenPurchaseConsts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
			return requestId(mService.sendBillingRequest(request));
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ZenteFenPurchaseResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(ZenteFenPurchaseConsts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
			request.putStringArray(ZenteFenPurchaseConsts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return requestId(mService.sendBillingRequest(request));
		}
	}

	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(ZenteFenPurchaseConsts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return requestId(mService.sendBillingRequest(request));
		}
	}

	public void setContext(Context context) {
		// Gives an instance created with new a base context, so it can bind and send requests; the
		// system-started instance already has one.
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleCommand(intent);
		}
		// The service is not restarted after being killed, and a null intent is skipped in any
		// case.
		return START_NOT_STICKY;
	}

	/** Sends the support check; the answer reaches the observer's onBillingSupported. */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	/** Opens the market's buy page for the product; the answers reach the observer. */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when this instance is not bound; the
			// exception is swallowed so unbind can be called at any time.
			unbindService(this);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Drains the queue in order; a request that still cannot run is told
		// RESULT_SERVICE_UNAVAILABLE and is not retried.
		while (!mPendingRequests.isEmpty()) {
			BillingRequest request = mPendingRequests.remove();
			if (!request.runIfConnected()) {
				request.responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	private boolean bindToMarketBillingService() {
		Intent intent = new Intent(ZenteFenPurchaseConsts.MARKET_BILLING_SERVICE_ACTION)
				.setPackage(ZenteFenPurchaseConsts.VENDING_PACKAGE);
		// Checks that the market offers the service before binding, so a device without it fails
		// at once.
		return !getPackageManager().queryIntentServices(intent, 0).isEmpty()
				&& bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	private void handleCommand(Intent intent) {
		String action = intent.getAction();
		if (ZenteFenPurchaseConsts.ACTION_RESPONSE_CODE.equals(action)) {
			BillingRequest request;
			synchronized (sSentRequests) {
				// An id that is not in the map, including the -1 default, finds no request and the
				// code is dropped.
				request = sSentRequests.remove(intent.getLongExtra(ZenteFenPurchaseConsts.INAPP_REQUEST_ID,
						ZenteFenPurchaseConsts.BILLING_RESPONSE_INVALID_REQUEST_ID));
			}
			if (request != null) {
				request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(
						ZenteFenPurchaseConsts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
			}
		} else if (ZenteFenPurchaseConsts.ACTION_NOTIFY.equals(action)) {
			// The information comes back later as a PURCHASE_STATE_CHANGED broadcast.
			new GetPurchaseInformation(new String[] { intent.getStringExtra(ZenteFenPurchaseConsts.NOTIFICATION_ID) })
					.runRequest();
		} else if (ZenteFenPurchaseConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(ZenteFenPurchaseConsts.INAPP_SIGNED_DATA),
					intent.getStringExtra(ZenteFenPurchaseConsts.INAPP_SIGNATURE));
		}
	}

	/** Tells the observer of each order and of the signed data, then confirms the notifications. */
	private void purchaseStateChanged(String signedData, String signature) {
		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				// Each order is reported on its own. A missing purchaseState reads as 0, which is
				// PURCHASED; an out-of-range one reads as CANCELED.
				ZenteFenPurchaseResponseHandler.purchaseResponse(PurchaseState.valueOf(order.optInt("purchaseState")),
						order.optString("productId"), order.optLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			// Unparsable data reaches neither observer callback, and nothing is confirmed.
			return;
		}
		ZenteFenPurchaseResponseHandler.purchaseResponse(signedData, signature);
		if (!notifyIds.isEmpty()) {
			// The confirmation is sent once the callbacks are posted, without waiting for them to
			// run on the observer's handler.
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}
}

package com.zentefen.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.os.Handler;

/**
 * Receives the market's in-app billing v2 answers. The response handler calls these on the
 * observer's handler; the observer also starts the market's buy page from its activity.
 */
public abstract class ZenteFenPurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	/**
	 * The handler decides which thread the callbacks run on. The activity is used to start the buy
	 * page.
	 */
	public ZenteFenPurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * quantity is always 1 when it comes from the response handler.
	 */
	public abstract void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/** The signed purchase data and its signature, as the market sent them. */
	public abstract void onPurchaseStateChange(String data, String signature);

	public abstract void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request,
			ZenteFenPurchaseConsts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request,
			ZenteFenPurchaseConsts.ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// A failed send is dropped, and the observer is not told.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (SendIntentException e) {
		}
	}

	void post(Runnable r) {
		// Runnables posted after the handler's looper has quit never run.
		mHandler.post(r);
	}
}

/*
 * Relays billing v2 results to the single registered observer. Each relay reads the observer under
 * the class lock and posts the call to the observer's handler. The observer is captured at that
 * moment, so a callback already posted still runs after unregister. While no observer is
 * registered, results are dropped.
 */
package com.zentefen.purchase;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Hands the billing service's answers to the one registered observer, on the observer's handler.
 * Answers that come while no observer is registered are dropped.
 */
public class ZenteFenPurchaseResponseHandler {
	private static ZenteFenPurchaseObserver sPurchaseObserver;

	public static synchronized void register(ZenteFenPurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(ZenteFenPurchaseObserver observer) {
		// Clears only when the same observer is passed, so unregistering an older observer leaves
		// a newer one in place.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	private static synchronized ZenteFenPurchaseObserver observer() {
		return sPurchaseObserver;
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		final ZenteFenPurchaseObserver o = observer();
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					o.onBillingSupported(supported);
				}
			});
		}
	}

	static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		ZenteFenPurchaseObserver o = observer();
		if (o != null) {
			// Called directly on the calling thread rather than posted, and it starts the buy page
			// from the observer's activity.
			o.startBuyPageActivity(pendingIntent, intent);
		}
	}

	static void purchaseResponse(final ZenteFenPurchaseConsts.PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		final ZenteFenPurchaseObserver o = observer();
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					// The quantity is always passed as 1.
					o.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			});
		}
	}

	static void purchaseResponse(final String data, final String signature) {
		final ZenteFenPurchaseObserver o = observer();
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					o.onPurchaseStateChange(data, signature);
				}
			});
		}
	}

	static void responseCodeReceived(final ZenteFenBillingService.RequestPurchase request,
			final ZenteFenPurchaseConsts.ResponseCode responseCode) {
		final ZenteFenPurchaseObserver o = observer();
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static void responseCodeReceived(final ZenteFenBillingService.RestoreTransactions request,
			final ZenteFenPurchaseConsts.ResponseCode responseCode) {
		final ZenteFenPurchaseObserver o = observer();
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					o.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}

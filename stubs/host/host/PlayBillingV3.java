/*
 * Google Play's in-app billing v3 service (stand-in), registered by PlayStore: billing supported,
 * the owned purchases and the SKU details PlayStore holds, a buy page for a SKU not owned, and
 * consuming an owned purchase. Once PlayStore.remove() ran, every call fails as a dead binder.
 */
package host;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.zentefen.purchaseV3.ZenteFenIabHelper;

import java.util.ArrayList;

final class PlayBillingV3 extends IInAppBillingService.Stub {
	private static final int OK = 0, BILLING_UNAVAILABLE = 3, ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
		PlayStore.check();
		// Google Play can also answer OK for the subscription type "subs"; this stub answers
		// BILLING_UNAVAILABLE for any type but "inapp".
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
		PlayStore.check();
		ArrayList<String> list = new ArrayList<String>();
		synchronized (PlayStore.class) {
			for (String sku : skusBundle.getStringArrayList(ZenteFenIabHelper.GET_SKU_DETAILS_ITEM_LIST)) {
				if (PlayStore.details.containsKey(sku)) {
					list.add(PlayStore.details.get(sku));
				}
			}
		}
		Bundle response = new Bundle();
		response.putInt(ZenteFenIabHelper.RESPONSE_CODE, OK);
		response.putStringArrayList(ZenteFenIabHelper.RESPONSE_GET_SKU_DETAILS_LIST, list);
		return response;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException {
		PlayStore.check();
		Bundle response = new Bundle();
		synchronized (PlayStore.class) {
			for (String[] purchase : PlayStore.owned.values()) {
				if (purchase[0].equals(sku)) {
					response.putInt(ZenteFenIabHelper.RESPONSE_CODE, ITEM_ALREADY_OWNED);
					return response;
				}
			}
			PlayStore.openBuy = new PlayStore.Buy(false, packageName, sku, developerPayload, -1);
		}
		response.putInt(ZenteFenIabHelper.RESPONSE_CODE, OK);
		response.putParcelable(ZenteFenIabHelper.RESPONSE_BUY_INTENT, PlayStore.buyPage());
		return response;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException {
		PlayStore.check();
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		synchronized (PlayStore.class) {
			// Google Play returns only purchases of the asked type, paged by continuation token;
			// this stub ignores type and continuationToken and returns every owned purchase at
			// once, with no continuation token.
			for (String[] purchase : PlayStore.owned.values()) {
				skus.add(purchase[0]);
				data.add(purchase[1]);
				signatures.add(purchase[2]);
			}
		}
		Bundle response = new Bundle();
		response.putInt(ZenteFenIabHelper.RESPONSE_CODE, OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		response.putStringArrayList(ZenteFenIabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
		response.putStringArrayList(ZenteFenIabHelper.RESPONSE_INAPP_SIGNATURE_LIST, signatures);
		return response;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
		PlayStore.check();
		synchronized (PlayStore.class) {
			if (PlayStore.failingConsumes.contains(purchaseToken)) {
				return ERROR;
			}
			return PlayStore.owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
		}
	}
}

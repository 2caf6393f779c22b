/*
 * Google Play's market billing v2 service (stand-in), registered by PlayStore: billing supported,
 * a buy page for each purchase request (answered by PlayStore.pay/cancel with the market's
 * broadcasts), the signed information of paid orders, confirmations. Each request that gets a
 * request id is answered later by a RESPONSE_CODE broadcast, as the market does. Once
 * PlayStore.remove() ran, every call fails as a dead binder.
 */
package host;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.zentefen.purchase.ZenteFenPurchaseConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlayBillingV2 extends IMarketBillingService.Stub {
	private static final int OK = 0, DEVELOPER_ERROR = 5;

	@Override
	public Bundle sendBillingRequest(Bundle request) throws RemoteException {
		PlayStore.check();
		String method = request.getString(ZenteFenPurchaseConsts.BILLING_REQUEST_METHOD);
		String packageName = request.getString(ZenteFenPurchaseConsts.BILLING_REQUEST_PACKAGE_NAME);
		long requestId = PlayStore.nextId();
		Bundle response = new Bundle();
		response.putInt(ZenteFenPurchaseConsts.BILLING_RESPONSE_RESPONSE_CODE, OK);
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			return response;
		} else if ("REQUEST_PURCHASE".equals(method)) {
			synchronized (PlayStore.class) {
				PlayStore.openBuy = new PlayStore.Buy(true, packageName,
						request.getString(ZenteFenPurchaseConsts.BILLING_REQUEST_ITEM_ID),
						request.getString(ZenteFenPurchaseConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD), requestId);
			}
			response.putParcelable(ZenteFenPurchaseConsts.BILLING_RESPONSE_PURCHASE_INTENT, PlayStore.buyPage());
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			JSONArray orders = new JSONArray();
			synchronized (PlayStore.class) {
				for (String id : request.getStringArray(ZenteFenPurchaseConsts.BILLING_REQUEST_NOTIFY_IDS)) {
					if (PlayStore.notifications.containsKey(id)) {
						orders.put(PlayStore.notifications.get(id));
					}
				}
			}
			String signedData;
			try {
				signedData = new JSONObject().put("nonce", request.getLong(ZenteFenPurchaseConsts.BILLING_REQUEST_NONCE))
						.put("orders", orders).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			PlayStore.broadcast(packageName, new Intent(ZenteFenPurchaseConsts.ACTION_PURCHASE_STATE_CHANGED)
					.putExtra(ZenteFenPurchaseConsts.INAPP_SIGNED_DATA, signedData)
					.putExtra(ZenteFenPurchaseConsts.INAPP_SIGNATURE, PlayStore.sign(signedData)));
			answerLater(packageName, requestId);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			synchronized (PlayStore.class) {
				for (String id : request.getStringArray(ZenteFenPurchaseConsts.BILLING_REQUEST_NOTIFY_IDS)) {
					PlayStore.notifications.remove(id);
				}
			}
			answerLater(packageName, requestId);
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			// The market's v2 service answered a restore by broadcasting the purchase states of
			// the items the app owns; this stub only sends the response code, so a restore never
			// brings back a purchase.
			answerLater(packageName, requestId);
		} else {
			response.putInt(ZenteFenPurchaseConsts.BILLING_RESPONSE_RESPONSE_CODE, DEVELOPER_ERROR);
			return response;
		}
		response.putLong(ZenteFenPurchaseConsts.BILLING_RESPONSE_REQUEST_ID, requestId);
		return response;
	}

	private static void answerLater(String packageName, long requestId) {
		PlayStore.broadcast(packageName, new Intent(ZenteFenPurchaseConsts.ACTION_RESPONSE_CODE)
				.putExtra(ZenteFenPurchaseConsts.INAPP_REQUEST_ID, requestId)
				.putExtra(ZenteFenPurchaseConsts.INAPP_RESPONSE_CODE, OK));
	}
}

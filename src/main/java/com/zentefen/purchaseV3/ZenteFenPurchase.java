package com.zentefen.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: Google Play's signed purchase JSON and its signature. The shop also makes one
 * with empty JSON and sets the token and SKU it got back from its server, to consume it.
 */
public class ZenteFenPurchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private String mSku;
	private String mToken;

	public ZenteFenPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// An empty string cannot be parsed as JSON, so it becomes an empty object. optString then
		// gives "" for SKU and token until the setters fill them in.
		JSONObject o = jsonPurchaseInfo.length() == 0 ? new JSONObject() : new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSku() {
		return mSku;
	}

	public void setSku(String sku) {
		mSku = sku;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	/** The purchase JSON with the SKU and token as they are now. */
	@Override
	public String toString() {
		try {
			// Starts again from the stored JSON, so values set through setSku and setToken replace
			// productId and purchaseToken in the output.
			JSONObject o = mOriginalJson.length() == 0 ? new JSONObject() : new JSONObject(mOriginalJson);
			return o.put("itemType", mItemType).put("productId", mSku).put("purchaseToken", mToken).toString();
		} catch (JSONException e) {
			// If the JSON cannot be parsed, the stored text is returned unchanged.
			return mOriginalJson;
		}
	}
}

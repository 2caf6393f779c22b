/*
 * Parses one SKU's JSON once, in the constructor, and keeps its product ID, display price,
 * currency code and amount in micro-units for the getters; a missing key reads as an empty string
 * or zero.
 */
package com.zentefen.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

/** One SKU's details as Google Play gives them (a JSON object). */
public class ZenteFenSkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mCurrency;
	private final long mAmountMicro;

	public ZenteFenSkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mCurrency = o.optString("price_currency_code");
		// Micros are millionths of a unit, so a price of 1.99 arrives as 1990000.
		mAmountMicro = o.optLong("price_amount_micros");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public long getAmountMicro() {
		return mAmountMicro;
	}
}

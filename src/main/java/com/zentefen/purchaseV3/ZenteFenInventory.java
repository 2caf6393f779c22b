/*
 * Holds the SKU details and purchases that an inventory query found, each in a map keyed by SKU
 * and kept in insertion order; package code fills the maps through the add methods and callers
 * read them back.
 */
package com.zentefen.purchaseV3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What an inventory query found: the purchases owned and not consumed, and SKU details. */
public class ZenteFenInventory {
	private final Map<String, ZenteFenSkuDetails> mSkuMap = new LinkedHashMap<String, ZenteFenSkuDetails>();
	private final Map<String, ZenteFenPurchase> mPurchaseMap = new LinkedHashMap<String, ZenteFenPurchase>();

	public ZenteFenSkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<ZenteFenPurchase> getAllPurchases() {
		return new ArrayList<ZenteFenPurchase>(mPurchaseMap.values());
	}

	void addSkuDetails(ZenteFenSkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(ZenteFenPurchase p) {
		// A later purchase with the same SKU replaces the earlier one.
		mPurchaseMap.put(p.getSku(), p);
	}
}

package com.galvano.platform.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a market query found: the details of the SKUs it knows and the purchases it still holds,
 * each kept in the order the market gave them.
 */
public class IabInventory {
	/**
	 * Keyed by SKU: adding the same one again replaces its value but keeps its first place.
	 */
	private final Map<String, IabSkuDetails> mSkuMap = new LinkedHashMap<String, IabSkuDetails>();
	private final Map<String, IabPurchase> mPurchaseMap = new LinkedHashMap<String, IabPurchase>();

	public IabSkuDetails getSkuDetails(String sku) {
		// null for a SKU whose details were not given.
		return mSkuMap.get(sku);
	}

	/**
	 * The SKUs whose details the market gave; with ownedOnly, just those it also holds a
	 * purchase of.
	 */
	public List<String> getAllQueriedSkus(boolean ownedOnly) {
		List<String> skus = new ArrayList<String>();
		for (String sku : mSkuMap.keySet()) {
			// A purchase whose SKU has no details is never listed, even with ownedOnly.
			if (!ownedOnly || mPurchaseMap.containsKey(sku)) {
				skus.add(sku);
			}
		}
		return skus;
	}

	public List<IabPurchase> getAllPurchases() {
		// A new list, so callers may change it without touching the inventory.
		return new ArrayList<IabPurchase>(mPurchaseMap.values());
	}

	public void addSkuDetails(IabSkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	public void addPurchase(IabPurchase purchase) {
		// Keyed by product id, so a later purchase of the same product replaces the earlier one.
		mPurchaseMap.put(purchase.getProductId(), purchase);
	}
}

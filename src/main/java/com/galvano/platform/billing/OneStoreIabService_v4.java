package com.galvano.platform.billing;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneStore at API version 4: the same client, but its purchases are read as version 4 gives them,
 * consumable items whose token is the purchase id.
 */
class OneStoreIabService_v4 extends OneStoreIabService_v5 {
	OneStoreIabService_v4(Activity activity, JSONObject marketInfo, int apiVersion) {
		super(activity, marketInfo, apiVersion);
	}

	/**
	 * The item type is not passed on; the JSON alone builds the purchase, even for a subscription.
	 */
	@Override
	IabPurchase toPurchase(String itemType, String json) throws JSONException {
		return new IabPurchase(json);
	}
}

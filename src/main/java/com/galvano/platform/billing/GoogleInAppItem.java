/*
 * Google Play item variant that keeps the caller's item type, has no money type, accepts every
 * item as created with code 0 and supplies no extra JSON.
 */
package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleInAppItem extends JoypleInAppItem {

	GoogleInAppItem(String userkey, String itemType, String productId, String name, int price, String developerPayload) {
		super(userkey, itemType, productId, name, price, developerPayload);
	}

	@Override
	MoneyType getMoneyType() {
		return MoneyType.NONE;
	}

	@Override
	InAppItemResult getCreateResult() {
		return new InAppItemResult(0, "");
	}

	@Override
	JSONObject toExtraJSON() throws JSONException {
		return null;
	}

}

/*
 * Alipay item variant: forces the item type to inapp, prices in CNY_P, rejects items without a
 * name or price and exports id, name, price and money type as extra JSON.
 */
package com.galvano.platform.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AlipayInAppItem extends JoypleInAppItem {

	AlipayInAppItem(String userkey, String itemType, String productId, String name, int price, String developerPayload) {
		super(userkey, "inapp", productId, name, price, developerPayload);
	}

	@Override
	MoneyType getMoneyType() {
		return MoneyType.CNY_P;
	}

	@Override
	InAppItemResult getCreateResult() {
		if(TextUtils.isEmpty(getName()))
			return new InAppItemResult(4000, "ItemName is null or empty.. Alipay required itemName");
		// price is an int, so this rejects any price of 0 or below: 0 fails with 4000, 1 passes.
		if(getPrice() < 0.01)
			return new InAppItemResult(4000, "Item price < 0.01 .. Alipay required price >= 0.01");
		
		return new InAppItemResult(0, "");
	}

	@Override
	JSONObject toExtraJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put(INAPP_ITEM_ID, getProductId());
		object.put(INAPP_ITEM_NAME, getName());
		object.put(INAPP_ITEM_PRICE, getPrice());
		object.put(INAPP_ITEM_MONEY_TYPE, getMoneyType().getValue());
		return object;
	}

}

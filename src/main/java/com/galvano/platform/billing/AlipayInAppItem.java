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
		if(getPrice() < 0.01)
			return new InAppItemResult(4000, "Item price < 0.01 .. Alipay required price >= 0.01");
		
		return new InAppItemResult(0, "");
	}

	@Override
	JSONObject toExtraJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("product_id", getProductId());
		object.put("product_name", getName());
		object.put("product_price", getPrice());
		object.put("money_type", getMoneyType().getValue());
		return object;
	}

}

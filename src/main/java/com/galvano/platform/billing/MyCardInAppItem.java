/*
 * Defines the MyCard item: its type is always "inapp", its money type is NONE, and it must have a
 * name. Its extra JSON holds the product id, price and name.
 */
package com.galvano.platform.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class MyCardInAppItem extends JoypleInAppItem {
    MyCardInAppItem(String userkey, String itemType, String productId, String name, int price, String developerPayload) {
        // The caller's itemType is ignored and "inapp" is always stored.
        super(userkey, "inapp", productId, name, price, developerPayload);
    }

    @Override
    MoneyType getMoneyType() {
        return MoneyType.NONE;
    }

    @Override
    InAppItemResult getCreateResult() {
        InAppItemResult ret;
        // A null or empty name fails with code 4000; any other name passes.
        if (TextUtils.isEmpty(getName())) {
            ret = new InAppItemResult(4000, "ItemName is null or empty.. MyCard required itemName");
        } else {
            ret = new InAppItemResult(0, "");
        }
        return ret;
    }

    @Override
    JSONObject toExtraJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(INAPP_ITEM_ID, getProductId());
        json.put(INAPP_ITEM_PRICE, getPrice());
        json.put(INAPP_ITEM_NAME, getName());
        return json;
    }
}

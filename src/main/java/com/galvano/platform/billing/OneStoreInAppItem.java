/*
 * Defines the OneStore item. It keeps every constructor value, always passes validation and
 * reports MoneyType.NONE. Its null extra JSON means toExtraJSONString emits only the developer
 * payload.
 */
package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

class OneStoreInAppItem extends JoypleInAppItem {
    OneStoreInAppItem(String userkey, String itemType, String productId, String name, int price, String developerPayload) {
        super(userkey, itemType, productId, name, price, developerPayload);
    }

    @Override
    JSONObject toExtraJSON() throws JSONException {
        return null;
    }

    @Override
    InAppItemResult getCreateResult() {
        return new InAppItemResult(0, "");
    }

    @Override
    MoneyType getMoneyType() {
        return MoneyType.NONE;
    }
}

/*
 * Describes one purchasable item for the billing layer. createJoypleInAppItem picks a
 * market-specific subclass, and this base class stores the fields every market shares. Each
 * subclass supplies three things: its own extra JSON, a validation result and a money type.
 * toExtraJSONString joins the subclass JSON with the developer payload into the string form of the
 * extra data.
 */
package com.galvano.platform.billing;

import android.text.TextUtils;

import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JoypleInAppItem {

    /**
     * Each code comes from the constructor argument, not the ordinal. For example NTD is the
     * fourth constant but getValue returns 3, so stored or sent values should use getValue rather
     * than ordinal().
     */
    public enum MoneyType {
        NONE(-1),
        USD(0),
        KRW(1),
        NTD(3),
        CNY(4),
        CNY_P(5);

        private MoneyType(int v) {
            value = v;
        }
        int value;
        public int getValue() { return value; }
    }

    /**
     * These JSON keys are shared by the subclasses' toExtraJSON and by toExtraJSONString.
     */
    public static final String INAPP_ITEM_ID = "product_id";
    public static final String INAPP_ITEM_NAME = "product_name";
    public static final String INAPP_ITEM_PRICE = "product_price";
    public static final String INAPP_ITEM_MONEY_TYPE = "money_type";
    public static final String INAPP_DEVELOP_PAYLOAD = "developer_payload";

    private String mUserKey;
    private String mProductId;
    private String mName;
    private int mPrice;
    private String mItemType;
    private String mDeveloperPayload;

    /**
     * Chooses the subclass from Galvano.getMarket(); any market not listed, such as a null one,
     * falls back to GoogleInAppItem.
     */
    public static JoypleInAppItem createJoypleInAppItem(String userkey,
                                                        String itemType,
                                                        String productId,
                                                        String name,
                                                        int price,
                                                        String developerPayload) {
        if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE) {
            return new GoogleInAppItem(userkey, itemType, productId, name, price, developerPayload);
        } else if (Galvano.getMarket() == GameInfoManager.Market.ONESTORE) {
            return new OneStoreInAppItem(userkey, itemType, productId, name, price, developerPayload);
        } else if (Galvano.getMarket() == GameInfoManager.Market.MYCARD) {
            return new MyCardInAppItem(userkey, itemType, productId, name, price, developerPayload);
        } else if (Galvano.getMarket() == GameInfoManager.Market.ALIPAY) {
            return new AlipayInAppItem(userkey, itemType, productId, name, price, developerPayload);
        } else {
            return new GoogleInAppItem(userkey, itemType, productId, name, price, developerPayload);
        }
    }

    /**
     * Values are stored without checks; validation is left to each subclass's getCreateResult. A
     * subclass may pass its own value instead of the caller's, as MyCardInAppItem does with
     * itemType.
     */
    protected JoypleInAppItem(String userkey, String itemType, String productId, String name, int price, String developerPayload) {
        mUserKey = userkey;
        mProductId = productId;
        mName = name;
        mPrice = price;
        mItemType = itemType;
        mDeveloperPayload = developerPayload;
    }
    public String getUserKey() { return mUserKey; }
    public String getProductId() { return mProductId; }
    public String getName() { return mName; }
    public int getPrice() { return mPrice; }
    public String getItemType() { return mItemType; }
    public String getDeveloperPayload() { return mDeveloperPayload; }

    /**
     * A subclass may return null here (OneStoreInAppItem does); toExtraJSONString then starts from
     * an empty object.
     */
    abstract JSONObject toExtraJSON() throws JSONException;
    abstract InAppItemResult getCreateResult();
    abstract MoneyType getMoneyType();

    /**
     * This is an inner, non-static class, so it can only be created through an enclosing item. A
     * response of 0 is success and any other code is a failure, for example 4000 from
     * MyCardInAppItem.
     */
    public class InAppItemResult {
        private int response = -1;
        private String message;

        public InAppItemResult(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() { return this.response; }
        public String getMessage() { return this.message; }
        public boolean isSuccess() { return this.response == 0; }
    }

    /**
     * For a MyCard item with payload "abc", the result has product_id, product_price, product_name
     * and developer_payload. If toExtraJSON throws, the error is printed and "" is returned.
     */
    public String toExtraJSONString() {
        JSONObject json;
        String ret = "";
        try {
            json = toExtraJSON();
            if (json == null) json = new JSONObject();

            // The payload is put last, so it replaces any developer_payload key the subclass
            // added. A null or empty payload leaves the key out.
            if (TextUtils.isEmpty(this.mDeveloperPayload) == false)
                json.put(INAPP_DEVELOP_PAYLOAD, this.mDeveloperPayload);

            ret = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}

/*
 * Holds one purchase from one of several billing channels in a single shape, so later code can
 * read order id, product id, token, receipt and payment key without knowing the source. Each
 * constructor takes one channel's input (a JSON string, a parsed JSONObject, a PayResult or plain
 * values) and maps it onto these fields, some by splitting a '#'-joined developer payload. Fields
 * a constructor leaves alone keep their defaults: empty strings, -1 for purchase time, purchase
 * state and login type, and 0 for money type. After construction only the payment key and order id
 * can change, through the two setters.
 */
package com.galvano.platform.billing;

import com.galvano.platform.Galvano;
import com.galvano.platform.billing.alipayutil.PayResult;

import org.json.JSONException;
import org.json.JSONObject;

public class IabPurchase {
    private String mItemType;  // ITEM_TYPE_INAPP, ITEM_TYPE_SUBS or empty
    private String mOrderId = "";
    private String mPackageName = "";
    private String mProductId = "";
    private long mPurchaseTime = -1L;
    private int mPurchaseState = -1;
    private String mDeveloperPayload = "";
    private String mToken = "";
    private String mOriginalJson = "";
    private String mSignature = "";
    /**
     * Its meaning depends on the constructor: channelCode#oneTimePW, paymentType plus '#', the
     * nested receipt JSON text, a user ID, an auth token, or response JSON#sign from a PayResult.
     */
    private String mReceipt = "";
    private String mPaymentKey = "";
    private String mUserKey = "";
    private int mLoginType = -1;
    private String mKakaoId = "";

    private int mMoneyType = 0;
    private String mPrice = "";

    private boolean mIsAutoRenewing = false;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Fixes the item type to inapp and takes the token from "purchaseId". The payload must contain
     * a '#', because the second split segment is read unconditionally.
     */
    public IabPurchase(String jsonPurchaseInfo) throws JSONException {
        this.mItemType = ITEM_TYPE_INAPP;
        this.mOriginalJson = jsonPurchaseInfo;

        JSONObject o = new JSONObject(mOriginalJson);
        this.mPackageName = o.optString("packageName");
        this.mProductId = o.optString("productId");
        this.mOrderId = o.optString("orderId");
        this.mToken = o.optString("purchaseId");
        this.mPurchaseTime = o.optLong("purchaseTime");
        this.mDeveloperPayload = o.optString("developerPayload");
        // developer payload: paymentKey#userKey
        String[] developerPayload = this.mDeveloperPayload.split("#");
        // A payload "pk1#u9" gives payment key pk1 and user key u9; later segments are ignored.
        this.mPaymentKey = developerPayload[0];
        this.mUserKey = developerPayload[1];
    }

    /**
     * Keeps the caller's item type and signature. A missing purchaseTime or purchaseState reads as
     * 0 through optLong/optInt, not the -1 default.
     */
    public IabPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.mUserKey = "";
        this.mItemType = itemType;
        this.mOriginalJson = jsonPurchaseInfo;
        this.mReceipt = "";
        JSONObject o = new JSONObject(mOriginalJson);

        this.mOrderId = o.optString("orderId");
        this.mPackageName = o.optString("packageName");
        this.mProductId = o.optString("productId");
        this.mPurchaseTime = o.optLong("purchaseTime");
        this.mPurchaseState = o.optInt("purchaseState");
        this.mDeveloperPayload = o.optString("developerPayload");
        String[] developerPayload = this.mDeveloperPayload.split("#");
        // With more than three segments, index 3 is parsed as an int login type (a non-numeric
        // value throws NumberFormatException) and index 4 goes to mKakaoId; index 2 is never read.
        // For example "pk#uk#x#2#k1" gives login type 2.
        if(developerPayload.length > 3) {
            this.mPaymentKey = developerPayload[0];
            this.mUserKey = developerPayload[1];
            this.mLoginType = Integer.parseInt(developerPayload[3]);
            this.mKakaoId = developerPayload[4];
        } else if(developerPayload.length == 3) {
            this.mPaymentKey = developerPayload[0];
            this.mUserKey = developerPayload[1];
        } else {
            // "pk#uk" splits into two segments and lands here, so only pk is kept and the user key
            // stays the "" set at the top. An empty payload gives an empty payment key.
            this.mPaymentKey = developerPayload[0];
        }
        // Prefers "token", falls back to "purchaseToken", and yields "" when both are absent.
        this.mToken = o.optString("token", o.optString("purchaseToken"));
        this.mSignature = signature;
        this.mIsAutoRenewing = o.optBoolean("autoRenewing");
    }

    public IabPurchase(JSONObject jsonPurchaseInfo, String productId, String tradeSeq, int paymentType) {
        this.mItemType = "";
        this.mOriginalJson = jsonPurchaseInfo.toString();
        this.mProductId = productId;
        this.mOrderId = jsonPurchaseInfo.optString("myCardTradeNO");
        this.mDeveloperPayload = jsonPurchaseInfo.optString("facTradeSeq");
        this.mPaymentKey = this.mDeveloperPayload;
        this.mToken = tradeSeq;
        // The receipt is the JSON's "paymentType" string plus a trailing '#', e.g. "A#", or just
        // "#" when the field is missing.
        this.mReceipt = jsonPurchaseInfo.optString("paymentType") + "#";
    }

    public IabPurchase(String jsonPurchaseInfo, int channelCode) throws JSONException {
        this.mItemType = "";
        this.mOriginalJson = jsonPurchaseInfo;

        JSONObject o = new JSONObject(mOriginalJson);
        this.mOrderId = o.optString("tradeSeq");
        this.mProductId = o.optString("productId");

        this.mDeveloperPayload = o.optString("paymentKey");
        // Channel 3 with oneTimePW "abc" gives the receipt "3#abc".
        this.mReceipt = String.valueOf(channelCode) + "#" + o.optString("oneTimePW");
        this.mPaymentKey = this.mDeveloperPayload;
        this.mToken = o.optString("authCode");
    }

    /**
     * The input must carry "receipt" as JSON object text. A missing field yields "", which fails
     * to parse and throws JSONException.
     */
    public IabPurchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.mItemType = "";
        this.mOriginalJson = jsonPurchaseInfo;

        JSONObject o = new JSONObject(mOriginalJson);
        this.mReceipt = o.optString("receipt");
        this.mToken = o.optString("nonce");

        // the receipt field itself holds a JSON document
        JSONObject receipt = new JSONObject(this.mReceipt);
        this.mProductId = receipt.optString("productCode");
        this.mOrderId = receipt.optString("paymentSeq");
        this.mDeveloperPayload = receipt.optString("extra");
        this.mPaymentKey = this.mDeveloperPayload;
        this.mSignature = signature;
    }

    public IabPurchase(String itemType, String jsonPurchaseInfo, String receiptID, String productId,
                       String strJsonReceipt, String userID, String paymentKey) {
        this.mOriginalJson = jsonPurchaseInfo;
        // Null or exactly "CONSUMABLE" means inapp. Any other value means subs, including
        // lowercase "consumable", because equals is case-sensitive.
        if(itemType == null || itemType.equals("CONSUMABLE")) {
            this.mItemType = "inapp";
        } else {
            this.mItemType = "subs";
        }
        this.mOrderId = receiptID;
        this.mProductId = productId;
        this.mToken = strJsonReceipt;
        this.mReceipt = userID;
        this.mPaymentKey = paymentKey;
    }

    public IabPurchase(String itemType, String productId, String orderId, String authCode, String authtoken, String payload) {
        this.mItemType = "inapp";
        // This is a case-sensitive substring test: "nonconsumable" stays inapp, while "CONSUMABLE"
        // becomes subs. itemType must be non-null.
        if(!itemType.contains("consumable")) {
            this.mItemType = "subs";
        }

        this.mProductId = productId;
        this.mOrderId = orderId;
        this.mToken = authCode;
        this.mReceipt = authtoken;
        this.mDeveloperPayload = payload;
        this.mPaymentKey = this.mDeveloperPayload;
    }

    // for alipay
    public IabPurchase(PayResult payResult)throws JSONException {
        this.mItemType = "inapp";

        mOriginalJson = payResult.getResult();
        JoypleInAppItem requestItem = payResult.getRequestItem();

        JSONObject o = new JSONObject(mOriginalJson);
        // The result must hold this object. optJSONObject returns null when it is absent, and the
        // next line then throws NullPointerException.
        JSONObject response = o.optJSONObject("alipay_trade_app_pay_response");

        this.mOrderId = response.optString("trade_no");
        this.mPaymentKey = response.optString("out_trade_no");
        this.mDeveloperPayload = mPaymentKey;

        this.mPrice = response.optString("total_amount");
        this.mProductId = requestItem.getProductId();

        this.mMoneyType = requestItem.getMoneyType().getValue();
        // This runs after mOrderId is set because it embeds it. User key "u1", game code "g7" and
        // trade_no "T9" give "u1#g7#T9".
        this.mToken = requestItem.getUserKey() + "#" + Galvano.getGameCode() + "#" + mOrderId;
        this.mReceipt = response.toString() + "#" + o.optString("sign");
    }
    
    /**
     * Only the payment key changes; the developer payload keeps its old value, so the two can
     * differ afterwards.
     */
    public void setPaymentKey(String paymentKey) {
    	mPaymentKey = paymentKey;
    }

    /**
     * A token already built from the order id, as in the PayResult constructor, keeps the old id.
     */
    public void setCustomOrderId(String orderId) {
        this.mOrderId = orderId;
    }

    public String getUserKey() { return mUserKey; }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getProductId() { return mProductId; }
    /**
     * It is -1 from constructors that never read it, and 0 when the JSON lacked "purchaseTime".
     */
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getReceipt() { return mReceipt; }
    public String getPaymentKey() { return mPaymentKey; }

    public boolean isAutoRenewing() {
        return mIsAutoRenewing;
    }

    /**
     * Only "subs" counts. The empty item type set by the channel constructors reads as not a
     * subscription.
     */
    public boolean isSubscription() {
        return mItemType != null && mItemType.equals(ITEM_TYPE_SUBS);
    }

    public int getMoneyType() {
        return mMoneyType;
    }

    public String getPrice() {
        return mPrice;
    }

    public int getLoginType() { return mLoginType;}

    public String getKakaoId() { return mKakaoId;}

    @Override
	public String toString() {
        // The JSON part is empty for the six-argument constructor, which never sets the original
        // JSON.
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}

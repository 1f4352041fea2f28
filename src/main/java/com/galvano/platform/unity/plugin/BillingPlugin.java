/*
 * Bridges Unity script calls to the GalvanoIabService billing singleton and reports each outcome
 * back to Unity. Most entry points move onto the Android UI thread through
 * UnityPlayer.currentActivity, call the service with a listener, and in that listener build a
 * UnitySendObject holding the caller's callbackId, a status of 1 for success or 0 for failure, and
 * either response data or the service's error code and message. SKU lists arrive as
 * comma-separated strings and are split into lists; results go back as comma-joined strings or as
 * JSON. The class holds no state of its own, so all billing state lives in the service singleton.
 */
package com.galvano.platform.unity.plugin;

import android.content.Intent;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.core.JoypleStatusManager;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.unity.UnitySendObject;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingPlugin {
    /**
     * Response-map key under which QueryInventory returns its comma-joined list of queried SKUs;
     * package-private so other plugin code can read the same key.
     */
    static final String ITEM_KEY = "item";
    /**
     * Prefix for debug logs, also given to each UnitySendObject.Builder as its log tag.
     */
    private static final String TAG = "[BillingPlugin] ";

    /**
     * Splits the comma list into SKUs and registers them with the service; when the service
     * reports the check is done, the status manager is told BILLING_GOOGLE_PROMOTION instead of
     * replying through a callbackId. For example, "gem_a,gem_b" becomes the list [gem_a, gem_b].
     */
    public static void SetPromotionItems(final String items) {
        JoypleLogger.v("[BillingPlugin] SetPromotionItems ( items : %s )", items);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] sku_infos = items.split(",");
                ArrayList<String> sku_list = new ArrayList<String>(Arrays.asList(sku_infos));

                GalvanoIabService.getInstance().setPromotionItems(sku_list, new GalvanoIabService.OnPromotionItemCheckedListener() {
                    @Override
                    public void onPromotionItemChecked() {
                        JoypleLogger.d("PromotiononPromotionItemChecked");
                        JoypleStatusManager.getInstance().notifyStatus(JoypleStatusManager.Status.BILLING_GOOGLE_PROMOTION);
                    }
                });
            }
        });
    }

    /**
     * Starts billing setup on the UI thread with the current Unity activity and answers the
     * callbackId with status 1 or 0; the error code and message are attached only when setup
     * fails.
     */
    public static void Init(final String callbackId) {
        JoypleLogger.v("[BillingPlugin] Init ( callbackId : %s)", callbackId);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GalvanoIabService.getInstance().init(UnityPlayer.currentActivity, new GalvanoIabService.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        int status = (result.isSuccess() ? 1 : 0);

                        UnitySendObject.Builder ub = new UnitySendObject.Builder(callbackId, status);

                        // The method name and tag only label the outgoing message for logging;
                        // they do not affect what Unity receives.
                        ub.methodName("StartSetup(callbackId, userKey)").logTag(TAG);

                        if (!result.isSuccess()) {
                            ub.errorCode(result.getResponse());
                            ub.errorMessage(result.getMessage());
                        }
                        ub.build().SendUnityMessage();
                    }
                });
            }
        });
    }

    /**
     * Reports which of the requested SKUs the service returned, as one comma-joined string under
     * ITEM_KEY. An empty string is sent when the inventory is null or has no queried SKUs, so a
     * successful reply always carries the key.
     */
    public static void QueryInventory(final String callbackId, final String sku_array) {
        JoypleLogger.v("[BillingPlugin] QueryInventory ( callbackId : %s, sku_array : %s )", callbackId, sku_array);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] sku_infos = sku_array.split(",");

                // On the Amazon market an empty SKU array is rejected locally with status 0 and
                // error -4001, so the service is never queried; other markets pass the list
                // straight through.
                if(Galvano.getMarket() == GameInfoManager.Market.AMAZON && (sku_infos == null || sku_infos.length == 0)){
                    int status = 0;
                    UnitySendObject.Builder ub = new UnitySendObject.Builder(callbackId, status);
                    ub.methodName("QueryInventory(callbackId, skus)").logTag(TAG);
                    ub.errorCode(-4001);
                    ub.errorMessage("AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS");
                    ub.build().SendUnityMessage();
                }else {
                    ArrayList<String> items = new ArrayList<String>(Arrays.asList(sku_infos));
                    // The first argument true is passed unchanged to queryInventoryItems for every
                    // request from this plugin.
                    GalvanoIabService.getInstance().queryInventoryItems(true, items, new GalvanoIabService.OnQueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, IabInventory inv) {
                            int status = (result.isSuccess() ? 1 : 0);
                            UnitySendObject.Builder ub = new UnitySendObject.Builder(callbackId, status);

                            ub.methodName("QueryInventory(callbackId, skus)").logTag(TAG);

                            if (result.isSuccess()) {
                                StringBuilder validateIDs = new StringBuilder("");
                                int count = 0;

                                if (inv != null) {
                                    // Passing false to getAllQueriedSkus is what selects the SKUs
                                    // reported here; the result is used as a list of product IDs.
                                    List<String> purchases = inv.getAllQueriedSkus(false);
                                    int purchasesCount = purchases.size();

                                    if (purchasesCount > 0) {
                                        for (String purchase : purchases) {
                                            validateIDs.append(purchase);

                                            // A comma follows every entry except the last, because
                                            // count only advances when a comma is written. With
                                            // three SKUs a, b, c: count 0 and 1 differ from 2 and
                                            // add commas, while at count 2 none is added, giving
                                            // "a,b,c".
                                            if (count != (purchasesCount - 1)) {
                                                validateIDs.append(',');
                                                count++;
                                            }
                                        }
                                    }
                                }

                                Map<String, Object> responseData = new HashMap<String, Object>();
                                responseData.put(ITEM_KEY, validateIDs.toString());

                                ub.responseData(responseData);
                            } else {
                                ub.errorCode(result.getResponse());
                                ub.errorMessage(result.getMessage());
                            }
                            ub.build().SendUnityMessage();
                        }
                    });
                }
            }
        });
    }

    /**
     * Like QueryInventory, but replies with a JSON object holding "count" and one entry per SKU
     * keyed "item0", "item1", and so on, in the order the inventory lists them. The fields in each
     * entry depend on the market.
     */
    public static void QueryInventoryItemInfo(final String callbackId, final String sku_array) {
        JoypleLogger.v("[BillingPlugin] QueryInventoryItemInfo ( callbackId : %s, sku_array : %s )", callbackId, sku_array);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] sku_infos = sku_array.split(",");

                if(Galvano.getMarket() == GameInfoManager.Market.AMAZON && (sku_infos == null || sku_infos.length == 0)){
                    int status = 0;
                    UnitySendObject.Builder ub = new UnitySendObject.Builder(callbackId, status);
                    ub.methodName("QueryInventoryItemInfo(callbackId, skus)").logTag(TAG);
                    ub.errorCode(-4001);
                    ub.errorMessage("AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS");
                    ub.build().SendUnityMessage();
                } else {
                    ArrayList<String> items = new ArrayList<String>(Arrays.asList(sku_infos));
                    GalvanoIabService.getInstance().queryInventoryItems(true, items, new GalvanoIabService.OnQueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, IabInventory inv) {
                            int status = (result.isSuccess() ? 1 : 0);
                            UnitySendObject.Builder ub = new UnitySendObject.Builder(callbackId, status);

                            ub.methodName("QueryInventoryItemInfo(callbackId, skus)").logTag(TAG);

                            if (result.isSuccess()) {
                                // When the query succeeds but the inventory is null, the reply
                                // goes out with status 1 and no response data.
                                if (inv != null) {
                                    List<String> purchases = inv.getAllQueriedSkus(false);
                                    int count = 0;
                                    int purchasesCount = purchases.size();
                                    try {
                                        JSONObject items_response = new JSONObject();
                                        items_response.put("count", purchasesCount);
                                        if (purchasesCount > 0) {
                                            for (String purchase : purchases) {
                                                // Details are looked up per SKU from the same
                                                // inventory; the fields read below assume each
                                                // queried SKU has a details entry.
                                                IabSkuDetails item = inv.getSkuDetails(purchase);
                                                JSONObject item_response = new JSONObject();
                                                // The ONESTORE branch sends the store's price string
                                                // unchanged with a fixed KRW currency and matching
                                                // symbol, and adds type, item type and validity;
                                                // other markets send a numeric price and the store's
                                                // currency code.
                                                if(Galvano.getMarket() == GameInfoManager.Market.ONESTORE) {
                                                    item_response.put("title", item.getTitle());
                                                    item_response.put("product_id", item.getSku());

                                                    String price = item.getPrice();

                                                    String currency = "KRW";
                                                    String symbol = "\u20a9";
                                                    item_response.put("price", price);
                                                    item_response.put("currency_symbol", symbol);
                                                    item_response.put("currency", currency);

                                                    item_response.put("type", item.getType());
                                                    item_response.put("item_type", item.getItemType());
                                                    item_response.put("validity", item.getValidity());
                                                }else {
                                                    item_response.put("title", item.getTitle());
                                                    item_response.put("description", item.getDescription());
                                                    item_response.put("product_id", item.getSku());

                                                    // Micros are millionths of the currency unit, so
                                                    // 4990000 micros become 4.99.
                                                    double price = item.getPriceAmountMicros() / (double) 1000000;
                                                    // The symbol is whatever non-numeric text the
                                                    // formatted price contains, stripped out by
                                                    // getCurrency.
                                                    String symbol = getCurrency(item.getPrice());
                                                    String currency = item.getPriceCurrencyCode();
                                                    item_response.put("price", price);
                                                    item_response.put("currency_symbol", symbol);
                                                    item_response.put("currency", currency);
                                                }

                                                JoypleLogger.d(TAG +" item json : " + item_response.toString());


                                                // Entry keys are built from the running counter, so
                                                // the first SKU is "item0" and, with purchasesCount
                                                // 2, the last is "item1", matching the "count"
                                                // value.
                                                items_response.put("item" +String.valueOf(count), item_response);
                                                count++;
                                            }
                                        }
                                        ub.responseData(items_response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                ub.errorCode(result.getResponse());
                                ub.errorMessage(result.getMessage());
                            }
                            ub.build().SendUnityMessage();

                        }
                    });
                }
            }
        });
    }

    /**
     * Starts a purchase and returns the resulting payment key to Unity. The price and payload pass
     * straight to the service; the extra-info string tells it the item kind.
     */
    public static void BuyItem(final String callbackId, final String productId, final int productPrice, final String productName, final String developerPayload, final boolean isSubscription) {
        JoypleLogger.v("[BillingPlugin] BuyItem ( callbackId : %s, productId : %s, productPrice : %d, productName : %s, developerPayload : %s, isSubscription : %s )"
                , callbackId, productId, productPrice, productName, developerPayload, isSubscription);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Extra info defaults to "inapp", becomes "subs" for subscriptions, and on the
                // MYCARD market is replaced by the product name even when isSubscription is true.
                String itemExtraInfo = "inapp";

                if(isSubscription)
                    itemExtraInfo =  "subs";

                if(Galvano.getMarket() == GameInfoManager.Market.MYCARD)
                    itemExtraInfo =  productName;

                // The fourth argument is passed as an empty string on every purchase.
                GalvanoIabService.getInstance().buyItem(productId, productPrice, itemExtraInfo, "", developerPayload, new GalvanoIabService.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, IabPurchase info) {
                        int status = (result.isSuccess() ? 1 : 0);
                        UnitySendObject.Builder ub = new UnitySendObject.Builder(callbackId, status);

                        ub.methodName("BuyItem(callbackId, itemInfo)").logTag(TAG);

                        if (result.isSuccess()) {
                            Map<String, Object> responseData = new HashMap<String, Object>();
                            // On success the reply carries only the payment key from the returned
                            // purchase.
                            responseData.put("payment_key", info.getPaymentKey());

                            ub.responseData(responseData);
                        } else {
                            ub.errorCode(result.getResponse());
                            ub.errorMessage(result.getMessage());
                        }

                        ub.build().SendUnityMessage();
                    }
                });
            }
        });
    }

    /**
     * Unlike the other entry points, this calls the service directly on the calling thread rather
     * than through runOnUiThread. On success the restored payment keys are joined with commas
     * under "restore_keys".
     */
    public static void RestoreItems(final String callbackId) {
        JoypleLogger.v("[BillingPlugin] RestoreItems ( callbackId : %s )", callbackId);

        GalvanoIabService.getInstance().restoreItems(new GalvanoIabService.OnRestoreItemsFinishedListener() {
            @Override
            public void onRestoreItemsFinished(IabResult result, List<String> keys) {
                int status = (result.isSuccess() ? 1 : 0);
                UnitySendObject.Builder ub = new UnitySendObject.Builder(callbackId, status);

                ub.methodName("RestoreItems(callbackId)").logTag(TAG);

                // A successful result with a null key list falls into the error branch, so Unity
                // gets status 1 together with the result's response code and message.
                if (result.isSuccess() && keys != null) {
                    StringBuilder validateIDs = new StringBuilder("");
                    int count = 0;
                    int restoreItemCount = keys.size();

                    // Joins the keys by the same counter rule as QueryInventory; an empty list
                    // yields an empty string.
                    for (String paymentKey : keys) {
                        validateIDs.append(paymentKey);

                        if (count != (restoreItemCount - 1)) {
                            validateIDs.append(',');
                            count++;
                        }
                    }

                    Map<String, Object> responseData = new HashMap<String, Object>();
                    responseData.put("restore_keys", validateIDs.toString());

                    ub.responseData(responseData);
                } else {
                    ub.errorCode(result.getResponse());
                    ub.errorMessage(result.getMessage());
                }

                ub.build().SendUnityMessage();
            }
        });
    }

    /**
     * Asks the service for a pending promotion purchase, reports its payment key to Unity, then
     * hands that purchase back to the service for consumption.
     */
    public static void GetPromotionItem(final String callbackId) {
        JoypleLogger.v("[BillingPlugin] GetPromotionItem ( callbackId : %s)", callbackId);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GalvanoIabService.getInstance().getPromotionItem(new GalvanoIabService.OnPromotionItemFinishedListener() {
                    @Override
                    public void onPromotionItemFinished(final IabPurchase info) {
                        // Status comes from whether a purchase object arrived, not from an
                        // IabResult; a null purchase is reported with error code -1 and an empty
                        // message.
                        int status = 0;

                        if (info != null)
                            status = 1;

                        UnitySendObject.Builder ub = new UnitySendObject.Builder(callbackId, status);

                        ub.methodName("BuyItem(callbackId, itemInfo)").logTag(TAG);

                        if (info != null) {
                            Map<String, Object> responseData = new HashMap<String, Object>();
                            responseData.put("payment_key", info.getPaymentKey());

                            ub.responseData(responseData);
                        } else {
                            ub.errorCode(-1);
                            ub.errorMessage("");
                        }

                        ub.build().SendUnityMessage();

                        // Consumption is requested only after the Unity message has been sent, and
                        // only when a purchase was returned; it is wrapped in a one-element list
                        // because consumePurchaseItem takes a list.
                        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (info != null) {
                                    ArrayList<IabPurchase> purchaseList = new ArrayList<IabPurchase>();
                                    purchaseList.add(info);

                                    GalvanoIabService.getInstance().consumePurchaseItem(purchaseList);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Runs on the calling thread and forwards straight to the service's stopService.
     */
    public static void stopService() {
        JoypleLogger.v("[BillingPlugin] stopService()");

        GalvanoIabService.getInstance().stopService();
    }

    /**
     * Lets the host activity pass activity results to the billing service; the returned boolean is
     * the service's answer from handleActivityResult.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return GalvanoIabService.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps every character that is not a digit, whitespace, period or comma, in order, so
     * "$1,234.56" yields "$" and "US$ 4.99" yields "US$". A price made only of digits and
     * separators yields an empty string.
     */
    private static String getCurrency(String googlePrice){

        StringBuilder sb = new StringBuilder("");

        String regex = "[^0-9\\s.,]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(googlePrice);
        while(m.find()){
            sb.append(m.group());
        }

        return sb.toString();


    }

}

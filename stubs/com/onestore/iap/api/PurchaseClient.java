/*
 * Stand-in for OneStore's in-app purchase client (com.onestore.iap.api), the members the OneStore
 * services call: connect, the API version check, item and purchase queries, the purchase screen
 * (PaymentActivity, whose result the host hands to handlePurchaseData) and consuming. It sells the
 * catalog of standin.Market, with "subs" items as OneStore's "auto" type and prices in whole won.
 * Answers come on the main looper.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.Market;

/**
 * Answers every call from the in-memory standin.Market catalog and posts each result to the main
 * looper; the real client binds to the OneStore service app instead.
 */
public class PurchaseClient {
    public static final String PRODUCT_TYPE_INAPP = "inapp";
    public static final String PRODUCT_TYPE_AUTO = "auto";

    public enum IapResult {
        RESULT_OK(0), RESULT_USER_CANCELED(1), RESULT_SERVICE_UNAVAILABLE(2), RESULT_ITEM_NOT_OWNED(8), RESULT_NEED_UPDATE(11);

        private final int code;

        IapResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return name();
        }
    }

    public interface ServiceConnectionListener {
        void onConnected();
    }

    public interface BillingSupportedListener {
        void onSuccess();

        void onError(IapResult result);
    }

    public interface QueryProductsListener {
        void onSuccess(List<ProductDetail> productDetails);

        void onError(IapResult result);
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);

        void onError(IapResult result);
    }

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);
    }

    public interface ConsumeListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);
    }

    /** The API versions this store app answers. */
    private static final int OLDEST_API_VERSION = 4, NEWEST_API_VERSION = 5;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;
    private PurchaseFlowListener purchaseFlowListener;

    public PurchaseClient(Context context) {
        this.context = context;
    }

    public void connect(final ServiceConnectionListener listener) {
        // Connecting always succeeds here, at once, with no store app to bind; the real client
        // binds to the OneStore service and can report a disconnect or a needed update instead.
        connected = true;
        main.post(listener::onConnected);
    }

    public void terminate() {
        connected = false;
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        final IapResult result = !connected ? IapResult.RESULT_SERVICE_UNAVAILABLE
                : apiVersion < OLDEST_API_VERSION || apiVersion > NEWEST_API_VERSION ? IapResult.RESULT_NEED_UPDATE
                : IapResult.RESULT_OK;
        main.post(() -> {
            if (result == IapResult.RESULT_OK) listener.onSuccess();
            else listener.onError(result);
        });
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType, final QueryProductsListener listener) {
        final List<ProductDetail> found = new ArrayList<>();
        for (String productId : productIds) {
            Market.Item item = Market.catalog.get(productId);
            if (item == null || !type(item.type).equals(productType)) continue;
            found.add(new ProductDetail(json("productId", productId, "type", productType,
                    "price", String.valueOf(item.priceMicros / 1000000), "title", item.title)));
        }
        answer(() -> listener.onSuccess(found), listener::onError);
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        final List<PurchaseData> found = new ArrayList<>();
        for (Market.Purchase purchase : Market.owned(PRODUCT_TYPE_AUTO.equals(productType) ? "subs" : "inapp")) {
            found.add(new PurchaseData(purchaseJson(context, purchase)));
        }
        answer(() -> listener.onSuccess(found, productType), listener::onError);
    }

    /** Opens the purchase screen for the host's activity; its result goes to handlePurchaseData. */
    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String devPayload,
                                        PurchaseFlowListener listener) {
        purchaseFlowListener = listener;
        activity.startActivityForResult(new Intent(activity, PaymentActivity.class)
                .putExtra(PaymentActivity.PRODUCT_ID, productId)
                .putExtra(PaymentActivity.DEVELOPER_PAYLOAD, devPayload), requestCode);
    }

    /** Reads a paid screen's result; false when it holds no purchase. */
    public boolean handlePurchaseData(Intent data) {
        // No signature is checked here, and the purchase JSON carries none; the real client is
        // built with the app's public key and verifies the purchase signature with it.
        PurchaseFlowListener listener = purchaseFlowListener;
        purchaseFlowListener = null;
        String json = data == null ? null : data.getStringExtra(PaymentActivity.PURCHASE_DATA);
        if (listener == null || json == null) return false;
        listener.onSuccess(new PurchaseData(json));
        return true;
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        final boolean consumed = connected && Market.consume(purchaseData.getPurchaseToken());
        main.post(() -> {
            if (consumed) listener.onSuccess(purchaseData);
            else listener.onError(connected ? IapResult.RESULT_ITEM_NOT_OWNED : IapResult.RESULT_SERVICE_UNAVAILABLE);
        });
    }

    private void answer(Runnable success, java.util.function.Consumer<IapResult> error) {
        final boolean ok = connected;
        main.post(() -> {
            if (ok) success.run();
            else error.accept(IapResult.RESULT_SERVICE_UNAVAILABLE);
        });
    }

    static String type(String marketType) {
        return "subs".equals(marketType) ? PRODUCT_TYPE_AUTO : PRODUCT_TYPE_INAPP;
    }

    static String purchaseJson(Context context, Market.Purchase purchase) {
        return json("orderId", purchase.orderId, "packageName", context.getPackageName(), "productId", purchase.sku,
                "purchaseTime", purchase.time, "purchaseId", purchase.token, "purchaseToken", purchase.token,
                "developerPayload", purchase.payload, "purchaseState", 0);
    }

    private static String json(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
            return json.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for Google Play billing (com.android.billingclient.api), the members GoogleIabService
 * calls: the client that connects, lists items and owned purchases, runs a purchase and consumes
 * it. It sells the catalog of standin.Market; a purchase ends cancelled unless a test's own call
 * paid it (Market.payNext). Answers come on the main looper, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Market;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Connecting always succeeds: ready is set at once, before the OK callback runs, and no
        // service is bound, unlike the real client, which can fail to connect.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> found = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                Market.Item item = Market.catalog.get(sku);
                if (item == null || !item.type.equals(params.getSkuType())) continue;
                found.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", item.type)
                        .put("price", item.formattedPrice()).put("price_amount_micros", item.priceMicros)
                        .put("price_currency_code", item.currency).put("title", item.title)
                        .put("description", item.description).toString()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> detailsListener.onSkuDetailsResponse(result(code), code == BillingResponseCode.OK ? found : null));
    }

    /** The purchases of a type that the account still holds unconsumed. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        List<Purchase> purchases = new ArrayList<>();
        for (Market.Purchase purchase : Market.owned(skuType)) {
            purchases.add(purchase(purchase));
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }

    /** Shows the purchase screen; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        // The activity is ignored and no screen appears; Market.buy settles the outcome before
        // this returns, and an unpaid purchase is reported as USER_CANCELED.
        final Market.Purchase paid = Market.buy(params.getSkuDetails().getSku(), params.getDeveloperPayload());
        main.post(() -> {
            if (paid == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase(paid)));
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        // When not connected, this stub answers ITEM_NOT_OWNED, where the real client answers
        // SERVICE_DISCONNECTED.
        final boolean consumed = ready && Market.consume(params.getPurchaseToken());
        main.post(() -> consumeListener.onConsumeResponse(
                result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }

    private Purchase purchase(Market.Purchase purchase) {
        try {
            // Every purchase here carries purchaseState 0 and no signature, unlike the real
            // client's signed purchases.
            return new Purchase(new JSONObject().put("orderId", purchase.orderId)
                    .put("packageName", context.getPackageName()).put("productId", purchase.sku)
                    .put("purchaseTime", purchase.time).put("purchaseState", 0)
                    .put("developerPayload", purchase.payload).put("purchaseToken", purchase.token)
                    .put("autoRenewing", SkuType.SUBS.equals(purchase.type)).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response " + code);
    }
}

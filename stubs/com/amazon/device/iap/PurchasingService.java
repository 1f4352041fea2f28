/*
 * Stand-in for Amazon in-app purchasing (com.amazon.device.iap), the members AmazonIabService and
 * AmazonPurchasingListener call: the service that answers each request through the registered
 * PurchasingListener, on the main looper. It sells the catalog of standin.Market ("inapp" items as
 * consumables, "subs" as subscriptions); a purchase fails unless a test's own call paid it
 * (Market.payNext). Purchase updates list what the market holds unfulfilled.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import standin.Market;

public class PurchasingService {
    /** Purchases here are never real. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData("amzn1.account." + System.nanoTime());
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        // Always SUCCESSFUL here; the real service can answer FAILED.
        return answer(id -> listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER)));
    }

    public static RequestId getProductData(Set<String> skus) {
        final Map<String, Product> products = new LinkedHashMap<>();
        for (String sku : skus) {
            Market.Item item = Market.catalog.get(sku);
            if (item != null) {
                products.put(sku, new Product(sku, type(item.type), item.formattedPrice(), item.title, item.description));
            }
        }
        return answer(id -> listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
    }

    public static RequestId purchase(final String sku) {
        final Market.Item item = Market.catalog.get(sku);
        final Market.Purchase paid = item == null ? null : Market.buy(sku, "");
        return answer(id -> {
            PurchaseResponse.RequestStatus status = item == null ? PurchaseResponse.RequestStatus.INVALID_SKU
                    : paid == null ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL;
            listener.onPurchaseResponse(new PurchaseResponse(id, status, paid == null ? null : receipt(paid)));
        });
    }

    /** The receipts the market holds unfulfilled: all of them, whether reset or not. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // The real service returns only receipts newer than the last call when reset is false;
        // this stub ignores reset.
        final List<Receipt> receipts = new ArrayList<>();
        for (String type : new String[] {"inapp", "subs"}) {
            for (Market.Purchase purchase : Market.owned(type)) receipts.add(receipt(purchase));
        }
        return answer(id -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts)));
    }

    /** The game has delivered the item: the market no longer holds the purchase. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) Market.consume(receiptId);
    }

    private static RequestId answer(final Consumer<RequestId> response) {
        final RequestId id = new RequestId();
        MAIN.post(() -> response.accept(id));
        return id;
    }

    private static ProductType type(String marketType) {
        return "subs".equals(marketType) ? ProductType.SUBSCRIPTION : ProductType.CONSUMABLE;
    }

    private static Receipt receipt(Market.Purchase purchase) {
        return new Receipt(purchase.token, purchase.sku, type(purchase.type), purchase.time);
    }
}

/*
 * Stand-in for Amazon in-app purchasing (com.amazon.device.iap), the members AmazonIabService and
 * AmazonPurchasingListener call: the receipt of a purchase.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no cancel date or isCanceled, both of which the Amazon SDK's receipt has.
 */
public class Receipt {
    private final String receiptId, sku;
    private final ProductType productType;
    private final long purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, long purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("receiptId", receiptId).put("sku", sku)
                .put("itemType", productType.name()).put("purchaseDate", purchaseDate);
    }
}

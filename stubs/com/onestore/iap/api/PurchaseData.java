/*
 * Stand-in for OneStore's in-app purchase client (com.onestore.iap.api): a purchase as its JSON.
 */
package com.onestore.iap.api;

import org.json.JSONObject;

public class PurchaseData {
    private final String originalJson;

    public PurchaseData(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        try {
            return new JSONObject(originalJson).optString("purchaseToken");
        } catch (Exception e) {
            return "";
        }
    }
}

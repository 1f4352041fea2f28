/*
 * Stand-in for OneStore's in-app purchase client (com.onestore.iap.api): an item's details as their
 * JSON (productId, type, price in won, title).
 */
package com.onestore.iap.api;

public class ProductDetail {
    private final String originalJson;

    ProductDetail(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}

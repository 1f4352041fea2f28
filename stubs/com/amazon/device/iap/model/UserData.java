/*
 * Stand-in for Amazon in-app purchasing (com.amazon.device.iap), the members AmazonIabService and
 * AmazonPurchasingListener call: the signed-in Amazon user.
 */
package com.amazon.device.iap.model;

public class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}

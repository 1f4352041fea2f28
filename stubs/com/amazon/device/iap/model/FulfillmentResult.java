/*
 * Stand-in for Amazon in-app purchasing (com.amazon.device.iap), the members AmazonIabService and
 * AmazonPurchasingListener call: whether the game delivered a purchased item.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}

/*
 * Stand-in for Amazon in-app purchasing (com.amazon.device.iap), the members AmazonIabService and
 * AmazonPurchasingListener call: the kinds of item.
 */
package com.amazon.device.iap.model;

/**
 * The real enum also has ENTITLED.
 */
public enum ProductType {
    CONSUMABLE, SUBSCRIPTION
}

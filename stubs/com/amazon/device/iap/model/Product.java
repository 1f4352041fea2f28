/*
 * Stand-in for Amazon in-app purchasing (com.amazon.device.iap), the members AmazonIabService and
 * AmazonPurchasingListener call: an item for sale, its price as the buyer reads it ("$1.99").
 */
package com.amazon.device.iap.model;

public class Product {
    private final String sku, price, title, description;
    private final ProductType productType;

    public Product(String sku, ProductType productType, String price, String title, String description) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}

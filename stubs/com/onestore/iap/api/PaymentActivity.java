/*
 * Stand-in for OneStore's purchase screen: it buys the item from standin.Market and finishes at
 * once, RESULT_OK with the purchase's JSON when a test's own call paid it, else RESULT_CANCELED
 * (the buyer backed out).
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import standin.Market;

public class PaymentActivity extends Activity {
    static final String PRODUCT_ID = "productId";
    static final String DEVELOPER_PAYLOAD = "developerPayload";
    static final String PURCHASE_DATA = "purchaseData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Market.Purchase purchase = Market.buy(getIntent().getStringExtra(PRODUCT_ID), getIntent().getStringExtra(DEVELOPER_PAYLOAD));
        if (purchase == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(PURCHASE_DATA, PurchaseClient.purchaseJson(this, purchase)));
        }
        finish();
    }
}

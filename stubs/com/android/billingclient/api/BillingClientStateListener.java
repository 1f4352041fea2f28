/*
 * Stand-in for Google Play billing (com.android.billingclient.api), the members GoogleIabService
 * calls: the outcome of connecting.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}

/*
 * Supplies the IMarketInfo answers for the market enum ONESTORE: STORE billing type, market code
 * 2, and consumable purchases.
 */
package com.galvano.platform;

public class OneStore implements IMarketInfo {
    private static final int ONESTORE_MARKET_CODE = 2;

    @Override
    public boolean isConsumable() {
        return true;
    }

    @Override
    public BillingType billingType() {
        return BillingType.STORE;
    }

    @Override
    public int getMarketCode() {
        return ONESTORE_MARKET_CODE;
    }

    @Override
    public GameInfoManager.Market getMarket() {
        return GameInfoManager.Market.ONESTORE;
    }
}

/*
 * Supplies the IMarketInfo answers for the market enum MYCARD: WEB billing type, market code 21,
 * and non-consumable purchases.
 */
package com.galvano.platform;

public class MyCardStore implements IMarketInfo {
    private static final int MYCARD_MARKET_CODE = 21;

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public BillingType billingType() {
        return BillingType.WEB;
    }

    @Override
    public int getMarketCode() {
        return MYCARD_MARKET_CODE;
    }

    @Override
    public GameInfoManager.Market getMarket() {
        return GameInfoManager.Market.MYCARD;
    }
}

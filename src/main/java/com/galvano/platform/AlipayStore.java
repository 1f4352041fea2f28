/*
 * Market description for the ALIPAY market: store billing, market code 25, and purchases reported
 * as not consumable.
 */
package com.galvano.platform;

public class AlipayStore implements IMarketInfo {

    /**
     * Market.valueOf(25) maps this code back to ALIPAY.
     */
    private static final int ALIPAY_MARKET_CODE = 25;

    @Override
    public GameInfoManager.Market getMarket() {
        return GameInfoManager.Market.ALIPAY;
    }

    @Override
    public boolean isConsumable() {
        return false;
    }

    @Override
    public BillingType billingType() {
        return BillingType.STORE;
    }

    @Override
    public int getMarketCode() {
        return ALIPAY_MARKET_CODE;
    }
}

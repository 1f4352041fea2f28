/*
 * Market description for the AMAZON market: store billing, consumable purchases and market code
 * 27.
 */
package com.galvano.platform;

public class AmazonStore implements IMarketInfo {

    /**
     * Market.valueOf(27) maps this code back to AMAZON.
     */
    private static final int AMAZON_MARKET_CODE = 27;

    @Override
    public GameInfoManager.Market getMarket() {
        return GameInfoManager.Market.AMAZON;
    }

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
        return AMAZON_MARKET_CODE;
    }
}

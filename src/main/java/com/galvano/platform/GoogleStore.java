/*
 * Market description for the GOOGLE market: store billing, consumable purchases and market code 1.
 * GameInfoManager also falls back to it for any market without its own branch.
 */
package com.galvano.platform;

public class GoogleStore implements IMarketInfo {

    private static final int GOOGLE_MARKET_CODE = 1;

    @Override
    public GameInfoManager.Market getMarket() {
        return GameInfoManager.Market.GOOGLE;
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
        return GOOGLE_MARKET_CODE;
    }
}

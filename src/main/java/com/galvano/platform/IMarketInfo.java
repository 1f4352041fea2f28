package com.galvano.platform;

/**
 * The market a game sells through (GameInfoManager.Market) and how it bills.
 */
public interface IMarketInfo {
    enum BillingType {
        STORE,
        WEB,
    }

    GameInfoManager.Market getMarket();

    boolean isConsumable();

    BillingType billingType();

    int getMarketCode();
}

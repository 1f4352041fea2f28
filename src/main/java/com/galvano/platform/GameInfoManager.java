/*
 * Holds the game's configuration for the process: game code, publisher, client secret, app version
 * name and a market description object chosen from the Market enum. Galvano fills the shared
 * instance once through the five-argument initialize and then reads it through package-private
 * getters. The market getters delegate to the IMarketInfo object, so an initialize overload or
 * setMarket has to run first or they throw NullPointerException.
 */
package com.galvano.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GameInfoManager {

    public static enum Publisher {
        GALVANO,
        KAKAO,
    }

    public static enum Market {
        GOOGLE,
        ONESTORE,
        NAVER,
        MYCARD,
        ALIPAY,
        AMAZON,
        ;

        /**
         * Maps a numeric market code to a constant. Unknown codes such as 3 or -1 become GOOGLE,
         * and only 100 gives NAVER.
         */
        public static Market valueOf(int market) {
            Market marketType = null;
            switch(market) {
                case 1:
                    marketType = GOOGLE;
                    break;
                case 2:
                    marketType = ONESTORE;
                    break;
                case 21:
                    marketType = MYCARD;
                    break;
                case 25:
                    marketType = ALIPAY;
                    break;
                case 27:
                    marketType = AMAZON;
                    break;
                case 100:
                    marketType = NAVER;
                    break;
                default:
                    marketType = GOOGLE;
                    break;
            }

            return marketType;
        }
    }

    private static final class GameInfoManagerHolder {
        public static final GameInfoManager instance = new GameInfoManager();
    }

    /**
     * Package-private, so only classes in com.galvano.platform reach the shared instance; because
     * the constructor is public, other code can still create separate instances that do not share
     * this state.
     */
    static GameInfoManager getInstance() {
        return GameInfoManagerHolder.instance;
    }

    private int gameCode;

    private Publisher publisher = null;

    private String clientSecret;

    private String gameVer;

    //개발 진행 시 각 마켓 정보를 이 API에서 처리하도록 클래스 추가 필요!!
    private IMarketInfo marketInfo;

    /**
     * Defaults mark the state as unconfigured: game code -1, empty secret and version, and no
     * market object yet.
     */
    public GameInfoManager() {
        gameCode = -1;
        clientSecret = "";
        gameVer = "";
    }

    /**
     * The shorter overloads leave clientSecret and gameVer at their previous values.
     */
    void initialize(int gameCode, Publisher publisher, Market market) {
        this.gameCode = gameCode;
        this.publisher = publisher;
        this.marketInfo = createMarketInfo(market);
    }

    void initialize(int gameCode, Publisher publisher, Market market, String clientSecret) {
        this.gameCode = gameCode;
        this.publisher = publisher;
        this.marketInfo = createMarketInfo(market);
        this.clientSecret = clientSecret;
    }

    /**
     * Reads versionName from the app's own package. If the lookup throws, gameVer becomes empty,
     * and the other fields are already assigned because the early return comes after them.
     */
    void initialize(int gameCode, Publisher publisher, Market market, String clientSecret, Context context) {
        this.gameCode = gameCode;
        this.publisher = publisher;
        this.marketInfo = createMarketInfo(market);
        this.clientSecret = clientSecret;

        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            this.gameVer = "";
            return;
        }

        this.gameVer = pInfo.versionName;
    }

    void setGameCode(int gameCode) {
        this.gameCode = gameCode;
    }

    void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    /**
     * Replaces the market description. A null market throws NullPointerException from equals, and
     * markets without their own branch get a GoogleStore.
     */
    void setMarket(Market market) {
        if(market.equals(Market.GOOGLE)) {
            this.marketInfo = new GoogleStore();
        } else if(market.equals(Market.ONESTORE)) {
            this.marketInfo = new OneStore();
        } else if(market.equals(Market.MYCARD)) {
            this.marketInfo = new MyCardStore();
        } else if(market.equals(Market.ALIPAY)) {
            this.marketInfo = new AlipayStore();
        } else if(market.equals(Market.AMAZON)) {
            this.marketInfo = new AmazonStore();
        } else {
            this.marketInfo = new GoogleStore();    //최소 동작 보장용 default
        }
    }

    void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    void setGameVer(String gameVer) {
        this.gameVer = gameVer;
    }

    int getGameCode() {
        return gameCode;
    }

    Publisher getPublisher() {
        return publisher;
    }

    Market getMarket() {
        return this.marketInfo.getMarket();
    }

    String getClientSecret() {
        return clientSecret;
    }

    int getMarketCode() {
        return this.marketInfo.getMarketCode();
    }

    IMarketInfo.BillingType getBillingType() {
        return this.marketInfo.billingType();
    }

    boolean getMarketConsumable() {
        return this.marketInfo.isConsumable();
    }

    int getMarketCode(Market market) {
        return this.marketInfo.getMarketCode();
    }

    String getGameVer() {
        return gameVer;
    }

    /**
     * Same mapping as setMarket, but returns a new object without storing it; each initialize
     * overload stores the result.
     */
    IMarketInfo createMarketInfo(Market market) {
        IMarketInfo marketInfo;
        if(market.equals(Market.GOOGLE)) {
            marketInfo = new GoogleStore();
        } else if(market.equals(Market.MYCARD)) {
            marketInfo = new MyCardStore();
        } else if(market.equals(Market.ONESTORE)) {
            marketInfo = new OneStore();
        } else if (market.equals(Market.ALIPAY)) {
            marketInfo = new AlipayStore();
        } else if (market.equals(Market.AMAZON)) {
            marketInfo = new AmazonStore();
        } else {
            marketInfo = new GoogleStore();    //최소 동작 보장용 default
        }

        return marketInfo;
    }
}

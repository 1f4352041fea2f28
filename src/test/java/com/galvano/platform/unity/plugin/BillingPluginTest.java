/*
 * Runs BillingPlugin's Unity entry points against a local PlatformServer and a scripted Market for
 * the GOOGLE and ONESTORE markets, and MYCARD in one case. start() resets billing and the market,
 * makes a new host activity, sets the market and its manifest meta-data, waits for the server
 * lookup, signs a fresh user key in and stocks the catalog before calling Init, and every test
 * begins with it. Purchases go through buy(), which on markets other than GOOGLE runs the purchase
 * screen and hands its result back. Orders and receipts are read straight from the server's
 * billing store, filtered to the current user.
 */
package com.galvano.platform.unity.plugin;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.SECRET;
import static com.galvano.TestSupport.await;
import static com.galvano.TestSupport.unityAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.TestSupport;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.core.JoypleStatusManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import standin.BillingServer;
import standin.Market;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {
    private static final GameInfoManager.Market[] MARKETS = {GameInfoManager.Market.GOOGLE, GameInfoManager.Market.ONESTORE};
    /** One server for the class: the billing paths keep the host they were first built with. */
    private static PlatformServer server;
    /**
     * Counter shared by user keys and callback ids; it is static, so values stay unique across the
     * test instances JUnit creates.
     */
    private static int calls;
    private Activity host;
    private String user;

    @Before
    public void setUp() throws Exception {
        // Created on first use only, so every test in the class talks to the same server.
        if (server == null) server = TestSupport.server();
    }

    /** Configures the game for the market, finds the servers, signs the user in and starts billing. */
    private JSONObject start(GameInfoManager.Market market, Integer oneStoreApiVersion) throws Exception {
        // Stops any billing left running by the previous start or test before the market is
        // cleared.
        BillingPlugin.stopService();
        Market.clear();
        host = TestSupport.host();
        Galvano.configureWithGlobalGameInfo(host, SECRET, GAME_CODE, market, LogLevel.DEBUG);
        Bundle metaData = new Bundle(); // the game's manifest meta-data, the OneStore version among them
        // The unrelated key is always present, so the ONESTORE check sees a non-empty bundle that
        // still lacks the version.
        metaData.putString("com.example.other", "x");
        if (oneStoreApiVersion != null) metaData.putInt("iap:api_version", oneStoreApiVersion);
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = metaData;
        AtomicBoolean found = new AtomicBoolean();
        // The lookup answers asynchronously and only success is marked, so a failed lookup leaves
        // the await below waiting.
        Galvano.requestGlobalServerInfo(server.url("/branch"), new GalvanoEventReceiver() {
            public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
                found.set(true);
            }

            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
            }
        });
        await(found::get);
        user = "user-" + ++calls;
        // A fresh key for each start keeps this start's orders apart from earlier ones on the
        // shared server.
        Galvano.getInstance().setLoginedUserKey(user);
        boolean won = market == GameInfoManager.Market.ONESTORE;
        // Prices are in millionths: 1,990,000 shows as 1.99 USD on GOOGLE and 1,200,000,000 as
        // 1200 KRW on ONESTORE, as the catalog test asserts.
        Market.item("gem", "inapp", "Gems", "A pile of gems", won ? 1_200_000_000L : 1_990_000L, won ? "KRW" : "USD");
        Market.item("pass", "subs", "Pass", "A month of extras", won ? 5_500_000_000L : 4_990_000L, won ? "KRW" : "USD");
        // A zero-price item that serves as the promotion.
        Market.item("promo", "inapp", "Gift", "A gift", 0, won ? "KRW" : "USD");
        return call(BillingPlugin::Init);
    }

    private JSONObject call(Consumer<String> unityCall) {
        String callbackId = "cb-" + ++calls;
        unityCall.accept(callbackId);
        return unityAnswer(callbackId);
    }

    /** A purchase; on markets with a purchase screen, the screen's result goes back as the game's activity hands it on. */
    private JSONObject buy(String sku) throws Exception {
        String callbackId = "cb-" + ++calls;
        BillingPlugin.BuyItem(callbackId, sku, 300, "Gems", "", false);
        // On GOOGLE the purchase answers without a screen, so only the other markets take this
        // branch.
        if (Galvano.getMarket() != GameInfoManager.Market.GOOGLE) {
            await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            // Builds and creates the screen the SDK started, with its own intent; the result it
            // holds after onCreate is what gets handed on.
            Class<? extends Activity> screenClass = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            ShadowActivity screen = shadowOf(Robolectric.buildActivity(screenClass, started.intent).create().get());
            // The plugin must return true here, showing the request code was its own.
            assertTrue(BillingPlugin.onActivityResult(started.requestCode, screen.getResultCode(), screen.getResultIntent()));
        }
        return unityAnswer(callbackId);
    }

    private List<BillingServer.Order> orders() {
        List<BillingServer.Order> mine = new ArrayList<>();
        for (BillingServer.Order order : server.billing.orders.values()) {
            // Keeps only this start's user key, since the server holds every order made by the
            // class.
            if (order.userKey.equals(user)) mine.add(order);
        }
        return mine;
    }

    private static Map<String, String> receipt(JSONObject answer) {
        // Finds the order by the payment key in the answer; an answer without result gives an
        // empty key and a null lookup.
        return server.billing.orders.get(answer.optJSONObject("result").optString("payment_key")).receipt;
    }

    @Test
    public void initAnswersTheItemsAreTheMarketsCatalogAndStopServiceEndsIt() throws Exception {
        for (GameInfoManager.Market market : MARKETS) {
            assertEquals(market.name(), 1, start(market, 5).getInt("status"));
            // Unknown skus are dropped and the others keep their requested order.
            JSONObject known = call(id -> BillingPlugin.QueryInventory(id, "gem,nothing,pass"));
            assertEquals("gem,pass", known.getJSONObject("result").getString("item"));

            JSONObject items = call(id -> BillingPlugin.QueryInventoryItemInfo(id, "gem,nothing,pass")).getJSONObject("result");
            assertEquals(2, items.getInt("count"));
            JSONObject gem = items.getJSONObject("item0");
            JSONObject pass = items.getJSONObject("item1");
            assertEquals("Gems", gem.getString("title"));
            assertEquals("pass", pass.getString("product_id"));
            // GOOGLE gives numeric prices with a currency symbol; ONESTORE gives a string price
            // and type auto for the subscription.
            if (market == GameInfoManager.Market.GOOGLE) {
                assertEquals(1.99, gem.getDouble("price"), 0);
                assertEquals("USD", gem.getString("currency"));
                assertEquals("$", gem.getString("currency_symbol"));
                assertEquals("A month of extras", pass.getString("description"));
            } else {
                assertEquals("1200", gem.getString("price"));
                assertEquals("auto", pass.getString("type"));
                assertEquals("KRW", pass.getString("currency"));
            }
            BillingPlugin.stopService();
            // After stopService a query answers error 15 until Init runs again.
            assertEquals(15, call(id -> BillingPlugin.QueryInventory(id, "gem")).getInt("errorCode"));
        }
    }

    @Test
    public void aPurchaseEndsUnpaidUntilTheTestPaysThenItsReceiptIsSavedAndItIsConsumed() throws Exception {
        for (GameInfoManager.Market market : MARKETS) {
            start(market, 5);
            // Without payNext the market leaves the purchase unpaid, answering status 0 and code
            // 1, yet an order with no receipt is already on the server.
            JSONObject unpaid = buy("gem");
            assertEquals(market.name(), 0, unpaid.getInt("status"));
            assertEquals(1, unpaid.getInt("errorCode"));
            assertEquals(1, orders().size());
            assertEquals(null, orders().get(0).receipt);

            // Only the next purchase is paid; its receipt carries the user, the sku and the price
            // in display units.
            Market.payNext();
            JSONObject paid = buy("gem");
            assertEquals(1, paid.getInt("status"));
            Map<String, String> receipt = receipt(paid);
            assertEquals(user, receipt.get("userkey"));
            assertEquals("gem", receipt.get("product_id"));
            assertEquals(market == GameInfoManager.Market.GOOGLE ? "1.99" : "1200", receipt.get("product_price"));
            // The bought inapp item is consumed in the background, so the test waits until the
            // market holds none.
            await(() -> Market.owned("inapp").isEmpty());
        }
    }

    @Test
    public void restoreItemsGivesThePaidKeysWithoutAReceipt() throws Exception {
        start(GameInfoManager.Market.GOOGLE, null);
        // With nothing paid, the server's code comes back offset by -3000.
        JSONObject none = call(BillingPlugin::RestoreItems);
        assertEquals(0, none.getInt("status"));
        assertEquals(-3000 + BillingServer.NOT_RESTORE_PAY, none.getInt("errorCode"));

        buy("gem");
        buy("gem");
        buy("gem");
        HashSet<String> paid = new HashSet<>();
        // The first two orders are marked paid on the server directly; restore must return exactly
        // their keys, compared as a set so their order doesn't matter.
        for (BillingServer.Order order : orders().subList(0, 2)) {
            order.paid = true;
            paid.add(order.paymentKey);
        }
        JSONObject restored = call(BillingPlugin::RestoreItems);
        assertEquals(paid, new HashSet<>(List.of(restored.getJSONObject("result").getString("restore_keys").split(","))));
    }

    @Test
    public void initSavesWhatTheMarketStillHoldsAndAPromotionWaitsForGetPromotionItem() throws Exception {
        List<JoypleStatusManager.Status> statuses = new ArrayList<>();
        JoypleStatusManager.StatusCallback callback = statuses::add;
        JoypleStatusManager.getInstance().addStatusCallback(callback);
        try {
            for (GameInfoManager.Market market : MARKETS) {
                start(market, 5);
                JSONObject noPromotion = call(BillingPlugin::GetPromotionItem);
                assertEquals(market.name(), 0, noPromotion.getInt("status"));
                assertEquals(-1, noPromotion.getInt("errorCode"));

                buy("gem");
                String earlier = orders().get(0).paymentKey;
                // Leaves an owned gem whose payload joins the earlier payment key, user key and
                // sku with #, plus a promo with an empty payload.
                Market.grant("gem", earlier + "#" + user + "#gem");
                Market.grant("promo", "");
                statuses.clear();
                // Marks promo as a promotion item before Init runs again.
                BillingPlugin.SetPromotionItems("promo");
                BillingPlugin.stopService();
                assertEquals(1, call(BillingPlugin::Init).getInt("status"));
                // Init saves the gem's receipt to its earlier order and consumes the gem, leaving
                // only the promo owned until GetPromotionItem.
                await(() -> server.billing.orders.get(earlier).receipt != null && Market.owned("inapp").size() == 1);
                // Exactly one promotion status is posted per Init, and it is the same status on
                // ONESTORE.
                assertEquals(List.of(JoypleStatusManager.Status.BILLING_GOOGLE_PROMOTION), statuses);

                JSONObject promotion = call(BillingPlugin::GetPromotionItem);
                assertEquals(1, promotion.getInt("status"));
                assertEquals("promo", receipt(promotion).get("product_id"));
                await(() -> Market.owned("inapp").isEmpty());
            }
        } finally {
            // The callback is removed even when a check fails, since the status manager is a
            // singleton kept for the run.
            JoypleStatusManager.getInstance().removeStatusCallback(callback);
        }
    }

    @Test
    public void withoutASignedInUserBillingRefuses() throws Exception {
        start(GameInfoManager.Market.GOOGLE, null);
        // The key is emptied after Init, so the purchase itself must check for a user.
        Galvano.getInstance().setLoginedUserKey("");
        JSONObject buy = call(id -> BillingPlugin.BuyItem(id, "gem", 300, "Gems", "", false));
        assertEquals(-3600, buy.getInt("errorCode"));
        BillingPlugin.stopService();
        JSONObject init = call(BillingPlugin::Init);
        assertEquals(0, init.getInt("status"));
        assertEquals(-3600, init.getInt("errorCode"));
        // Init without a user key answers -3600 with this message.
        assertEquals("BILLING_ERROR_INITIALIZE_NOT_USERKEY", init.getString("errorMessage"));
    }

    @Test
    public void myCardAnswersItsQueryAndPaysWithTheAuthCodeTheServerIssued() throws Exception {
        assertEquals(1, start(GameInfoManager.Market.MYCARD, null).getInt("status"));
        // MYCARD answers the query with an empty item list.
        assertEquals("", call(id -> BillingPlugin.QueryInventory(id, "gem")).getJSONObject("result").getString("item"));
        Market.payNext();
        JSONObject paid = buy("gem");
        assertEquals(1, paid.getInt("status"));
        assertEquals("gem", receipt(paid).get("product_id"));
        // The receipt's order id starts with MC.
        assertTrue(receipt(paid).get("order_id").startsWith("MC"));
    }

    @Test
    public void oneStoreNeedsTheApiVersionInTheManifest() throws Exception {
        // Without an api version in the meta-data, ONESTORE Init answers code 3 with a message
        // naming the missing key.
        JSONObject init = start(GameInfoManager.Market.ONESTORE, null);
        assertEquals(0, init.getInt("status"));
        assertEquals(3, init.getInt("errorCode"));
        assertTrue(init.getString("errorMessage").startsWith("Not exist iap:api_version meta data."));
    }
}

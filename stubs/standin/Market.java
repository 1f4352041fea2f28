/*
 * Stand-in for the markets' side of a sale, shared by the billing stand-ins in stubs/ (Google Play
 * billing, OneStore IAP, Amazon IAP, Alipay, MyCard): the catalog that a test or the example sets,
 * the purchases a market still holds until they are consumed, and MyCard's auth codes. Nothing is
 * paid by default: a purchase ends unpaid unless a test's own call (payNext) paid it beforehand.
 */
package standin;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Market {
    /** An item for sale; type is "inapp" or "subs". */
    public static class Item {
        public final String sku, type, title, description, currency;
        public final long priceMicros;

        Item(String sku, String type, String title, String description, long priceMicros, String currency) {
            this.sku = sku;
            this.type = type;
            this.title = title;
            this.description = description;
            this.priceMicros = priceMicros;
            this.currency = currency;
        }

        /** The amount in the currency's units, as a plain number: 1990000 USD micros give "1.99". */
        public String amount() {
            return BigDecimal.valueOf(priceMicros, 6).stripTrailingZeros().toPlainString();
        }

        /** The amount as a buyer reads it: "$1.99". */
        public String formattedPrice() {
            // Always US formatting here, whereas Google Play formats a price for the buyer's own
            // locale.
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            Currency unit = Currency.getInstance(currency);
            format.setCurrency(unit);
            format.setMinimumFractionDigits(unit.getDefaultFractionDigits());
            format.setMaximumFractionDigits(unit.getDefaultFractionDigits());
            return format.format(BigDecimal.valueOf(priceMicros, 6));
        }
    }

    /** A paid purchase the market holds; payload is what the game handed to the purchase. */
    public static class Purchase {
        public final String sku, type, payload;
        public final String orderId = "ORD." + PlatformServer.randomText(16);
        public final String token = PlatformServer.randomText(32);
        public final long time = System.currentTimeMillis();

        Purchase(String sku, String type, String payload) {
            this.sku = sku;
            this.type = type;
            this.payload = payload;
        }
    }

    public static final Map<String, Item> catalog = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Map<String, String> tradeSeqs = new ConcurrentHashMap<>();
    private static boolean payNext;

    public static synchronized void item(String sku, String type, String title, String description, long priceMicros, String currency) {
        catalog.put(sku, new Item(sku, type, title, description, priceMicros, currency));
    }

    /** The test's own call: the next purchase is paid. */
    public static synchronized void payNext() {
        payNext = true;
    }

    /** Whether the purchase now on screen is paid; the mark pays one purchase only. */
    public static synchronized boolean takePaid() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }

    /** A purchase of a catalog item; null when it ends unpaid or the item is unknown. */
    public static synchronized Purchase buy(String sku, String payload) {
        Item item = catalog.get(sku);
        if (item == null || !takePaid()) return null;
        return grant(sku, payload);
    }

    /** The test's own call for a purchase made outside the game (a promotion code, say). */
    public static synchronized Purchase grant(String sku, String payload) {
        Purchase purchase = new Purchase(sku, catalog.get(sku).type, payload);
        owned.add(purchase);
        return purchase;
    }

    public static synchronized List<Purchase> owned(String type) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.type.equals(type)) found.add(purchase);
        }
        return found;
    }

    public static synchronized boolean consume(String token) {
        return owned.removeIf(purchase -> purchase.token.equals(token));
    }

    /** MyCard's auth code for the game's trade (the platform server asks for it). */
    public static String authorize(String tradeSeq) {
        String authCode = PlatformServer.randomText(24);
        tradeSeqs.put(authCode, tradeSeq);
        return authCode;
    }

    public static String tradeSeq(String authCode) {
        return tradeSeqs.get(authCode);
    }

    public static synchronized void clear() {
        catalog.clear();
        owned.clear();
        payNext = false;
    }
}

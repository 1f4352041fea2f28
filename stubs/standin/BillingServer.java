/*
 * Stand-in for the platform's billing server, served by PlatformServer (its "bill" host): market
 * info, payment keys, receipts (kept per user and order; a repeated order is refused), the
 * subscription check and the list of paid keys without a receipt. Its own errors use the billing
 * server's codes (-1xx and -4xx), which the SDK reads as -31xx and -34xx.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingServer {
    public static final int NOT_EXISTS_MARKET = -102;
    public static final int NOT_EXISTS_PAYMENT_KEY = -103;
    public static final int DUPLICATE_PAYMENT_KEY = -104;
    public static final int DUPLICATE_ORDER_ID = -107;
    public static final int NOT_RESTORE_PAY = -109;
    public static final int NOT_EXISTS_RECEIPT = -111;
    public static final int INVALID_PAYMENT_KEY_OWNER = -114;
    public static final int SUBSCRIPTION_DUPLICATE_RECEIPT = -419;

    /** Google, OneStore, MyCard, Alipay, Amazon. */
    private static final List<Integer> MARKETS = Arrays.asList(1, 2, 21, 25, 27);
    private static final int MYCARD = 21, ALIPAY = 25;

    /** A payment key issued to a user, and the receipt saved for it. */
    public static class Order {
        public final int gameCode, marketCode;
        public final String paymentKey, userKey, extraData;
        /** The market told the server that the key was paid (tests tell it for the market). */
        public volatile boolean paid;
        /** The receipt call's parameters, once saved. */
        public volatile Map<String, String> receipt;

        Order(int gameCode, int marketCode, String paymentKey, String userKey, String extraData) {
            this.gameCode = gameCode;
            this.marketCode = marketCode;
            this.paymentKey = paymentKey;
            this.userKey = userKey;
            this.extraData = extraData;
        }
    }

    /** Every order, by payment key. */
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<Integer, KeyPair> alipayKeys = new ConcurrentHashMap<>();
    private final PlatformServer server;

    BillingServer(PlatformServer server) {
        this.server = server;
        server.route("/payment/market.json", this::marketInfo);
        server.route("/payment/token.json", this::paymentKey);
        server.route("/payment/receipt.json", this::saveReceipt);
        server.route("/payment/subscription.json", this::subscriptionCheck);
        server.route("/payment/restore.json", this::restoreList);
    }

    private PlatformServer.Game game(PlatformServer.Call call) throws PlatformServer.Failure {
        String secret = call.param("client_secret");
        for (PlatformServer.Game game : server.games.values()) {
            if (game.clientSecret.equals(secret)) return game;
        }
        throw new PlatformServer.Failure(PlatformServer.INVALID_CLIENT_SECRET, "INVALID_CLIENT_SECRET");
    }

    private static int market(PlatformServer.Call call) throws PlatformServer.Failure {
        try {
            int market = Integer.parseInt(call.param("market_code"));
            if (MARKETS.contains(market)) return market;
        } catch (NumberFormatException ignored) {
        }
        throw new PlatformServer.Failure(NOT_EXISTS_MARKET, "NOT_EXISTS_MARKET");
    }

    /** Alipay's app id and RSA private key (PKCS#8) come encrypted with the game's key info. */
    private JSONObject marketInfo(PlatformServer.Call call) throws Exception {
        PlatformServer.Game game = game(call);
        JSONObject info = new JSONObject();
        int market = market(call);
        if (market == ALIPAY) {
            KeyPair keys = alipayKeys.computeIfAbsent(game.gameCode, code -> {
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    return generator.generateKeyPair();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            info.put("appid", game.encrypt("2021" + game.gameCode))
                    .put("appsecret", game.encrypt(Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded())))
                    .put("callbackurl", server.url("/payment/alipay/" + game.gameCode))
                    .put("service_status", 1);
        } else if (market == MYCARD) {
            info.put("weburl", server.url("/payment/mycard/" + game.gameCode));
        }
        return new JSONObject().put("market_info", info);
    }

    /** A new key for the user; MyCard's answer adds the auth code MyCard issued for the trade. */
    private JSONObject paymentKey(PlatformServer.Call call) throws Exception {
        PlatformServer.Game game = game(call);
        int market = market(call);
        Order order = new Order(game.gameCode, market, PlatformServer.randomText(20), call.param("userkey"),
                call.param("extra_data", ""));
        orders.put(order.paymentKey, order);
        JSONObject answer = new JSONObject().put("payment_key", order.paymentKey);
        if (market == MYCARD) answer.put("auth_code", Market.authorize(order.paymentKey));
        return answer;
    }

    private JSONObject saveReceipt(PlatformServer.Call call) throws Exception {
        PlatformServer.Game game = game(call);
        market(call);
        Order order = orders.get(call.param("payment_key"));
        if (order == null || order.gameCode != game.gameCode) {
            throw new PlatformServer.Failure(NOT_EXISTS_PAYMENT_KEY, "NOT_EXISTS_PAYMENT_KEY");
        }
        String userKey = call.param("userkey");
        if (!order.userKey.equals(userKey)) {
            throw new PlatformServer.Failure(INVALID_PAYMENT_KEY_OWNER, "INVALID_PAYMENT_KEY_OWNER");
        }
        String orderId = call.param("order_id");
        synchronized (orders) {
            for (Order saved : orders.values()) {
                if (saved.receipt != null && saved.gameCode == game.gameCode && saved.userKey.equals(userKey)
                        && orderId.equals(saved.receipt.get("order_id"))) {
                    if ("true".equals(call.param("is_subscription", "false"))) {
                        throw new PlatformServer.Failure(SUBSCRIPTION_DUPLICATE_RECEIPT, "SUBSCRIPTION_DUPLICATE_RECEIPT");
                    }
                    throw new PlatformServer.Failure(DUPLICATE_ORDER_ID, "DUPLICATE_ORDER_ID");
                }
            }
            if (order.receipt != null) {
                throw new PlatformServer.Failure(DUPLICATE_PAYMENT_KEY, "DUPLICATE_PAYMENT_KEY");
            }
            order.receipt = call.params;
            order.paid = true;
        }
        return new JSONObject().put("payment_key", order.paymentKey).put("order_id", orderId)
                .put("product_id", call.param("product_id", ""));
    }

    /** The saved subscription whose market receipt (purchase token) is transaction_id. */
    private JSONObject subscriptionCheck(PlatformServer.Call call) throws Exception {
        PlatformServer.Game game = game(call);
        String userKey = call.param("userkey");
        String transactionId = call.param("transaction_id");
        for (Order order : orders.values()) {
            Map<String, String> receipt = order.receipt;
            if (receipt != null && order.gameCode == game.gameCode && order.userKey.equals(userKey)
                    && transactionId.equals(receipt.get("receipt"))) {
                return new JSONObject().put("payment_key", order.paymentKey)
                        .put("order_id", receipt.get("order_id")).put("product_id", receipt.get("product_id"));
            }
        }
        throw new PlatformServer.Failure(NOT_EXISTS_RECEIPT, "NOT_EXISTS_RECEIPT");
    }

    /** The user's paid keys in this market without a receipt, as a JSON array's text. */
    private JSONObject restoreList(PlatformServer.Call call) throws Exception {
        PlatformServer.Game game = game(call);
        int market = market(call);
        String userKey = call.param("userkey");
        List<String> keys = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.gameCode == game.gameCode && order.marketCode == market && order.userKey.equals(userKey)
                    && order.paid && order.receipt == null) {
                keys.add(order.paymentKey);
            }
        }
        if (keys.isEmpty()) throw new PlatformServer.Failure(NOT_RESTORE_PAY, "NOT_RESTORE_PAY");
        return new JSONObject().put("payment_key", new JSONArray(keys).toString());
    }
}

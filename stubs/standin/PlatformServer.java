/*
 * Stand-in for the platform's servers (branch, common, account, content, billing and push hosts),
 * which cannot be had here: one JDK HTTP server on 127.0.0.1 and a free port, started in-process
 * by the tests and the example. Its branch answer points every host at itself. It keeps its state
 * in memory and computes each answer from the request, in the platform's envelope:
 * {"status":1, ...fields} or {"status":0,"error":{"errorCode":N,"errorType":"..."}}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {
    public static final int UNKNOWN_GAME = 1001;
    public static final int INVALID_CLIENT_SECRET = 1002;
    public static final int MISSING_PARAMETER = 1003;
    public static final int NOT_FOUND = 404;

    /** An answer of the server; throwing Failure gives the failure envelope. */
    public interface Route {
        JSONObject handle(Call call) throws Exception;
    }

    public static class Failure extends Exception {
        final int code;

        public Failure(int code, String type) {
            super(type);
            this.code = code;
        }
    }

    /** One request: its method, path, headers and parameters (query, form or JSON together). */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final com.sun.net.httpserver.Headers headers;

        Call(String method, String path, Map<String, String> params, com.sun.net.httpserver.Headers headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        public String header(String name) {
            String value = headers.getFirst(name);
            return value == null ? "" : value;
        }

        public String param(String name) throws Failure {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new Failure(MISSING_PARAMETER, "MISSING_" + name.toUpperCase());
            }
            return value;
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }
    }

    /** A game the server knows, with the key info that /key/info gives for its client secret. */
    public static class Game {
        public final int gameCode;
        public final String clientSecret;
        public final String iv = randomText(16);
        public final String key = randomText(32);
        public int webviewRotation = 1;
        public int helpdeskWebviewRotation = 1;

        Game(int gameCode, String clientSecret) {
            this.gameCode = gameCode;
            this.clientSecret = clientSecret;
        }

        /** What CryptUtil.deCrypt reads back: AES-128-CBC, key SHA-256(key + secret), Base64. */
        public String encrypt(String plain) throws Exception {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((key + clientSecret).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomText(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    public final Map<Integer, Game> games = new ConcurrentHashMap<>();
    public final PushServer push;
    /** Files served as they were put, by path (images such as a push message's caption). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        route("/branch", this::branch);
        route("/key/info", this::keyInfo);
        route("/policy/info", this::policyInfo);
        route("/community/url", this::communityUrl);
        accounts = new AccountRoutes(this);
        push = new PushServer(this);
        new ScreenProfileRoute(this);
    }

    /** The account and content servers' users, tokens and links. */
    public final AccountRoutes accounts;

    public static PlatformServer start() throws IOException {
        PlatformServer platformServer = new PlatformServer();
        platformServer.server.start();
        return platformServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's own address, which the branch answer gives for every host. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return base() + path;
    }

    public Game addGame(int gameCode, String clientSecret) {
        Game game = new Game(gameCode, clientSecret);
        games.put(gameCode, game);
        return game;
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public Game game(Call call) throws Failure {
        Game game;
        try {
            game = games.get(Integer.parseInt(call.param("gcode")));
        } catch (NumberFormatException e) {
            game = null;
        }
        if (game == null) throw new Failure(UNKNOWN_GAME, "UNKNOWN_GAME");
        return game;
    }

    public Game gameBySecret(Call call) throws Failure {
        String secret = call.param("c");
        for (Game game : games.values()) {
            if (game.clientSecret.equals(secret)) return game;
        }
        throw new Failure(INVALID_CLIENT_SECRET, "INVALID_CLIENT_SECRET");
    }

    private JSONObject branch(Call call) throws Exception {
        Game game = game(call);
        return new JSONObject()
                .put("account", base())
                .put("content", base())
                .put("sys", base())
                .put("bill", base())
                .put("push", base())
                .put("game_server", url("/game/" + game.gameCode))
                .put("game_cdn", url("/cdn/" + game.gameCode));
    }

    private JSONObject keyInfo(Call call) throws Exception {
        Game game = gameBySecret(call);
        return new JSONObject()
                .put("i", game.iv)
                .put("k", game.key)
                .put("t", 1)
                .put("webview_rotation", game.webviewRotation)
                .put("helpdesk_webview_rotation", game.helpdeskWebviewRotation);
    }

    private JSONObject policyInfo(Call call) throws Exception {
        Game game = game(call);
        return new JSONObject().put("url", url("/policy/" + game.gameCode + "?lan=" + call.param("lan", "en")
                + "&mcc=" + call.param("mcc", "")));
    }

    private JSONObject communityUrl(Call call) throws Exception {
        Game game = game(call);
        return new JSONObject().put("url", url("/community/" + game.gameCode + "?lan=" + call.param("lan", "en")));
    }

    private void serve(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            URI uri = exchange.getRequestURI();
            byte[] file = files.get(uri.getPath());
            if (file != null) {
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(uri.getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            } else if (contentType != null && contentType.startsWith("application/json")) {
                JSONObject json = new JSONObject(body);
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.get(key).toString());
                }
            }
            Route route = routes.get(uri.getPath());
            if (route == null) throw new Failure(NOT_FOUND, "NOT_FOUND");
            answer = route.handle(new Call(exchange.getRequestMethod(), uri.getPath(), params, exchange.getRequestHeaders())).put("status", 1);
        } catch (Failure failure) {
            answer = failure(failure.code, failure.getMessage());
        } catch (Exception e) {
            answer = failure(500, "SERVER_ERROR " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject failure(int code, String type) {
        try {
            return new JSONObject().put("status", 0)
                    .put("error", new JSONObject().put("errorCode", code).put("errorType", type));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

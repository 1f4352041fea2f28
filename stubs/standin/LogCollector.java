/*
 * Stand-in for the tracker's log collector (log-api.tracker.example and its QA twin
 * log-api-qa.tracker.example), which cannot be had here: a JDK HTTPS server on 127.0.0.1:443, with
 * the JVM's default TLS context (pom.xml points javax.net.ssl.keyStore and trustStore at
 * collector.p12, whose certificate names both hosts, and jdk.net.hosts.file at hosts, which maps
 * them to 127.0.0.1). It serves POST /collect/init and POST /collect/v1/logs, keeps every init
 * request and every log it receives in memory with the host it was sent to, and answers from the
 * request: {"status":1,"result":{...}} or {"status":0,"result":{"error_code":N}}. stop() takes it
 * down and start() brings it back, with what it kept.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class LogCollector {
    public static final int BAD_REQUEST = 400;

    /** One init request or one log, as it arrived: the host it was sent to and the JSON. */
    public static class Received {
        public final String host;
        public final JSONObject json;

        Received(String host, JSONObject json) {
            this.host = host;
            this.json = json;
        }
    }

    public final List<Received> inits = new CopyOnWriteArrayList<>();
    public final List<Received> logs = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    public synchronized LogCollector start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/collect/init", exchange -> answer(exchange, this::init));
        server.createContext("/collect/v1/logs", exchange -> answer(exchange, this::collect));
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The logs received so far with this sub id, oldest first. */
    public List<JSONObject> logs(int subId) {
        List<JSONObject> found = new ArrayList<>();
        for (Received received : logs) {
            if (received.json.optInt("subid") == subId) found.add(received.json);
        }
        return found;
    }

    private interface Handler {
        JSONObject handle(String host, JSONObject body) throws Exception;
    }

    /** Init: the game's logs are collected, all events and the five-minute heartbeat alike. */
    private JSONObject init(String host, JSONObject body) throws Exception {
        if (body.optInt("game_id") <= 0) return failure(BAD_REQUEST);
        inits.add(new Received(host, body));
        return new JSONObject().put("status", 1)
                .put("result", new JSONObject().put("islogs1", 1).put("islogs2", 1));
    }

    /** Logs: each needs its ids, key and common fields; the answer gives back the keys kept. */
    private JSONObject collect(String host, JSONObject body) throws Exception {
        JSONArray batch = body.optJSONArray("logs");
        if (batch == null || batch.length() == 0) return failure(BAD_REQUEST);
        JSONArray keys = new JSONArray();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject log = batch.optJSONObject(i);
            if (log == null || log.optInt("logid") <= 0 || log.optInt("subid") <= 0
                    || log.optString("key").isEmpty() || log.optJSONObject("common") == null) {
                return failure(BAD_REQUEST);
            }
            keys.put(new JSONObject().put("key", log.getString("key")));
        }
        for (int i = 0; i < batch.length(); i++) {
            logs.add(new Received(host, batch.getJSONObject(i)));
        }
        return new JSONObject().put("status", 1).put("result", new JSONObject().put("logs", keys));
    }

    private static JSONObject failure(int errorCode) {
        try {
            return new JSONObject().put("status", 0).put("result", new JSONObject().put("error_code", errorCode));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        JSONObject answer;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String body = new String(PlatformServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            answer = "POST".equals(exchange.getRequestMethod())
                    ? handler.handle(host, new JSONObject(body)) : failure(BAD_REQUEST);
        } catch (Exception e) {
            answer = failure(BAD_REQUEST);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

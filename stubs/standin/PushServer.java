/*
 * Stand-in for the platform's push server (the push host), registered on PlatformServer: it keeps
 * each user's device token per game, whether push is on, and the messages sent to users, in
 * memory. Paths as JoyplePushAPI names them.
 */
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PushServer {
    public static final int UNKNOWN_USER = 2001;
    public static final int UNKNOWN_TOKEN = 2002;

    /** A user's device for one game: its token, device code and whether push is on. */
    public static class Device {
        public final String token;
        public final String device;
        public volatile boolean on = true;

        Device(String token, String device) {
            this.token = token;
            this.device = device;
        }
    }

    /** A message sent to a user of a game. */
    public static class Message {
        public final int gameCode;
        public final String uid;
        public final String title;
        public final String text;

        Message(int gameCode, String uid, String title, String text) {
            this.gameCode = gameCode;
            this.uid = uid;
            this.title = title;
            this.text = text;
        }
    }

    private final PlatformServer server;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final List<Message> messages = new CopyOnWriteArrayList<>();

    PushServer(PlatformServer server) {
        this.server = server;
        server.route("/token/setting.json", call -> {
            devices.put(key(call), new Device(call.param("token"), call.param("device")));
            return new JSONObject();
        });
        server.route("/token/logout.json", call -> {
            if (devices.remove(key(call)) == null) throw new PlatformServer.Failure(UNKNOWN_USER, "UNKNOWN_USER");
            return new JSONObject();
        });
        server.route("/token/alarmOn.json", call -> {
            device(call).on = true;
            return new JSONObject();
        });
        server.route("/token/alarmOff.json", call -> {
            device(call).on = false;
            return new JSONObject();
        });
        server.route("/msg/insert.json", call -> {
            String key = key(call);
            if (!devices.containsKey(key)) throw new PlatformServer.Failure(UNKNOWN_USER, "UNKNOWN_USER");
            messages.add(new Message(server.game(call).gameCode, call.param("uid"), call.param("title"), call.param("msg")));
            return new JSONObject();
        });
    }

    /** The device a user registered for a game, or null. */
    public Device device(int gameCode, String uid) {
        return devices.get(gameCode + "/" + uid);
    }

    private String key(PlatformServer.Call call) throws PlatformServer.Failure {
        return server.game(call).gameCode + "/" + call.param("uid");
    }

    /** The caller's registered device, which the call's token must name. */
    private Device device(PlatformServer.Call call) throws PlatformServer.Failure {
        Device device = devices.get(key(call));
        if (device == null) throw new PlatformServer.Failure(UNKNOWN_USER, "UNKNOWN_USER");
        if (!device.token.equals(call.param("token"))) throw new PlatformServer.Failure(UNKNOWN_TOKEN, "UNKNOWN_TOKEN");
        return device;
    }
}

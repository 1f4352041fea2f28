/*
 * Part of the stand-in platform server (see PlatformServer): the content server's profile
 * (/v2/users/profile) as far as the account screens read it, the signed-in user's key and the
 * services linked to the account, computed from the account server's users (AccountRoutes).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import standin.PlatformServer.Call;

class ScreenProfileRoute {
    private final PlatformServer server;

    ScreenProfileRoute(PlatformServer server) {
        this.server = server;
        server.route("/v2/users/profile", this::profile);
    }

    private JSONObject profile(Call call) throws Exception {
        AccountRoutes.User user = server.accounts.user(call);
        JSONArray services = new JSONArray();
        for (Map.Entry<Integer, String> service : user.services.entrySet()) {
            services.put(new JSONObject().put("service_type", serviceType(service.getKey())).put("status", 1)
                    .put("service_id", service.getValue()).put("third_user_id", service.getValue()));
        }
        return new JSONObject().put("user_info", new JSONObject().put("userkey", user.userKey)).put("services", services);
    }

    /** The service names the screens know, by login type. */
    private static String serviceType(int loginType) {
        switch (loginType) {
            case AccountRoutes.GUEST: return "guest";
            case AccountRoutes.JOYPLE: return "joyple";
            case AccountRoutes.FACEBOOK: return "facebook";
            case AccountRoutes.GOOGLE: return "google";
            default: return "kakao";
        }
    }
}

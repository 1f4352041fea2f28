/*
 * Part of the stand-in platform server (see PlatformServer): the account server's users, their
 * passwords, tokens, linked services, duplicates, withdrawal and real names, and the client logs
 * and help desk address, all in memory. Tokens come in the headers the SDK sends: "Authorization:
 * Bearer <access token>" and "X-Refresh-Token".
 */
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.PlatformServer.Call;
import standin.PlatformServer.Failure;

public class AccountRoutes {
    public static final int UNREGISTERD_USER = -100;
    public static final int WRONG_PWD = -101;
    public static final int DUPLICATED_EMAIL = -113;
    public static final int ALREADY_LINKED_ELSEWHERE = -121;
    public static final int SERVICE_ALREADY_LINKED = -122;
    /** What the link call answers for an e-mail address that another account holds. */
    public static final int EMAIL_IN_USE = -137;
    public static final int NO_DUPLICATE = -123;
    public static final int INVALID_SNS_TOKEN = -130;
    public static final int EXPIRED_ACCESS_TOKEN = -401;
    public static final int INVALID_ACCESS_TOKEN = -402;
    public static final int INVALID_REFRESH_TOKEN = -403;
    public static final int WITHDRAWN_USER = -404;

    static final int GUEST = 1, JOYPLE = 3, FACEBOOK = 4, GOOGLE = 5, KAKAO = 28;

    /** One account. */
    public static class User {
        public final String userKey;
        public String email = "";
        public String password = "";
        /** Linked services: login type to the id the service knows the user by. */
        public final Map<Integer, String> services = new ConcurrentHashMap<>();
        public boolean withdrawn;
        public String realName;
        public String idNumber;
        public String advertisingId;
        public int certificationMails;
        /** The account that the last refused link found holding the service. */
        public User duplicate;

        User(String userKey) {
            this.userKey = userKey;
        }
    }

    private final PlatformServer server;
    private final AtomicInteger nextUserKey = new AtomicInteger(100001);
    public final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> expiredAccessTokens = new ConcurrentHashMap<>();
    public final List<JSONObject> clientLogs = new ArrayList<>();

    AccountRoutes(PlatformServer server) {
        this.server = server;
        server.route("/v2/login", this::login);
        server.route("/v2/auto-login", this::reissue);
        server.route("/session/logout", this::logout);
        server.route("/v2/users/join", this::join);
        server.route("/v2/users/deactivate", this::withdraw);
        server.route("/v2/thirdparty/check", this::check);
        server.route("/v2/users/pw/find", this::findPassword);
        server.route("/v2/users/pw/check", this::checkPassword);
        server.route("/v2/users/pw/change", this::changePassword);
        server.route("/email/certkey/send", this::sendCertification);
        server.route("/v2/thirdparty/link", this::link);
        server.route("/v2/thirdparty/verify", this::verify);
        server.route("/v2/thirdparty/change", this::change);
        server.route("/collect/ad-id", this::collectAdvertisingId);
        server.route("/users/realname/exists", this::realNameExists);
        server.route("/users/realname/add", this::addRealName);
        server.route("/logs/client/add", this::clientLog);
        server.route("/helpdesk/url", this::helpdesk);
    }

    /** Makes an access token read as expired, as the server does when its time is up. */
    public void expireAccessToken(String accessToken) {
        expiredAccessTokens.put(accessToken, true);
    }

    public User userByEmail(String email) {
        for (User user : users.values()) {
            if (!user.withdrawn && email.equalsIgnoreCase(user.email)) return user;
        }
        return null;
    }

    private User userByService(int loginType, String id) {
        for (User user : users.values()) {
            if (!user.withdrawn && id.equals(user.services.get(loginType))) return user;
        }
        return null;
    }

    private User newUser() {
        User user = new User(String.valueOf(nextUserKey.getAndIncrement()));
        users.put(user.userKey, user);
        return user;
    }

    /** The signed-in user of an API request. */
    public User user(Call call) throws Failure {
        String token = call.header("Authorization").replaceFirst("^Bearer ", "");
        User user = accessTokens.get(token);
        if (user == null || user.withdrawn) throw new Failure(INVALID_ACCESS_TOKEN, "INVALID_ACCESS_TOKEN");
        if (expiredAccessTokens.containsKey(token)) throw new Failure(EXPIRED_ACCESS_TOKEN, "EXPIRED_ACCESS_TOKEN");
        return user;
    }

    private JSONObject tokens(User user) throws Exception {
        String access = PlatformServer.randomText(24);
        String refresh = PlatformServer.randomText(24);
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("userkey", user.userKey);
    }

    private void dropTokens(User user) {
        accessTokens.values().removeIf(u -> u == user);
        refreshTokens.values().removeIf(u -> u == user);
    }

    /** The id the service knows the user by: for Facebook and Google, the account its token was issued for. */
    private String snsId(int loginType, Call call, String tokenParam) throws Failure {
        String token = call.param(tokenParam);
        if (loginType == KAKAO) return call.param("uid");
        IdentityProviders.Account account = IdentityProviders.lookup(token);
        String provider = loginType == FACEBOOK ? IdentityProviders.FACEBOOK : IdentityProviders.GOOGLE;
        if (account == null || !provider.equals(account.provider)) throw new Failure(INVALID_SNS_TOKEN, "INVALID_SNS_TOKEN");
        return account.userId;
    }

    private JSONObject login(Call call) throws Exception {
        server.gameBySecret(secretCall(call));
        int loginType = Integer.parseInt(call.param("login_type"));
        User user;
        if (loginType == GUEST) {
            String jdid = call.param("jdid");
            user = userByService(GUEST, jdid);
            if (user == null) {
                user = newUser();
                user.services.put(GUEST, jdid);
            }
        } else if (loginType == JOYPLE) {
            user = userByEmail(call.param("uid"));
            if (user == null) throw new Failure(UNREGISTERD_USER, "UNREGISTERD_USER");
            if (!user.password.equals(call.param("pw", ""))) throw new Failure(WRONG_PWD, "WRONG_PWD");
        } else if (loginType == FACEBOOK || loginType == GOOGLE || loginType == KAKAO) {
            String id = snsId(loginType, call, "sns_access_token");
            user = userByService(loginType, id);
            if (user == null) {
                user = newUser();
                user.services.put(loginType, id);
            }
        } else {
            throw new Failure(PlatformServer.MISSING_PARAMETER, "UNKNOWN_LOGIN_TYPE");
        }
        return tokens(user);
    }

    /** The client secret comes in a header; the game is checked by it. */
    private static Call secretCall(Call call) {
        Map<String, String> params = new java.util.HashMap<>(call.params);
        params.put("c", call.header("X-Client-Secret"));
        return new Call(call.method, call.path, params, call.headers);
    }

    private JSONObject reissue(Call call) throws Exception {
        User user = refreshTokens.remove(call.header("X-Refresh-Token"));
        if (user == null || user.withdrawn) throw new Failure(INVALID_REFRESH_TOKEN, "INVALID_REFRESH_TOKEN");
        accessTokens.remove(call.header("Authorization").replaceFirst("^Bearer ", ""));
        return tokens(user);
    }

    private JSONObject logout(Call call) throws Exception {
        dropTokens(user(call));
        return new JSONObject();
    }

    private JSONObject join(Call call) throws Exception {
        server.gameBySecret(secretCall(call));
        String email = call.param("email");
        if (userByEmail(email) != null) throw new Failure(DUPLICATED_EMAIL, "DUPLICATED_EMAIL");
        User user = newUser();
        user.email = email;
        user.password = call.param("pw");
        user.services.put(JOYPLE, email);
        return tokens(user);
    }

    private JSONObject withdraw(Call call) throws Exception {
        User user = user(call);
        user.withdrawn = true;
        dropTokens(user);
        return new JSONObject();
    }

    /**
     * Whether the account exists (game_exists), whether the password matches, and whether its user
     * has agreed to the terms (policy: an account that signed in before has).
     */
    private JSONObject check(Call call) throws Exception {
        if (!call.header("X-Refresh-Token").isEmpty() && !call.params.containsKey("login_type")) {
            User user = refreshTokens.get(call.header("X-Refresh-Token"));
            if (user == null || user.withdrawn) throw new Failure(INVALID_REFRESH_TOKEN, "INVALID_REFRESH_TOKEN");
            return new JSONObject().put("game_exists", 1).put("password_match", 1).put("policy", 1);
        }
        int loginType = Integer.parseInt(call.param("login_type"));
        User user;
        if (loginType == JOYPLE) {
            user = userByEmail(call.param("email"));
        } else {
            String id = call.param("id", "");
            user = id.isEmpty() ? null : userByService(loginType, id);
        }
        boolean match = user != null && user.password.equals(call.param("password", ""));
        return new JSONObject().put("game_exists", user == null ? 0 : 1).put("password_match", match ? 1 : 0)
                .put("policy", user == null ? 0 : 1);
    }

    private JSONObject findPassword(Call call) throws Exception {
        User user = userByEmail(call.param("email"));
        if (user == null) throw new Failure(UNREGISTERD_USER, "UNREGISTERD_USER");
        user.password = PlatformServer.randomText(10);
        return new JSONObject();
    }

    private JSONObject checkPassword(Call call) throws Exception {
        if (!user(call).password.equals(call.param("pw"))) throw new Failure(WRONG_PWD, "WRONG_PWD");
        return new JSONObject();
    }

    private JSONObject changePassword(Call call) throws Exception {
        user(call).password = call.param("pw");
        return new JSONObject();
    }

    private JSONObject sendCertification(Call call) throws Exception {
        User user = user(call);
        if (user.email.isEmpty()) throw new Failure(UNREGISTERD_USER, "NO_EMAIL_ACCOUNT");
        user.certificationMails++;
        return new JSONObject().put("email", user.email);
    }

    /**
     * Links a service to the signed-in user: an e-mail account with its password (uid, sns_key),
     * or Facebook/Google with a token (sns_key). A service that another account holds is refused
     * (an e-mail with EMAIL_IN_USE) and that account is kept as the duplicate. All parameters are
     * read before anything is stored.
     */
    private JSONObject link(Call call) throws Exception {
        User user = user(call);
        int loginType = Integer.parseInt(call.param("login_type"));
        if (user.services.containsKey(loginType)) throw new Failure(SERVICE_ALREADY_LINKED, "SERVICE_ALREADY_LINKED");
        String id = loginType == JOYPLE ? call.param("uid") : snsId(loginType, call, "sns_key");
        String password = loginType == JOYPLE ? call.param("sns_key") : null;
        User holder = loginType == JOYPLE ? userByEmail(id) : userByService(loginType, id);
        if (holder != null) {
            user.duplicate = holder;
            if (loginType == JOYPLE) throw new Failure(EMAIL_IN_USE, "EMAIL_IN_USE");
            throw new Failure(ALREADY_LINKED_ELSEWHERE, "ALREADY_LINKED_ELSEWHERE");
        }
        if (loginType == JOYPLE) {
            user.email = id;
            user.password = password;
        }
        user.services.put(loginType, id);
        return new JSONObject().put("login_type", loginType).put("userkey", user.userKey);
    }

    private JSONObject verify(Call call) throws Exception {
        User duplicate = user(call).duplicate;
        if (duplicate == null) throw new Failure(NO_DUPLICATE, "NO_DUPLICATE");
        return new JSONObject().put("userkey", duplicate.userKey).put("account_id", duplicate.email)
                .put("dup_type", 2);
    }

    /** Switches the signed-in user to the duplicate account: its tokens. */
    private JSONObject change(Call call) throws Exception {
        User user = user(call);
        User duplicate = user.duplicate;
        if (duplicate == null || !duplicate.userKey.equals(call.param("userkey"))) throw new Failure(NO_DUPLICATE, "NO_DUPLICATE");
        user.duplicate = null;
        dropTokens(user);
        return tokens(duplicate);
    }

    private JSONObject collectAdvertisingId(Call call) throws Exception {
        user(call).advertisingId = call.param("ad_id");
        return new JSONObject();
    }

    private JSONObject realNameExists(Call call) throws Exception {
        return new JSONObject().put("exists", user(call).realName == null ? 0 : 1);
    }

    private JSONObject addRealName(Call call) throws Exception {
        User user = user(call);
        String idNumber = call.param("id_number");
        if (!idNumber.matches("\\d{17}[\\dXx]")) throw new Failure(PlatformServer.MISSING_PARAMETER, "INVALID_ID_NUMBER");
        user.realName = call.param("realname");
        user.idNumber = idNumber;
        return new JSONObject().put("exists", 1);
    }

    private JSONObject clientLog(Call call) throws Exception {
        JSONObject log = new JSONObject().put("errorInfo", new org.json.JSONArray(call.param("errorInfo")));
        synchronized (clientLogs) {
            clientLogs.add(log);
        }
        return new JSONObject();
    }

    private JSONObject helpdesk(Call call) throws Exception {
        PlatformServer.Game game = server.game(call);
        return new JSONObject().put("url", server.url("/helpdesk/" + game.gameCode + "?lan=" + call.param("lan", "en")));
    }
}

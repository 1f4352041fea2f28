/*
 * Part of the stand-in platform server (see PlatformServer): the content server's profiles and
 * friends, kept in memory for AccountRoutes' users. The signed-in user comes from the access token
 * (AccountRoutes.user); the games and devices of a profile are those its user has called from
 * (X-Game-Code, X-Device-Id and the profile's udid).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AccountRoutes.User;
import standin.PlatformServer.Call;
import standin.PlatformServer.Failure;

public class ContentRoutes {
    public static final int NOT_FRIENDS = -140;
    public static final int ALREADY_FRIENDS = -141;
    public static final int SELF_FRIEND = -142;

    /** What the content server knows of a user beyond the account. */
    public static class Member {
        public String nickname;
        public String greeting = "";
        public int gender;
        public int birthday;
        public String image = "";
        public final Set<String> games = ConcurrentHashMap.newKeySet();
        public final Set<String> devices = ConcurrentHashMap.newKeySet();
    }

    /** A friendship: who asked whom, and its status (0 ends it). */
    public static class Friendship {
        public final User from;
        public final User to;
        public volatile int status = 1;

        Friendship(User from, User to) {
            this.from = from;
            this.to = to;
        }

        User other(User user) {
            return user == from ? to : from;
        }
    }

    private final PlatformServer server;
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    public final List<Friendship> friendships = new CopyOnWriteArrayList<>();

    ContentRoutes(PlatformServer server) {
        this.server = server;
        server.route("/v2/users/profile", this::profile);
        server.route("/v2/friends", this::friends);
        server.route("/v2/friends/add", this::add);
        server.route("/v2/friends/status", this::status);
        server.route("/v2/users/search", this::search);
        server.route("/v2/friends/invited-count", call -> {
            User user = caller(call);
            return new JSONObject().put("count", friendships.stream().filter(f -> f.from == user).count());
        });
        server.route("/v2/users/email/change", this::changeEmail);
        server.route("/v2/users/nickname/change", call -> new JSONObject().put("nickname",
                member(caller(call)).nickname = call.param("nickname")));
        server.route("/v2/users/greeting/change", call -> new JSONObject().put("greeting",
                member(caller(call)).greeting = call.param("msg", "")));
        server.route("/v2/users/additional/change", this::changeAdditional);
        server.route("/v2/users/profile-image/change", this::changeImage);
    }

    public Member member(User user) {
        return members.computeIfAbsent(user.userKey, key -> {
            Member member = new Member();
            member.nickname = "user" + key;
            return member;
        });
    }

    /** The signed-in user, noting the game and device the call comes from. */
    private User caller(Call call) throws Failure {
        User user = server.accounts.user(call);
        Member member = member(user);
        member.games.add(call.header("X-Game-Code"));
        if (!call.header("X-Device-Id").isEmpty()) member.devices.add(call.header("X-Device-Id"));
        return user;
    }

    private static String serviceType(int loginType) {
        switch (loginType) {
            case AccountRoutes.GUEST: return "guest";
            case AccountRoutes.JOYPLE: return "joyple";
            case AccountRoutes.FACEBOOK: return "facebook";
            case AccountRoutes.GOOGLE: return "google";
            case AccountRoutes.KAKAO: return "kakao";
            default: return String.valueOf(loginType);
        }
    }

    private JSONObject userInfo(User user) throws Exception {
        Member member = member(user);
        return new JSONObject().put("userkey", user.userKey).put("nickname", member.nickname)
                .put("email", user.email).put("greeting", member.greeting).put("gender", member.gender)
                .put("birthday", member.birthday).put("profile_img", member.image);
    }

    private JSONObject profile(Call call) throws Exception {
        User user = caller(call);
        Member member = member(user);
        if (!call.param("udid", "").isEmpty()) member.devices.add(call.param("udid"));
        List<String> scope = java.util.Arrays.asList(call.param("scope", "user_info").split(","));
        JSONObject answer = new JSONObject();
        if (scope.contains("user_info")) answer.put("user_info", userInfo(user));
        if (scope.contains("services")) {
            JSONArray services = new JSONArray();
            for (Map.Entry<Integer, String> service : user.services.entrySet()) {
                services.put(new JSONObject().put("status", 1).put("service_type", serviceType(service.getKey()))
                        .put("third_user_id", service.getValue()).put("service_id", service.getValue()));
            }
            answer.put("services", services);
        }
        if (scope.contains("devices")) {
            JSONArray devices = new JSONArray();
            for (String device : member.devices) devices.put(new JSONObject().put("udid", device));
            answer.put("devices", devices);
        }
        if (scope.contains("games")) {
            JSONArray games = new JSONArray();
            for (String game : member.games) games.put(new JSONObject().put("game_code", game));
            answer.put("games", games);
        }
        return answer;
    }

    private Friendship friendship(User a, User b) {
        for (Friendship f : friendships) {
            if ((f.from == a && f.to == b) || (f.from == b && f.to == a)) return f;
        }
        return null;
    }

    /**
     * The user's friends (all, and those who have played the calling game) and, to recommend, the
     * newest twenty other users who are no friends.
     */
    private JSONObject friends(Call call) throws Exception {
        User user = caller(call);
        String game = call.header("X-Game-Code");
        JSONArray all = new JSONArray();
        JSONArray gameFriends = new JSONArray();
        JSONArray recommend = new JSONArray();
        List<User> users = new java.util.ArrayList<>(server.accounts.users.values());
        users.sort((a, b) -> Integer.parseInt(b.userKey) - Integer.parseInt(a.userKey));
        for (User other : users) {
            if (other == user || other.withdrawn) continue;
            Friendship f = friendship(user, other);
            if (f != null) {
                JSONObject info = userInfo(other).put("status", f.status);
                all.put(info);
                if (member(other).games.contains(game)) gameFriends.put(info);
            } else if (recommend.length() < 20) {
                recommend.put(userInfo(other));
            }
        }
        return new JSONObject().put("friends", all).put("game_friends", gameFriends).put("recommend_users", recommend);
    }

    private User other(Call call, User user) throws Failure {
        User other = server.accounts.users.get(call.param("f_userkey"));
        if (other == null || other.withdrawn) throw new Failure(AccountRoutes.UNREGISTERD_USER, "UNREGISTERD_USER");
        if (other == user) throw new Failure(SELF_FRIEND, "SELF_FRIEND");
        return other;
    }

    private JSONObject add(Call call) throws Exception {
        User user = caller(call);
        User other = other(call, user);
        if (friendship(user, other) != null) throw new Failure(ALREADY_FRIENDS, "ALREADY_FRIENDS");
        friendships.add(new Friendship(user, other));
        return new JSONObject();
    }

    private JSONObject status(Call call) throws Exception {
        User user = caller(call);
        Friendship f = friendship(user, other(call, user));
        if (f == null) throw new Failure(NOT_FRIENDS, "NOT_FRIENDS");
        f.status = Integer.parseInt(call.param("f_status"));
        if (f.status == 0) friendships.remove(f);
        return new JSONObject();
    }

    /** Users whose nickname holds the text, the caller left out. */
    private JSONObject search(Call call) throws Exception {
        User user = caller(call);
        String text = call.param("nickname").toLowerCase();
        JSONArray found = new JSONArray();
        for (User other : server.accounts.users.values()) {
            if (other != user && !other.withdrawn && member(other).nickname.toLowerCase().contains(text)) {
                found.put(userInfo(other));
            }
        }
        return new JSONObject().put("users", found);
    }

    private JSONObject changeEmail(Call call) throws Exception {
        User user = caller(call);
        String email = call.param("email");
        User holder = server.accounts.userByEmail(email);
        if (holder != null && holder != user) throw new Failure(AccountRoutes.DUPLICATED_EMAIL, "DUPLICATED_EMAIL");
        user.email = email;
        if (user.services.containsKey(AccountRoutes.JOYPLE)) user.services.put(AccountRoutes.JOYPLE, email);
        return new JSONObject().put("email", email);
    }

    private JSONObject changeAdditional(Call call) throws Exception {
        Member member = member(caller(call));
        member.gender = Integer.parseInt(call.param("gender", String.valueOf(member.gender)));
        member.birthday = Integer.parseInt(call.param("birthday", String.valueOf(member.birthday)));
        return new JSONObject().put("gender", member.gender).put("birthday", member.birthday);
    }

    /** Keeps the uploaded "file" part and serves it at the user's image address. */
    private JSONObject changeImage(Call call) throws Exception {
        User user = caller(call);
        byte[] file = call.files.get("file");
        if (file == null || file.length == 0) throw new Failure(PlatformServer.MISSING_PARAMETER, "MISSING_FILE");
        String path = "/images/profile/" + user.userKey;
        server.files.put(path, file);
        member(user).image = server.url(path);
        return new JSONObject().put("profile_img", member(user).image);
    }
}

/*
 * Checks the Unity user plugin's profile, friend and search calls against a local PlatformServer,
 * signing real test accounts in and out through Joyple. Each test joins fresh e-mail accounts, and
 * the last account joined stays signed in, so it is the one the plugin calls act for; signInAs
 * switches to another account with the shared password. A static counter names both the accounts
 * and the callback ids, so none repeat within a run. Each answer is read by its callback id and
 * compared with its event name, its error code or the server's own records.
 */
package com.galvano.platform.unity.plugin;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.SECRET;
import static com.galvano.TestSupport.await;
import static com.galvano.TestSupport.unityAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvano.TestSupport;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.model.local.JoypleData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.galvano.platform.push.JoyplePushServiceTest;
import com.galvano.platform.push.MessagePluginTest;
import standin.AccountRoutes;
import standin.ContentRoutes;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JoyplePushServiceTest.KeptJobs.class)
public class UserPluginTest {
    /**
     * One counter serves callback ids and join e-mails; it is static and never reset, so ids stay
     * distinct across all tests in a run.
     */
    private static final AtomicInteger ids = new AtomicInteger();
    private PlatformServer server;
    private Activity activity;

    static String id() {
        return "user-" + ids.incrementAndGet();
    }


    /** Joins with a new e-mail account (password "secret1") and stays signed in as it. */
    public static AccountRoutes.User join(Activity activity, PlatformServer server) {
        String email = "member" + ids.incrementAndGet() + "@mail.test";
        AtomicReference<JoypleSession.State> state = new AtomicReference<>();
        // The callback stores the session state, await blocks until it is set, and the OPEN check
        // makes a failed join fail the test here.
        Joyple.getInstance().loginWithJoin(activity, email, "secret1", (session, s, e) -> state.set(s));
        assertEquals(JoypleSession.State.OPEN, await(state));
        // Returns the server's record of the account, which carries the userKey and advertisingId
        // the tests compare against.
        return server.accounts.userByEmail(email);
    }

    private void signInAs(AccountRoutes.User user) {
        AtomicReference<JoypleSession.State> state = new AtomicReference<>();
        // Uses the same fixed password that join gives every account.
        Joyple.getInstance().loginWithEmail(activity, user.email, "secret1", (session, s, e) -> state.set(s));
        assertEquals(JoypleSession.State.OPEN, await(state));
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server, so accounts and friendships from other tests are absent.
        server = TestSupport.server();
        activity = TestSupport.prepare(server);
    }

    private JSONObject friends() throws Exception {
        String cb = id();
        // A fresh callback id keeps this answer apart from answers to earlier calls.
        UserPlugin.RequestFriends(cb);
        JSONObject answer = unityAnswer(cb);
        assertEquals(1, answer.getInt("status"));
        // The result holds the lists "friends" and "game_friends" read by the tests.
        return answer.getJSONObject("result");
    }

    /** The entry for a user in a list, or null. */
    private static JSONObject entry(JSONArray list, AccountRoutes.User user) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            // Matches on the "userkey" string, since the server's lists carry user keys as
            // strings.
            if (user.userKey.equals(list.getJSONObject(i).getString("userkey"))) return list.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void requestProfileGivesUserKeyAndServicesThenCollectsTheAdIdAndRegistersPush() throws Exception {
        // Push is started before the join, so a token exists when sign-in triggers device
        // registration.
        String token = MessagePluginTest.startPush(activity);
        AccountRoutes.User user = join(activity, server);
        // Clearing the stored key shows that RequestProfile itself sets it again from the profile
        // answer.
        Galvano.getInstance().setLoginedUserKey("");
        String cb = id();
        UserPlugin.RequestProfile(cb);
        JSONObject result = unityAnswer(cb).getJSONObject("result");
        assertEquals("PROFILE", result.getString("event"));
        assertEquals(user.userKey, result.getJSONObject("user_info").getString("userkey"));
        JSONObject service = result.getJSONArray("services").getJSONObject(0);
        assertEquals("joyple " + user.email, service.getString("service_type") + " " + service.getString("third_user_id"));
        assertEquals(String.valueOf(GAME_CODE), result.getJSONArray("games").getJSONObject(0).getString("game_code"));
        assertEquals(user.userKey, Galvano.getInstance().getLoginedUserKey());
        // Both waits poll, because the ad id and the push device registration arrive after the
        // profile answer.
        await(() -> AdvertisingIdClient.advertisingId.equals(user.advertisingId));
        await(() -> server.push.device(GAME_CODE, user.userKey) != null);
        assertEquals(token, server.push.device(GAME_CODE, user.userKey).token);
    }

    @Test
    public void addFriendIsSeenByBoth() throws Exception {
        AccountRoutes.User other = join(activity, server);
        AccountRoutes.User user = join(activity, server);
        String cb = id();
        // other joined first and user last, so user is signed in and adds other; user keys are
        // numeric strings parsed into the int the plugin takes.
        UserPlugin.ReqeustAddFriend(cb, Integer.parseInt(other.userKey));
        assertEquals("ADD_FRIEND", unityAnswer(cb).getJSONObject("result").getString("event"));
        assertEquals(1, entry(friends().getJSONArray("friends"), other).getInt("status"));
        // Switching to other shows the same friendship from the other side, also with status 1.
        signInAs(other);
        assertEquals(1, entry(friends().getJSONArray("friends"), user).getInt("status"));
    }

    @Test
    public void updateFriendStatusReachesTheOtherSide() throws Exception {
        AccountRoutes.User other = join(activity, server);
        AccountRoutes.User user = join(activity, server);
        // The add-friend answer is never read; the callback id only keeps it apart from later
        // answers.
        UserPlugin.ReqeustAddFriend(id(), Integer.parseInt(other.userKey));
        signInAs(other);
        String cb = id();
        // Signed in as other, this sets the status toward user to 2, which user then sees under
        // "game_friends".
        UserPlugin.RequestUpdateFriendStatus(cb, Integer.parseInt(user.userKey), 2);
        assertEquals("UPDATE_FRIEND_STATUS", unityAnswer(cb).getJSONObject("result").getString("event"));
        signInAs(user);
        JSONObject seen = entry(friends().getJSONArray("game_friends"), other);
        assertEquals(2, seen.getInt("status"));
    }

    @Test
    public void recommendFriendsListsOtherUsersWhoAreNoFriends() throws Exception {
        AccountRoutes.User other = join(activity, server);
        // A second join signs in a new account, which is the one asking for recommendations.
        join(activity, server);
        String cb = id();
        UserPlugin.RequestRecommendFriends(cb);
        JSONObject result = unityAnswer(cb).getJSONObject("result");
        assertTrue(entry(result.getJSONArray("recommend_users"), other) != null);
        // The answer is read only to wait until the friendship exists before recommendations are
        // asked again.
        UserPlugin.ReqeustAddFriend(cb = id(), Integer.parseInt(other.userKey));
        unityAnswer(cb);
        cb = id();
        UserPlugin.RequestRecommendFriends(cb);
        assertEquals(null, entry(unityAnswer(cb).getJSONObject("result").getJSONArray("recommend_users"), other));
    }

    @Test
    public void searchUsersAnswersTheServersUsersByNickname() throws Exception {
        AccountRoutes.User other = join(activity, server);
        // The nickname change runs while other is still signed in, before the next join signs a
        // third account in.
        assertEquals(JoypleEvent.NICK_NAME_CHANGE,
                TestSupport.answered(receiver -> Profile.requestNicknameChange(activity, "Brave Otter " + other.userKey, receiver)));
        join(activity, server);
        String cb = id();
        // The lowercase term still finds "Brave Otter <key>", and the unique key makes exactly one
        // user match.
        UserPlugin.RequestSearchUsers(cb, "otter " + other.userKey);
        JSONArray users = unityAnswer(cb).getJSONObject("result").getJSONArray("users");
        assertEquals(1, users.length());
        assertEquals(other.userKey + " Brave Otter " + other.userKey,
                users.getJSONObject(0).getString("userkey") + " " + users.getJSONObject(0).getString("nickname"));
    }

    @Test
    public void friendsRulesAnswerTheServersErrors() throws Exception {
        AccountRoutes.User other = join(activity, server);
        AccountRoutes.User user = join(activity, server);
        String cb = id();
        // user is signed in, so adding its own key is refused with SELF_FRIEND.
        UserPlugin.ReqeustAddFriend(cb, Integer.parseInt(user.userKey));
        assertEquals(ContentRoutes.SELF_FRIEND, unityAnswer(cb).getInt("errorCode"));
        cb = id();
        // Changing a status before any friendship exists fails with NOT_FRIENDS and the event
        // UPDATE_FRIEND_STATUS_FAILED.
        UserPlugin.RequestUpdateFriendStatus(cb, Integer.parseInt(other.userKey), 2);
        JSONObject answer = unityAnswer(cb);
        assertEquals("UPDATE_FRIEND_STATUS_FAILED", answer.getJSONObject("result").getString("event"));
        assertEquals(ContentRoutes.NOT_FRIENDS, answer.getInt("errorCode"));
        UserPlugin.ReqeustAddFriend(cb = id(), Integer.parseInt(other.userKey));
        unityAnswer(cb);
        cb = id();
        // A second request for an existing friendship is refused with ALREADY_FRIENDS.
        UserPlugin.ReqeustAddFriend(cb, Integer.parseInt(other.userKey));
        assertEquals(ContentRoutes.ALREADY_FRIENDS, unityAnswer(cb).getInt("errorCode"));
        cb = id();
        UserPlugin.RequestUpdateFriendStatus(cb, Integer.parseInt(other.userKey), 0);
        unityAnswer(cb);
        assertEquals("status 0 ends the friendship", null, entry(friends().getJSONArray("friends"), other));
    }

    @Test
    public void everyCallBeforeSignInAnswersItsError() throws Exception {
        AccountRoutes.User other = join(activity, server);
        AtomicReference<JoypleSession.State> closed = new AtomicReference<>();
        // Logging out closes the session, so every plugin call below has to fail with
        // INVALID_ACCESS_TOKEN.
        Joyple.getInstance().logout(activity, (session, s, e) -> closed.set(s));
        assertEquals(JoypleSession.State.CLOSED, await(closed));
        // All six calls start before any answer is read; each answer is then found by its own id.
        String[] cbs = {id(), id(), id(), id(), id(), id()};
        UserPlugin.RequestProfile(cbs[0]);
        UserPlugin.RequestFriends(cbs[1]);
        UserPlugin.RequestRecommendFriends(cbs[2]);
        UserPlugin.ReqeustAddFriend(cbs[3], Integer.parseInt(other.userKey));
        UserPlugin.RequestUpdateFriendStatus(cbs[4], Integer.parseInt(other.userKey), 2);
        UserPlugin.RequestSearchUsers(cbs[5], "user");
        // Indexed alongside cbs; RequestRecommendFriends fails with FRIENDS_FAILED, just as
        // RequestFriends does.
        String[] events = {"PROFILE_FAILED", "FRIENDS_FAILED", "FRIENDS_FAILED", "ADD_FRIEND_FAILED",
                "UPDATE_FRIEND_STATUS_FAILED", "SEARCH_USERS_FAILED"};
        for (int i = 0; i < cbs.length; i++) {
            JSONObject answer = unityAnswer(cbs[i]);
            assertEquals(events[i], answer.getJSONObject("result").getString("event"));
            assertEquals(AccountRoutes.INVALID_ACCESS_TOKEN, answer.getInt("errorCode"));
        }
    }
}

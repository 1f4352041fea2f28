package com.galvano.platform.unity.plugin;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.SECRET;
import static com.galvano.TestSupport.unityAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvano.TestSupport;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.GalvanoAccounts;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import standin.AccountRoutes;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AuthPluginTest {
    private static final AtomicInteger ids = new AtomicInteger();
    private PlatformServer server;
    private Activity activity;

    static String id() {
        return "cb-" + ids.incrementAndGet();
    }

    /** A new e-mail address for each test, since the server's users stay for the run. */
    static String email() {
        return "user" + ids.incrementAndGet() + "@mail.test";
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        activity = TestSupport.host();
        CommonPlugin.Init(SECRET, GAME_CODE, 1, 1);
        String cb = id();
        CommonPlugin.RequestJoypleServiceURL(cb, server.url("/branch"));
        assertEquals(1, unityAnswer(cb).getInt("status"));
        AuthPlugin.SetIgnoreEULA(true);
    }

    /** Signs in with a new e-mail account and gives its address. */
    private String join() throws Exception {
        String email = email();
        String cb = id();
        AuthPlugin.LoginWithJoin(cb, email, "secret1");
        assertEquals("OPEN", unityAnswer(cb).getJSONObject("result").getString("state"));
        return email;
    }

    @Test
    public void joinThenSignInWithThatEmailOpensTheSession() throws Exception {
        String email = join();
        AuthPlugin.Logout(id());
        String cb = id();
        AuthPlugin.LoginWithEmail(cb, email, "secret1");
        JSONObject answer = unityAnswer(cb);
        assertEquals(1, answer.getInt("status"));
        assertEquals("OPEN", answer.getJSONObject("result").getString("state"));
        assertTrue(AuthPlugin.IsLoggedIn());
        assertEquals(3, AuthPlugin.GetCurrentAuthType());
        assertEquals(server.accounts.userByEmail(email).userKey, Galvano.getInstance().getLoginedUserKey());
    }

    @Test
    public void wrongPasswordUnknownEmailAndTakenEmailAnswerTheirErrors() throws Exception {
        String email = join();
        String cb = id();
        AuthPlugin.LoginWithEmail(cb, email, "wrong-password");
        assertEquals(-101, unityAnswer(cb).getInt("errorCode"));
        cb = id();
        AuthPlugin.LoginWithEmail(cb, "nobody@mail.test", "secret1");
        assertEquals(-100, unityAnswer(cb).getInt("errorCode"));
        cb = id();
        AuthPlugin.LoginWithJoin(cb, email, "secret2");
        JSONObject taken = unityAnswer(cb);
        assertEquals(0, taken.getInt("status"));
        assertEquals("ACCESS_FAILED", taken.getJSONObject("result").getString("state"));
        assertEquals(-113, taken.getInt("errorCode"));
    }

    @Test
    public void guestAndKakaoSignIn() throws Exception {
        String cb = id();
        AuthPlugin.LoginWithType(cb, 1);
        assertEquals("OPEN", unityAnswer(cb).getJSONObject("result").getString("state"));
        assertTrue(AuthPlugin.IsGuestUser());
        String guestKey = Galvano.getInstance().getLoginedUserKey();
        cb = id();
        AuthPlugin.LoginWithType(cb, 1);
        unityAnswer(cb);
        assertEquals("the device signs in as the same guest", guestKey, Galvano.getInstance().getLoginedUserKey());

        cb = id();
        AuthPlugin.LoginWithKakao(cb, "kakao-token", "kakao-player-7");
        assertEquals("OPEN", unityAnswer(cb).getJSONObject("result").getString("state"));
        assertEquals("kakao-player-7", Galvano.getInstance().getKakaoPlayerId());
        assertEquals(28, AuthPlugin.GetCurrentAuthType());
        assertFalse(AuthPlugin.IsGuestUser());
    }

    @Test
    public void loginRestoresTheSessionFromStoredTokensAndAFailedOneStaysClosed() throws Exception {
        join();
        String userKey = Galvano.getInstance().getLoginedUserKey();
        String oldToken = AuthPlugin.GetAccessToken();
        assertTrue(AuthPlugin.HasAccessToken());
        String cb = id();
        AuthPlugin.Login(cb);
        assertEquals("OPEN", unityAnswer(cb).getJSONObject("result").getString("state"));
        assertNotEquals(oldToken, AuthPlugin.GetAccessToken());
        assertEquals(userKey, Galvano.getInstance().getLoginedUserKey());

        String refresh = AuthPlugin.GetRefreshToken();
        server.accounts.users.get(userKey).withdrawn = true;
        cb = id();
        AuthPlugin.Login(cb);
        assertEquals(AccountRoutes.INVALID_REFRESH_TOKEN, unityAnswer(cb).getInt("errorCode"));
        assertFalse(AuthPlugin.IsLoggedIn());
        assertFalse(refresh.isEmpty());
    }

    @Test
    public void anExpiredAccessTokenIsReissuedAndTheRequestReplayed() throws Exception {
        join();
        String token = AuthPlugin.GetAccessToken();
        server.accounts.expireAccessToken(token);
        String cb = id();
        AuthPlugin.CheckExistChineseRealName(cb);
        JSONObject answer = unityAnswer(cb);
        assertEquals(1, answer.getInt("status"));
        assertEquals(0, answer.getJSONObject("result").getInt("exists"));
        assertNotEquals(token, AuthPlugin.GetAccessToken());
    }

    @Test
    public void chineseRealNameIsCheckedAndAdded() throws Exception {
        join();
        String cb = id();
        AuthPlugin.AddChineseRealName(cb, "Li Lei", "12345");
        assertEquals(0, unityAnswer(cb).getInt("status"));
        cb = id();
        AuthPlugin.AddChineseRealName(cb, "Li Lei", "11010519491231002X");
        assertEquals(1, unityAnswer(cb).getJSONObject("result").getInt("exists"));
        cb = id();
        AuthPlugin.CheckExistChineseRealName(cb);
        assertEquals(1, unityAnswer(cb).getJSONObject("result").getInt("exists"));
    }

    @Test
    public void logoutAndWithdrawEndTheSession() throws Exception {
        String email = join();
        String cb = id();
        AuthPlugin.Logout(cb);
        assertEquals("CLOSED", unityAnswer(cb).getJSONObject("result").getString("state"));
        assertFalse(AuthPlugin.IsLoggedIn());
        assertEquals("", AuthPlugin.GetAccessToken());
        assertEquals(-1, AuthPlugin.GetCurrentAuthType());

        cb = id();
        AuthPlugin.Logout(cb);
        assertEquals("before sign-in the server refuses", AccountRoutes.INVALID_ACCESS_TOKEN, unityAnswer(cb).getInt("errorCode"));

        cb = id();
        AuthPlugin.LoginWithEmail(cb, email, "secret1");
        unityAnswer(cb);
        cb = id();
        AuthPlugin.Withdraw(cb);
        assertEquals("WITHDRAW", unityAnswer(cb).getJSONObject("result").getString("state"));
        assertTrue(server.accounts.users.get(server.accounts.users.keySet().stream()
                .filter(k -> email.equals(server.accounts.users.get(k).email)).findFirst().get()).withdrawn);
        cb = id();
        AuthPlugin.LoginWithEmail(cb, email, "secret1");
        assertEquals(-100, unityAnswer(cb).getInt("errorCode"));
    }

    @Test
    public void clientErrorsReachTheServer() throws Exception {
        int before = server.accounts.clientLogs.size();
        AuthPlugin.SendClientErrorToServer("game crashed");
        TestSupport.await(() -> server.accounts.clientLogs.size() > before);
        JSONObject frame = server.accounts.clientLogs.get(before).getJSONArray("errorInfo").getJSONObject(0);
        assertEquals("game crashed", frame.getString("errorMessage"));
        assertTrue(GalvanoAccounts.AUTHENTICATION_URI.startsWith(server.base()));
    }
}

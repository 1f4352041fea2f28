/*
 * Drives the Unity sign-in entry points of AuthPlugin and CommonPlugin end to end against a local
 * PlatformServer, checking both the answers sent to Unity and the accounts the server ends up
 * holding. setUp initialises the plugin, fetches the server addresses from /branch, turns the
 * agreement screen off and registers Google as type 5 and Facebook as type 4, and the tests rely
 * on that state. Provider screens are answered through answerScreen, which hands the started
 * screen back through CommonPlugin as the game's activity would. Users stay on the server for the
 * whole run, so every callback id and address comes from one shared counter.
 */
package com.galvano.platform.unity.plugin;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.SECRET;
import static com.galvano.TestSupport.unityAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.galvano.TestSupport;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.view.GalvanoAgreementView;
import com.galvano.platform.idp.facebook.JoypleFacebookService;
import com.galvano.platform.idp.google.JoypleGoogleService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import standin.AccountRoutes;
import standin.IdentityProviders;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AuthPluginTest {
    /**
     * Shared by id() and email(), so callback ids and addresses never repeat within the run,
     * across all test instances.
     */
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
        // The plugin must be initialised and given the /branch address before any sign-in; the
        // status check fails setUp if that lookup failed.
        server = TestSupport.server();
        activity = TestSupport.host();
        CommonPlugin.Init(SECRET, GAME_CODE, 1, 1);
        String cb = id();
        CommonPlugin.RequestJoypleServiceURL(cb, server.url("/branch"));
        assertEquals(1, unityAnswer(cb).getInt("status"));
        // With this off, sign-ins open the agreement dialog first, as the agreement test shows by
        // turning it back on.
        AuthPlugin.SetIgnoreEULA(true);
        // Type 5 carries the Google server client id and type 4 the Facebook app id; the tests
        // sign in with these type numbers.
        AuthPlugin.SetAuthProviders("[{\"auth_type\":5,\"google_server_id\":\"web-client\"},{\"auth_type\":4,\"facebook_app_id\":\"fb-app\"}]");
        // the identity services are process-wide: each test starts with none signed in
        clear(JoypleGoogleService.getInstance(), "_googleHelper");
        clear(JoypleFacebookService.getInstance(), "_facebookHelper");
        // Drops the current Facebook token too, so a token left by an earlier test can't sign the
        // next one in.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Nulls the named private field by reflection; a misspelt name throws NoSuchFieldException and
     * fails setUp.
     */
    private static void clear(Object service, String field) throws Exception {
        java.lang.reflect.Field f = service.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(service, null);
    }

    /** The provider's screen that the SDK opened, left with RESULT_OK; the host hands on its result. */
    private void answerScreen() {
        AtomicReference<IntentForResult> screen = new AtomicReference<>();
        // Polls until the SDK has started a screen for result, since that may follow a background
        // step; taking it also removes it from the shadow's queue.
        TestSupport.await(() -> {
            screen.set(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult());
            return screen.get() != null;
        });
        // Hands the started intent back as the result data with RESULT_OK, under the request code
        // the SDK chose, so its own handler receives the result.
        CommonPlugin.getInstance().onActivityResult(screen.get().requestCode, Activity.RESULT_OK, screen.get().intent);
    }

    private static String state(String cb) throws Exception {
        // Throws JSONException when the answer has no result or no state, as an error answer may.
        return unityAnswer(cb).getJSONObject("result").getString("state");
    }

    /** Signs in with a new e-mail account and gives its address. */
    private String join() throws Exception {
        String email = email();
        String cb = id();
        // A new address means the join always creates a user, so the OPEN check holds however many
        // tests ran before.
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
        // The signed-in key must be the one the server gave that address when it joined.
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
        // Joining with a taken address fails as ACCESS_FAILED with status 0 instead of signing
        // into the existing account.
        AuthPlugin.LoginWithJoin(cb, email, "secret2");
        JSONObject taken = unityAnswer(cb);
        assertEquals(0, taken.getInt("status"));
        assertEquals("ACCESS_FAILED", taken.getJSONObject("result").getString("state"));
        assertEquals(-113, taken.getInt("errorCode"));
    }

    @Test
    public void guestAndKakaoSignIn() throws Exception {
        String cb = id();
        // Type 1 is the guest sign-in; a second guest sign-in on the same device must reuse the
        // same key.
        AuthPlugin.LoginWithType(cb, 1);
        assertEquals("OPEN", unityAnswer(cb).getJSONObject("result").getString("state"));
        assertTrue(AuthPlugin.IsGuestUser());
        String guestKey = Galvano.getInstance().getLoginedUserKey();
        cb = id();
        AuthPlugin.LoginWithType(cb, 1);
        unityAnswer(cb);
        assertEquals("the device signs in as the same guest", guestKey, Galvano.getInstance().getLoginedUserKey());
        cb = id();
        AuthPlugin.Logout(cb);
        unityAnswer(cb);
        // IsGuestUser is false after logout because no session exists at all.
        assertFalse("no one is signed in", AuthPlugin.IsGuestUser());

        cb = id();
        // The Kakao player id handed in is kept and read back, and the session reports auth type
        // 28.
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
        // Captured first so the test can show Login used the stored tokens to get a new access
        // token for the same user.
        String oldToken = AuthPlugin.GetAccessToken();
        assertTrue(AuthPlugin.HasAccessToken());
        String cb = id();
        AuthPlugin.Login(cb);
        assertEquals("OPEN", unityAnswer(cb).getJSONObject("result").getString("state"));
        assertNotEquals(oldToken, AuthPlugin.GetAccessToken());
        assertEquals(userKey, Galvano.getInstance().getLoginedUserKey());

        String refresh = AuthPlugin.GetRefreshToken();
        // Marking the user withdrawn on the server makes the refresh fail; Login must then answer
        // INVALID_REFRESH_TOKEN and leave the session closed.
        server.accounts.users.get(userKey).withdrawn = true;
        cb = id();
        AuthPlugin.Login(cb);
        assertEquals(AccountRoutes.INVALID_REFRESH_TOKEN, unityAnswer(cb).getInt("errorCode"));
        assertFalse(AuthPlugin.IsLoggedIn());
        // Shows a refresh token was present when Login ran, so the failure came from the server's
        // refusal.
        assertFalse(refresh.isEmpty());
    }

    @Test
    public void anExpiredAccessTokenIsReissuedAndTheRequestReplayed() throws Exception {
        join();
        String token = AuthPlugin.GetAccessToken();
        // Only the access token is expired; the refresh token still works, so a new access token
        // can be issued.
        server.accounts.expireAccessToken(token);
        String cb = id();
        // Any authenticated call shows the path: the first request is refused, a new token is
        // fetched and the same request is sent again, ending in a normal answer.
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
        // A five-digit id number is refused with status 0; the 18-character one below is accepted.
        AuthPlugin.AddChineseRealName(cb, "Li Lei", "12345");
        assertEquals(0, unityAnswer(cb).getInt("status"));
        cb = id();
        AuthPlugin.AddChineseRealName(cb, "Li Lei", "11010519491231002X");
        assertEquals(1, unityAnswer(cb).getJSONObject("result").getInt("exists"));
        // Scans every captured log line for the id number, so any log call that prints it fails
        // the test.
        assertFalse("the id number is kept out of the log",
                ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("11010519491231002X")));
        cb = id();
        AuthPlugin.CheckExistChineseRealName(cb);
        assertEquals(1, unityAnswer(cb).getJSONObject("result").getInt("exists"));

        // A second join gives a user with no real name, so the dialog path must add one instead of
        // finding it already set.
        join();
        cb = id();
        AuthPlugin.ShowChineseRealNameAuthByUI(cb);
        // The dialog is taken as the latest one shown, so any dialog opened in between would break
        // the cast or the field order.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<android.widget.EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        // The fields come in layout order from collect: the first takes the name and the second
        // the id number.
        fields.get(0).setText("Han Meimei");
        fields.get(1).setText("110105194912310021");
        // Pressing the positive button submits, and both the answer and the name stored on the
        // server follow from that click.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, unityAnswer(cb).getJSONObject("result").getInt("exists"));
        assertEquals("Han Meimei", server.accounts.users.get(Galvano.getInstance().getLoginedUserKey()).realName);
    }

    /**
     * Depth-first walk in child order, so EditTexts are listed as they appear in the view tree.
     */
    private static void collect(android.view.View view, List<android.widget.EditText> into) {
        if (view instanceof android.widget.EditText) into.add((android.widget.EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), into);
        }
    }

    @Test
    public void logoutAndWithdrawEndTheSession() throws Exception {
        String email = join();
        String cb = id();
        AuthPlugin.Logout(cb);
        assertEquals("CLOSED", unityAnswer(cb).getJSONObject("result").getString("state"));
        assertFalse(AuthPlugin.IsLoggedIn());
        // After logout the access token reads as the empty string rather than null, and the auth
        // type as -1.
        assertEquals("", AuthPlugin.GetAccessToken());
        assertEquals(-1, AuthPlugin.GetCurrentAuthType());

        cb = id();
        AuthPlugin.Logout(cb);
        // A second logout with no session still reaches the server and comes back as
        // INVALID_ACCESS_TOKEN instead of succeeding locally.
        assertEquals("before sign-in the server refuses", AccountRoutes.INVALID_ACCESS_TOKEN, unityAnswer(cb).getInt("errorCode"));

        cb = id();
        AuthPlugin.LoginWithEmail(cb, email, "secret1");
        unityAnswer(cb);
        cb = id();
        AuthPlugin.Withdraw(cb);
        assertEquals("CLOSED", unityAnswer(cb).getJSONObject("result").getString("state"));
        // Finds the user by address because this join's key isn't kept; addresses are unique per
        // test, so the first match is the one.
        assertTrue(server.accounts.users.get(server.accounts.users.keySet().stream()
                .filter(k -> email.equals(server.accounts.users.get(k).email)).findFirst().get()).withdrawn);
        cb = id();
        AuthPlugin.LoginWithEmail(cb, email, "secret1");
        // A withdrawn account answers the same code as an address that never joined.
        assertEquals(-100, unityAnswer(cb).getInt("errorCode"));
    }

    @Test
    public void clientErrorsReachTheServer() throws Exception {
        // Logs sent earlier in the run stay on the server, so the new one is found by index from
        // the count taken here.
        int before = server.accounts.clientLogs.size();
        AuthPlugin.SendClientErrorToServer("game crashed");
        // The report is sent in the background, hence the wait instead of a direct check.
        TestSupport.await(() -> server.accounts.clientLogs.size() > before);
        JSONObject frame = server.accounts.clientLogs.get(before).getJSONArray("errorInfo").getJSONObject(0);
        assertEquals("game crashed", frame.getString("errorMessage"));
        // The authentication address points at the local server found through /branch in setUp.
        assertTrue(GalvanoAccounts.AUTHENTICATION_URI.startsWith(server.base()));
    }

    @Test
    public void startAnswersUnityAndForwardsTheHostsHooks() throws Exception {
        String cb = id();
        CommonPlugin.RequestPolicyURL(cb, "ko");
        // The language passed in appears as the lan query parameter of the policy address.
        assertTrue(unityAnswer(cb).getJSONObject("result").getString("url").contains("lan=ko"));
        cb = id();
        CommonPlugin.ShowWebviewByUI(cb, true, "http://127.0.0.1/notice");
        IntentForResult web = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled web view still answers with status 1.
        CommonPlugin.getInstance().onActivityResult(web.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, unityAnswer(cb).getInt("status"));

        CommonPlugin.SetJoypleLanguage("ja");
        assertEquals("ja", CommonPlugin.GetJoypleLanguage());
        // Robolectric's default locale is English, so the device language reads en while the SDK
        // language set above is ja.
        assertEquals("en", CommonPlugin.GetDeviceLanguage());
        assertEquals(android.os.Build.MODEL, CommonPlugin.GetDeviceModel());
        assertFalse(CommonPlugin.GetDeviceId().isEmpty());
        // ShowToast is called off the main thread, as Unity would call it; the toast shows only
        // once the main looper runs it, hence the wait.
        Thread unityThread = new Thread(() -> CommonPlugin.ShowToast("hello"));
        unityThread.start();
        unityThread.join();
        TestSupport.await(() -> "hello".equals(ShadowToast.getTextOfLatestToast()));
        CommonPlugin.SetChinaBuild(true);
        assertTrue(Galvano.getInstance().isChinaBuild());
        CommonPlugin.SetIsOneStoreIapReleaseMode(false);
        assertFalse(Galvano.getInstance().isOneStoreIapReleaseMode());
        // Both flags are set back after the checks, since the singleton keeps them for the rest of
        // the run.
        CommonPlugin.SetChinaBuild(false);
        CommonPlugin.SetIsOneStoreIapReleaseMode(true);

        // Each lifecycle hook is called once in host order, and the only check is that none of
        // them throws.
        CommonPlugin.getInstance().onCreate(null);
        CommonPlugin.getInstance().onResume(activity);
        CommonPlugin.getInstance().onPause();
        cb = id();
        // With auto-open off, the denial below goes straight back to Unity as an error answer.
        PermissionPlugin.SetAutoOpenPermissionView(false);
        PermissionPlugin.RequestPermission(cb, "WRITE_EXTERNAL_STORAGE", false);
        // Feeds a denial back under the request code the activity recorded, as the host would
        // forward it.
        CommonPlugin.getInstance().onRequestPermissionsResult(org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(-604, unityAnswer(cb).getInt("errorCode"));
        CommonPlugin.getInstance().onDestroy();
    }

    @Test
    public void signInShowsTheAgreementUnlessItIsIgnoredAndTheNativeReceiverHearsIt() throws Exception {
        // Events for this receiver arrive as answers whose callbackId is native-events; the loop
        // below gathers their eventName values in order.
        CommonPlugin.SetNativeEventReceiver("native-events");
        AuthPlugin.SetIgnoreEULA(false);
        // Clears the stored agreement so the guest sign-in must show the agreement view.
        Joyple.getInstance().setAllowedEULA(false);
        String cb = id();
        AuthPlugin.LoginWithType(cb, 1);

        GalvanoAgreementView agreement = (GalvanoAgreementView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        // Both term rows are clicked, which completes the agreement and lets the sign-in go on.
        agreement.findViewById(com.galvano.platform.JR.id("private_terms_ly")).performClick();
        agreement.findViewById(com.galvano.platform.JR.id("mobile_terms_ly")).performClick();
        // Runs main-looper tasks due within the next second, so steps posted after the agreement
        // finish before the answer is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("OPEN", state(cb));
        List<String> events = new ArrayList<>();
        // Locked while iterated because the list is shared with the code that appends answers,
        // which may run on other threads.
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                JSONObject json = new JSONObject(message);
                if ("native-events".equals(json.getString("callbackId"))) events.add(json.getJSONObject("result").getString("eventName"));
            }
        }
        assertEquals(java.util.Arrays.asList("OnPolicyStart", "OnPolicyShow", "OnPolicyEnd"), events);

        cb = id();
        // The click-wrap screen alone uses the same view and answers SUCCESS_AGREEMENT once both
        // rows are clicked.
        AuthPlugin.ShowClickWrapByUI(cb);
        agreement = (GalvanoAgreementView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        agreement.findViewById(com.galvano.platform.JR.id("private_terms_ly")).performClick();
        agreement.findViewById(com.galvano.platform.JR.id("mobile_terms_ly")).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("SUCCESS_AGREEMENT", unityAnswer(cb).getJSONObject("result").getString("event"));
    }

    @Test
    public void facebookAndGoogleSignInThroughTheirScreensAndWithSuppliedTokens() throws Exception {
        String cb = id();
        // A Google id token supplied by Unity signs in without any screen, and the server stores
        // its id under service type 5.
        AuthPlugin.LoginWithType(cb, 5, IdentityProviders.issueGoogleIdToken("g-tok-" + cb, "tok@mail.test"));
        assertEquals("a supplied Google token signs in", "OPEN", state(cb));
        assertEquals("g-tok-" + cb, server.accounts.users.get(Galvano.getInstance().getLoginedUserKey()).services.get(5));

        cb = id();
        // An empty Facebook token does not fall back to the screen; it fails as ACCESS_FAILED.
        AuthPlugin.LoginWithType(cb, 4, "");
        assertEquals("ACCESS_FAILED", state(cb));

        // Sets the account the Facebook screen will return before the sign-in that opens it.
        LoginManager.signInAs("fb-" + cb, "fb@mail.test");
        cb = id();
        AuthPlugin.LoginWithType(cb, 4);
        answerScreen();
        assertEquals("OPEN", state(cb));
        assertEquals(4, AuthPlugin.GetCurrentAuthType());
        // Then checks that another account's token handed in after logout signs into that account,
        // not into the one just used.
        assertTokenSignsInItsAccountAfterSignOut(4, IdentityProviders.issueFacebookToken("fb-b-" + cb, "b@mail.test"), "fb-b-" + cb);

        GoogleSignIn.signInAs("g-" + cb, "g@mail.test");
        cb = id();
        AuthPlugin.LoginWithType(cb, 5);
        answerScreen();
        assertEquals("OPEN", state(cb));
        assertEquals(5, AuthPlugin.GetCurrentAuthType());
        assertTokenSignsInItsAccountAfterSignOut(5, IdentityProviders.issueGoogleIdToken("g-b-" + cb, "b@mail.test"), "g-b-" + cb);
    }

    /** The signed-out account's token must not win over the one Unity hands in. */
    private void assertTokenSignsInItsAccountAfterSignOut(int authType, String token, String serviceId) throws Exception {
        String cb = id();
        AuthPlugin.Logout(cb);
        assertEquals("CLOSED", state(cb));
        cb = id();
        AuthPlugin.LoginWithType(cb, authType, token);
        assertEquals("OPEN", state(cb));
        // The service id stored for the signed-in user must be the one carried in the supplied
        // token.
        assertEquals(serviceId, server.accounts.users.get(Galvano.getInstance().getLoginedUserKey()).services.get(authType));
    }

    @Test
    public void linkingAServiceThatAnotherAccountHoldsOffersThatAccount() throws Exception {
        String cb = id();
        // Starts as a guest so the Google account can be linked to it through the screen.
        AuthPlugin.LoginWithType(cb, 1);
        state(cb);
        String guestKey = Galvano.getInstance().getLoginedUserKey();
        String googleId = "g-link-" + cb;
        GoogleSignIn.signInAs(googleId, "link@mail.test");
        String link = id();
        AuthPlugin.LinkServiceWithAuthType(link, 5);
        answerScreen();
        assertEquals("OPEN", state(link));
        assertEquals(googleId, server.accounts.users.get(guestKey).services.get(5));

        // A new email user now tries to link the same Google account.
        join();
        String joinedKey = Galvano.getInstance().getLoginedUserKey();
        cb = id();
        // A service already linked to the guest can't be linked again, and the answer reports
        // ALREADY_LINKED_ELSEWHERE.
        AuthPlugin.LinkServiceWithAuthType(cb, 5, IdentityProviders.issueGoogleIdToken(googleId, "link@mail.test"));
        assertEquals(AccountRoutes.ALREADY_LINKED_ELSEWHERE, unityAnswer(cb).getInt("errorCode"));
        cb = id();
        // Verify then reports the key that holds the type-5 service, here the guest's.
        AuthPlugin.RequestVerifyAccount(cb, 5);
        assertEquals(guestKey, unityAnswer(cb).getJSONObject("result").getString("userkey"));
        cb = id();
        // Merging into that key switches the session to the guest account; the two keys differ, so
        // the switch is real.
        AuthPlugin.RequestMergeAccount(cb, guestKey);
        assertEquals(1, unityAnswer(cb).getInt("status"));
        assertEquals(guestKey, Galvano.getInstance().getLoginedUserKey());
        assertNotEquals(joinedKey, guestKey);

        cb = id();
        // Linking a new address to the merged account answers with state OPEN.
        AuthPlugin.LinkServiceWithEmail(cb, email(), "secret9");
        assertEquals("OPEN", state(cb));
    }
}

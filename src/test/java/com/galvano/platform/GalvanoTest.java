/*
 * Robolectric tests of Galvano's public calls against the test PlatformServer. They cover
 * configuration and language, server discovery with the key info that follows it, and policy and
 * community URLs. They also cover starting the web view and handling its result, and localized
 * texts. setUp reuses one server for the whole run, makes a fresh host activity and configures the
 * SDK for ONESTORE. Tests that need server addresses call discover first. Each call's answer lands
 * in an Outcome through into, and await idles the main looper until it arrives.
 */
package com.galvano.platform;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.SECRET;
import static com.galvano.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galvano.TestSupport;
import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.android.utils.CryptUtil;
import com.galvano.platform.webview.JoypleWebViewActivity;
import com.galvano.platform.webview.JoypleWebViewListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class GalvanoTest {
    private PlatformServer server;
    private Activity activity;

    /** What a receiver got: the event, and the JSON or the error code and message. */
    static class Outcome {
        /**
         * Only the fields for the answer's kind are set: json on success, errorCode and
         * errorMessage on failure.
         */
        GalvanoEvent event;
        JSONObject json;
        int errorCode;
        String errorMessage;
    }

    /**
     * Each answer stores a new Outcome, so resetting the reference to null lets a test wait for
     * the next answer.
     */
    static GalvanoEventReceiver into(AtomicReference<Outcome> outcome) {
        return new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject jsonObject) {
                Outcome o = new Outcome();
                o.event = event;
                o.json = jsonObject;
                outcome.set(o);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                Outcome o = new Outcome();
                o.event = event;
                o.errorCode = errorCode;
                o.errorMessage = errorMessage;
                outcome.set(o);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        activity = TestSupport.host();
        // ONESTORE is chosen so the test below can check its market code of 2.
        Galvano.configureWithGlobalGameInfo(activity, SECRET, GAME_CODE, GameInfoManager.Market.ONESTORE, LogLevel.DEBUG);
    }

    /**
     * Asserts success, so a test that depends on the discovered addresses fails here first if
     * discovery breaks.
     */
    private void discover() {
        AtomicReference<Outcome> outcome = new AtomicReference<>();
        Galvano.requestGlobalServerInfo(server.url("/branch"), into(outcome));
        assertEquals(GalvanoEvent.GLOBAL_ACCESS_BRANCH, await(outcome).event);
    }

    @Test
    public void configureKeepsGameInfoAndTakesTheDeviceLanguageWhenNoneIsSet() {
        assertEquals(GAME_CODE, Galvano.getGameCode());
        assertEquals(2, Galvano.getMarketCode());
        assertEquals(GameInfoManager.Market.ONESTORE, Galvano.getMarket());
        // host() sets the language to "", so configure takes the device language, which is "en"
        // under the default Robolectric locale.
        assertEquals("en", Galvano.getInstance().getJoypleLanguage());

        Galvano.getInstance().setJoypleLanguage("ko");
        // A language already set survives reconfiguring, even with another market and log level.
        Galvano.configureWithGlobalGameInfo(activity, SECRET, GAME_CODE, GameInfoManager.Market.GOOGLE, LogLevel.RELEASE);
        assertEquals("ko", Galvano.getInstance().getJoypleLanguage());
    }

    @Test
    public void serverDiscoveryStoresEveryHostThenLoadsTheKeyInfo() throws Exception {
        PlatformServer.Game game = server.games.get(GAME_CODE);
        // Rotation 2 on the server and AUTO locally. The wait for LANDSCAPE below shows the key
        // info loaded after discovery applied the server's value.
        game.webviewRotation = 2;
        GalvanoConfig.setWebviewOrientation(JoypleScreenOrientation.AUTO);
        discover();

        assertEquals(server.base(), GalvanoConfig.getAccountServer());
        assertEquals(server.base(), GalvanoConfig.getContentsServer());
        assertEquals(server.base(), GalvanoConfig.getCommonServer());
        assertEquals(server.base(), GalvanoConfig.getBillingServer());
        assertEquals(server.base(), GalvanoConfig.getPushServer());
        // Only the game server carries a per-game path, ending in the game code.
        assertEquals(server.url("/game/" + GAME_CODE), GalvanoConfig.getGameServer());

        String secret = game.encrypt("alipay-app-id");
        // Key info arrives after the discovery event, so the test waits for its effect before
        // decrypting.
        await(() -> GalvanoConfig.getWebviewOrientation() == JoypleScreenOrientation.LANDSCAPE);
        assertEquals("alipay-app-id", CryptUtil.deCrypt(secret, SECRET));
        // The same cipher text under a different secret decrypts to null.
        assertNull(CryptUtil.deCrypt(secret, "another-secret"));
    }

    @Test
    public void failingDiscoveryReachesOnFailedEvent() throws Exception {
        // Game code 999 is unknown to the server.
        Galvano.configureWithGlobalGameInfo(activity, SECRET, 999, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        AtomicReference<Outcome> outcome = new AtomicReference<>();
        Galvano.requestGlobalServerInfo(server.url("/branch"), into(outcome));
        assertEquals(GalvanoEvent.GLOBAL_ACCESS_BRANCH_FAILED, await(outcome).event);
        // The server's error code and error name reach onFailedEvent unchanged.
        assertEquals(PlatformServer.UNKNOWN_GAME, outcome.get().errorCode);
        assertEquals("UNKNOWN_GAME", outcome.get().errorMessage);

        // A server started then stopped leaves an address that nothing answers. That failure
        // carries code 0, since no server code exists.
        PlatformServer stopped = PlatformServer.start();
        stopped.stop();
        outcome.set(null);
        Galvano.requestGlobalServerInfo(stopped.url("/branch"), into(outcome));
        assertEquals(GalvanoEvent.GLOBAL_ACCESS_BRANCH_FAILED, await(outcome).event);
        assertEquals(0, outcome.get().errorCode);
    }

    @Test
    public void keyInfoRefusesAnUnknownSecret() {
        discover();
        AtomicReference<Outcome> outcome = new AtomicReference<>();
        // Key info with a wrong secret fails with the server's INVALID_CLIENT_SECRET code.
        Galvano.requestKeyInfo("wrong", into(outcome));
        assertEquals(GalvanoEvent.KEY_INFO_FAILED, await(outcome).event);
        assertEquals(PlatformServer.INVALID_CLIENT_SECRET, outcome.get().errorCode);
    }

    @Test
    public void policyAndCommunityUrlsAreTheServersForTheGameAndLanguage() {
        discover();
        AtomicReference<Outcome> policy = new AtomicReference<>();
        Galvano.getPolicyURL("ko", into(policy));
        // The policy URL uses the language passed in and an empty mcc parameter.
        assertEquals(server.url("/policy/" + GAME_CODE + "?lan=ko&mcc="), await(policy).json.optString("url"));

        // The community URL takes the SDK language ("ja"), not a language argument.
        Galvano.getInstance().setJoypleLanguage("ja");
        AtomicReference<Outcome> community = new AtomicReference<>();
        Galvano.getCommunityUrl(into(community));
        assertEquals(GalvanoEvent.GET_COMMUNITY_URL, await(community).event);
        assertEquals(server.url("/community/" + GAME_CODE + "?lan=ja"), community.get().json.optString("url"));
    }

    @Test
    public void webviewOpensTheUrlAndItsResultClosesIt() {
        AtomicReference<JoypleWebViewListener.WebViewEvent> event = new AtomicReference<>();
        // false turns the loading bar off, which shows up as the loading-bar extra being false.
        Galvano.showWebview(activity, false, "http://127.0.0.1/notice", "Notice", event::set);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(JoypleWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1/notice", started.getStringExtra(Galvano.JOYPLE_WEBVIEW_URL_PARAM_KEY));
        assertEquals("Notice", started.getStringExtra(Galvano.JOYPLE_WEBVIEW_TITLE_PARAM_KEY));
        assertFalse(started.getBooleanExtra(Galvano.JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY, true));

        // The result for request code 15013 is handled, and it gives CLOSE_VIEW even when the
        // result is RESULT_CANCELED.
        assertTrue(ActivityResultHelper.handleOnActivityResult(15013, Activity.RESULT_CANCELED, null));
        assertEquals(JoypleWebViewListener.WebViewEvent.CLOSE_VIEW, event.get());
        // The listener is handed on once, so a second result for the same code is no longer
        // handled.
        assertFalse("a result is handed on once", ActivityResultHelper.handleOnActivityResult(15013, Activity.RESULT_OK, null));

        // An empty URL starts no activity.
        Galvano.showWebview(activity, "", event::set);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textsFollowTheSdkLanguageAndFallBackToEnglish() {
        LanguageDataAdapter texts = LanguageDataAdapter.getInstance();
        Galvano.getInstance().setJoypleLanguage("ko");
        assertEquals("확인", texts.getLocalizeString("ui_common_confirm_btn_title"));
        Galvano.getInstance().setJoypleLanguage("ja");
        // "ja" has no text for this key, so the English text is used. A key with no text anywhere
        // comes back as the key itself.
        assertEquals("OK", texts.getLocalizeString("ui_common_confirm_btn_title"));
        assertEquals("no_such_key", texts.getLocalizeString("no_such_key"));
    }
}

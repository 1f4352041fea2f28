/*
 * Plays one scripted game session as a Robolectric test. It starts a local PlatformServer and
 * registers the game, then builds GameActivity so that UnityPlayer.currentActivity points at it.
 * It then calls the Unity-facing plugins in a fixed order: common setup, sign-in, profile, billing
 * and sign-out. Last, it starts the tracker and prints what the LogCollector received. Each plugin
 * call goes through unity(), which passes a callback id and runs the main looper until a message
 * carrying that id appears in UnityPlayer.messages.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.platform.unity.plugin.BillingPlugin;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.platform.unity.plugin.UserPlugin;
import com.galvano.tracker.unity.JoypleTrackerPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

import standin.LogCollector;
import standin.Market;
import standin.PlatformServer;

/**
 * The start: plays the game's part under Robolectric against the stand-ins and prints what Unity
 * receives ("[Unity] ..." lines). The host activity forwards its lifecycle and results to the SDK
 * as a Unity game does. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Registered with the server, passed to CommonPlugin.Init, and given twice to the tracker's
     * initialize, so every part of the session names the same game.
     */
    private static final int GAME_CODE = 1001;
    /**
     * The same constant goes to server.addGame and CommonPlugin.Init, so the server and the SDK
     * agree on the secret.
     */
    private static final String CLIENT_SECRET = "example-client-secret";

    /** The game's activity: it hands its lifecycle and results to the SDK. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Any code that reads UnityPlayer.currentActivity sees this running activity. setup()
            // in play() runs this before Init.
            UnityPlayer.currentActivity = this;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Billing looks at each result first, and only a result it reports as not its own
            // reaches CommonPlugin, so no result is handled by both.
            if (!BillingPlugin.onActivityResult(requestCode, resultCode, data)) {
                CommonPlugin.getInstance().onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            CommonPlugin.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        protected void onResume() {
            super.onResume();
            CommonPlugin.getInstance().onResume(this);
        }

        @Override
        protected void onPause() {
            // The SDK is told before the activity's own pause, while onResume tells it after
            // super; onDestroy below follows the same order as here.
            CommonPlugin.getInstance().onPause();
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            CommonPlugin.getInstance().onDestroy();
            super.onDestroy();
        }
    }

    @Test
    public void play() throws Exception {
        PlatformServer server = PlatformServer.start();
        server.addGame(GAME_CODE, CLIENT_SECRET);
        // setup() drives create, start and resume, so CommonPlugin.onResume is already called from
        // onResume before CommonPlugin.Init runs below.
        Robolectric.buildActivity(GameActivity.class).setup();

        // start: what a game calls first
        CommonPlugin.Init(CLIENT_SECRET, GAME_CODE, 1, 1);
        // GameActivity.onCreate does not forward to CommonPlugin, so the test does it here, after
        // Init, with no saved state.
        CommonPlugin.getInstance().onCreate(null);
        CommonPlugin.SetNativeEventReceiver("native-events");
        // The service URL points at the local server's /branch path, so the rest of the session
        // talks to PlatformServer.
        unity("server-url", id -> CommonPlugin.RequestJoypleServiceURL(id, server.url("/branch")));
        unity("policy-url", id -> CommonPlugin.RequestPolicyURL(id, CommonPlugin.GetJoypleLanguage()));
        System.out.println("device: mcc '" + CommonPlugin.GetDeviceMCC() + "', language " + CommonPlugin.GetDeviceLanguage()
                + ", id " + CommonPlugin.GetDeviceId() + ", model " + CommonPlugin.GetDeviceModel());

        // sign in: a new e-mail account, a wrong password, then that account again
        AuthPlugin.SetIgnoreEULA(true);
        // Join creates the account and logout ends that session. A wrong password then gets an
        // answer of its own, and the right password signs in again; each step waits for its own
        // callback id.
        unity("join", id -> AuthPlugin.LoginWithJoin(id, "player@mail.example", "secret1"));
        unity("logout", AuthPlugin::Logout);
        unity("wrong-password", id -> AuthPlugin.LoginWithEmail(id, "player@mail.example", "not-it"));
        unity("sign-in", id -> AuthPlugin.LoginWithEmail(id, "player@mail.example", "secret1"));
        System.out.println("signed in: " + AuthPlugin.IsLoggedIn() + ", auth type " + AuthPlugin.GetCurrentAuthType()
                + ", guest " + AuthPlugin.IsGuestUser());
        unity("profile", UserPlugin::RequestProfile);

        // billing for the signed-in user
        Market.item("gem", "inapp", "Gems", "A pile of gems", 1990000, "USD");
        unity("billing-init", BillingPlugin::Init);
        unity("billing-items", id -> BillingPlugin.QueryInventoryItemInfo(id, "gem"));
        // The item id must match the one declared with Market.item and queried just above.
        unity("billing-buy", id -> BillingPlugin.BuyItem(id, "gem", 2, "Gems", "", false));
        unity("sign-out", AuthPlugin::Logout);
        // The server is stopped before the tracker part, whose logs go to the LogCollector
        // instead.
        server.stop();

        // the tracker: its logs go to the stand-in collector
        LogCollector collector = new LogCollector().start();
        JoypleTrackerPlugin.initialize(GAME_CODE, 1, 1, GAME_CODE);
        JoypleTrackerPlugin.trackerEventChangeUserInfo(1, "server-1", 10, "auth-key", "user-key", "sub-key");
        JoypleTrackerPlugin.trackerEventGamePlayStart();
        JoypleTrackerPlugin.trackerEventPay(1, "USD", "gem-100", "Gem pack", 0.99, "order-1", "shop", "gems");
        JoypleTrackerPlugin.trackerEventGamePlayEnd();
        // Waits until the collector holds at least three logs, at most 2000 rounds of idling the
        // main looper and sleeping 5 ms each, so at least 10 seconds before giving up.
        for (int i = 0; i < 2000 && collector.logs.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        for (LogCollector.Received received : collector.inits) {
            System.out.println("collector init (" + received.host + "): " + received.json);
        }
        for (LogCollector.Received received : collector.logs) {
            System.out.println("collector log (" + received.host + "): " + received.json);
        }
        collector.stop();
    }

    /** Makes a Unity call with a callback id and waits for Unity's answer to it. */
    private static void unity(String callbackId, Consumer<String> call) throws InterruptedException {
        call.accept(callbackId);
        // SDK answers are posted to the main looper, so it is idled between 5 ms sleeps. After
        // 2000 rounds (at least 10 seconds) a call that never answered simply times out, and the
        // session moves on without failing.
        for (int i = 0; i < 2000 && !answered(callbackId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static boolean answered(String callbackId) {
        // The list is scanned while holding its own monitor, the object that writers synchronizing
        // on it would also lock.
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                // The id is matched as a JSON text fragment. For example, the id sign-in is found
                // only in a message containing "callbackId":"sign-in" with both quotes.
                if (message.contains("\"callbackId\":\"" + callbackId + "\"")) return true;
            }
        }
        return false;
    }
}

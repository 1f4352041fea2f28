import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.LogLevel;
import com.galvano.tracker.unity.JoypleTrackerPlugin;
import com.galvano.platform.unity.plugin.BillingPlugin;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import standin.LogCollector;
import standin.Market;
import standin.PlatformServer;

/**
 * The start: plays the game's part under Robolectric against the stand-in server and prints what
 * comes back. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    private static final int GAME_CODE = 1001;
    private static final String CLIENT_SECRET = "example-client-secret";

    @Test
    public void play() throws Exception {
        PlatformServer server = PlatformServer.start();
        server.addGame(GAME_CODE, CLIENT_SECRET);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        Galvano.configureWithGlobalGameInfo(activity, CLIENT_SECRET, GAME_CODE, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        System.out.println("configured: game " + Galvano.getGameCode() + ", market " + Galvano.getMarket()
                + ", language " + Galvano.getInstance().getJoypleLanguage());

        AtomicBoolean done = new AtomicBoolean();
        Galvano.requestGlobalServerInfo(server.url("/branch"), print("server info", done));
        waitFor(done);
        done.set(false);
        Galvano.getPolicyURL(Galvano.getInstance().getJoypleLanguage(), print("policy", done));
        waitFor(done);
        done.set(false);
        Galvano.getCommunityUrl(print("community", done));
        waitFor(done);

        // billing, for the user that sign-in would load (set here as the profile load does)
        Galvano.getInstance().setLoginedUserKey("example-user");
        Market.item("gem", "inapp", "Gems", "A pile of gems", 1990000, "USD");
        unity("billing-init", BillingPlugin::Init);
        unity("billing-items", id -> BillingPlugin.QueryInventoryItemInfo(id, "gem"));
        unity("billing-buy", id -> BillingPlugin.BuyItem(id, "gem", 2, "Gems", "", false));
        server.stop();

        // the tracker: its logs go to the stand-in collector
        LogCollector collector = new LogCollector().start();
        JoypleTrackerPlugin.initialize(GAME_CODE, 1, 1, GAME_CODE);
        JoypleTrackerPlugin.trackerEventChangeUserInfo(1, "server-1", 10, "auth-key", "user-key", "sub-key");
        JoypleTrackerPlugin.trackerEventGamePlayStart();
        JoypleTrackerPlugin.trackerEventPay(1, "USD", "gem-100", "Gem pack", 0.99, "order-1", "shop", "gems");
        JoypleTrackerPlugin.trackerEventGamePlayEnd();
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

    private static GalvanoEventReceiver print(final String what, final AtomicBoolean done) {
        return new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
                System.out.println(what + ": " + event + " " + json);
                done.set(true);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                System.out.println(what + ": " + event + " " + errorCode + " " + errorMessage);
                done.set(true);
            }
        };
    }

    /** Makes a Unity-facing call and waits until Unity has its answer (UnityPlayer prints it). */
    private static void unity(String callbackId, Consumer<String> call) throws InterruptedException {
        AtomicBoolean answered = new AtomicBoolean();
        call.accept(callbackId);
        for (int i = 0; i < 2000 && !answered.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                for (String message : UnityPlayer.messages) {
                    if (message.contains("\"callbackId\":\"" + callbackId + "\"")) answered.set(true);
                }
            }
            Thread.sleep(5);
        }
    }

    private static void waitFor(AtomicBoolean done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}

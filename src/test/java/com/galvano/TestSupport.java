package com.galvano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.model.local.JoypleData;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import standin.PlatformServer;

/** What the tests share: the stand-in server, a host activity, and waiting for answers. */
public class TestSupport {
    /**
     * server() registers this game with this secret. Configure calls must use the same pair, or
     * key info is refused.
     */
    public static final int GAME_CODE = 77;
    public static final String SECRET = "test-client-secret";

    /** Runs the main looper until the condition holds (answers arrive on the main thread). */
    public static void await(Supplier<Boolean> condition) {
        // Ten seconds in all; past that the test fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Idling runs what background threads posted to the main thread. The 5 ms sleep gives
            // those threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A value set to null never ends the wait.
     */
    public static <T> T await(AtomicReference<T> value) {
        await(() -> value.get() != null);
        return value.get();
    }

    /** The event that an account call answered, success or failure alike. */
    public static JoypleEvent answered(Consumer<JoypleEventReceiver> call) {
        // Success and failure both set the value. A later answer overwrites it, but await returns
        // at the first one.
        AtomicReference<JoypleEvent> answered = new AtomicReference<>();
        call.accept(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject json) {
                answered.set(event);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorType) {
                answered.set(event);
            }
        });
        return await(answered);
    }

    /** A fresh host activity as Unity's current activity, the SDK configured for the test game. */
    public static Activity host() {
        // Clears Galvano's stored context so nothing from an earlier test's activity carries over.
        Galvano.sContext = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Same lock as unityAnswer. Clearing drops answers from earlier tests.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        // An empty language makes configure take the device language.
        Galvano.getInstance().setJoypleLanguage("");
        return activity;
    }

    private static PlatformServer server;

    /**
     * The stand-in server with the test game, one for the whole run: the SDK builds its endpoint
     * constants from the first server addresses it is given.
     */
    public static synchronized PlatformServer server() throws Exception {
        if (server == null) {
            server = PlatformServer.start();
            server.addGame(GAME_CODE, SECRET);
        }
        return server;
    }

    /** The answer Unity got for a callback id. */
    public static JSONObject unityAnswer(String callbackId) {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        await(() -> {
            synchronized (UnityPlayer.messages) {
                // Unparsable messages are skipped. If several carry the id, the last one wins.
                for (String message : UnityPlayer.messages) {
                    try {
                        JSONObject json = new JSONObject(message);
                        if (callbackId.equals(json.optString("callbackId"))) found.set(json);
                    } catch (Exception ignored) {
                    }
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** The SDK as the tests sign in: configured, the servers found, no agreement, nothing cached. */
    public static Activity prepare(PlatformServer server) {
        // Order matters: configure, initialize and the agreement switch come first, then discovery
        // must answer GLOBAL_ACCESS_BRANCH before the data is cleared.
        Activity activity = host();
        Galvano.configureWithGlobalGameInfo(activity, SECRET, GAME_CODE, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        Joyple.getInstance().initialize(activity);
        Joyple.getInstance().setIgnoreEULA(true);
        AtomicReference<GalvanoEvent> found = new AtomicReference<>();
        Galvano.requestGlobalServerInfo(server.url("/branch"), new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject json) {
                found.set(event);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                found.set(event);
            }
        });
        assertEquals(GalvanoEvent.GLOBAL_ACCESS_BRANCH, await(found));
        // Cleared after discovery, so each test signs in from nothing.
        JoypleData.getInstance().clear();
        return activity;
    }
}

package com.galvano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoConfig;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import standin.PlatformServer;

/** What the tests share: the stand-in server, a host activity, and waiting for answers. */
public class TestSupport {
    public static final int GAME_CODE = 77;
    public static final String SECRET = "test-client-secret";

    /** Runs the main looper until the condition holds (answers arrive on the main thread). */
    public static void await(Supplier<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T> T await(AtomicReference<T> value) {
        await(() -> value.get() != null);
        return value.get();
    }

    /** A fresh host activity as Unity's current activity, the SDK configured for the test game. */
    public static Activity host() {
        Galvano.sContext = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        Galvano.getInstance().setJoypleLanguage("");
        return activity;
    }

    /** The stand-in server with the test game; the SDK's hosts point at it. */
    public static PlatformServer server() throws Exception {
        PlatformServer server = PlatformServer.start();
        server.addGame(GAME_CODE, SECRET);
        return server;
    }

    private static PlatformServer pushServer;

    /**
     * The stand-in server that push talks to, started once: JoyplePushAPI builds its URLs from the
     * push host when it loads, once per JVM, so every test that reaches push shares this server.
     */
    public static synchronized PlatformServer pushServer() throws Exception {
        if (pushServer == null) {
            pushServer = server();
        }
        GalvanoConfig.setPushServer(pushServer.base());
        return pushServer;
    }

    /** The answer Unity got for a callback id. */
    public static JSONObject unityAnswer(String callbackId) {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        await(() -> {
            synchronized (UnityPlayer.messages) {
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
}

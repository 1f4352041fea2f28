/*
 * Exercises the Unity tracker plugin against a local LogCollector: which host receives each log,
 * the numbered fields of its "common" and "game" sections, the on-disk cache used while sending
 * fails, and the init retry. Setup starts the collector, fixes the Android id and Play services
 * status, selects log server 0 and initializes; tear-down stops the collector, logs out and
 * destroys the activity. Logs go out through AsyncTask's serial executor, so settle has to run
 * before collector.logs or the cache is read. Logs are grouped by subid: funnel steps under 1,
 * access beats under 2, then pay 3, goods 4, contents 5, level up 6, item 7 and custom events 8.
 */
package com.galvano.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.galvano.TestSupport;
import com.galvano.tracker.cache.CacheManager;
import com.galvano.tracker.unity.JoypleTrackerPlugin;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.LogCollector;

@RunWith(RobolectricTestRunner.class)
public class JoypleTrackerPluginTest {
    /**
     * These appear in each log's common section as c1, c6 and c3; the market id differs from the
     * PG id used in pay so p8 can tell them apart.
     */
    private static final int GAME_ID = 501, MARKET_ID = 5, GCODE = 77;
    /**
     * Server 0 sends to LIVE; servers 1 and 2 both send to QA.
     */
    private static final String LIVE = "log-api.tracker.example", QA = "log-api-qa.tracker.example";
    private LogCollector collector;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        collector = new LogCollector().start();
        activity = TestSupport.host();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        GoogleApiAvailability.status = ConnectionResult.SUCCESS;
        // Set before initialize, so the init itself also goes to LIVE.
        JoypleTrackerPlugin.setLogServer(0);
        JoypleTrackerPlugin.initialize(GAME_ID, MARKET_ID, 1, GCODE);
        // Waits until the init has been sent, so each test can rely on collector.inits holding it.
        settle();
    }

    @After
    public void tearDown() {
        collector.stop();
        // Logging out clears the user fields, as the user-info test shows, so they cannot carry
        // into the next test.
        JoypleTrackerPlugin.trackerEventLogout();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        settle();
    }

    /** Waits until every log handed to the sender has gone out and its answer is handled. */
    private static void settle() {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks in order, so this task finishes only after every send
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        TestSupport.await(done::get);
        // Then runs the main-thread work those sends posted, such as answer handling and QA alert
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertFields(JSONObject json, Object... pairs) throws JSONException {
        for (int i = 0; i < pairs.length; i += 2) {
            // Arguments alternate field name and expected value, e.g. ("game_id", 501); the name
            // is the assertion message, so a failure names the field.
            assertEquals(pairs[i].toString(), pairs[i + 1], json.get((String) pairs[i]));
        }
    }

    private JSONObject game(int subId, String section) throws JSONException {
        List<JSONObject> logs = collector.logs(subId);
        // Exactly one log of the subid must exist; a missing or repeated log fails here.
        assertEquals(1, logs.size());
        return logs.get(0).getJSONObject("game").getJSONObject(section);
    }

    private List<File> cached() {
        List<File> files = new ArrayList<>();
        // Collects files from both the pay cache and the cache for other logs.
        for (String dir : new String[]{CacheManager.JT_PAY_CACHE_DIR, CacheManager.JT_OTHER_CACHE_DIR}) {
            files.addAll(List.of(new File(activity.getCacheDir(), dir).listFiles()));
        }
        return files;
    }

    @Test
    public void setUpSendsTheInitAndEveryLogCarriesTheGameAndTheDevice() throws Exception {
        // The init went to LIVE because setup selected server 0.
        assertEquals(LIVE, collector.inits.get(0).host);
        assertFields(collector.inits.get(0).json, "game_id", GAME_ID, "gcode", GCODE);

        JoypleTrackerPlugin.setIsDebug(true);
        JoypleTrackerPlugin.setIsLive(false);
        JoypleTrackerPlugin.setGameBulidVersion("1.4.2");
        JoypleTrackerPlugin.setTrackerID("tracker-9");
        JoypleTrackerPlugin.trackerEventFunnelInstallGame();
        // The same event is sent before and after switching servers; the first still goes to LIVE
        // although setIsLive(false) ran, so only the server choice sets the host.
        JoypleTrackerPlugin.setLogServer(2);
        JoypleTrackerPlugin.trackerEventFunnelInstallGame();
        settle();

        assertEquals(LIVE, collector.logs.get(0).host);
        assertEquals(QA, collector.logs.get(1).host);
        JSONObject log = collector.logs.get(0).json;
        // The install step is the first log (logid 1) and a funnel log (subid 1).
        assertFields(log, "logid", 1, "subid", 1);
        // The setters above fill c4 and c14; the device supplies c8, c13, c12 and c16; c1, c3, c6
        // and c9 come from initialize.
        assertFields(log.getJSONObject("common"), "c1", GAME_ID, "c3", GCODE, "c6", MARKET_ID, "c9", 1,
                "c4", "1.4.2", "c14", "tracker-9", "c7", 1, "c8", Build.VERSION.RELEASE, "c13", Build.MODEL,
                "c12", "android-id-1", "c16", AdvertisingIdClient.advertisingId);
    }

    @Test
    public void userInfoAndLoginFillTheUserFieldsAndLogoutClearsThem() throws Exception {
        // The arguments land in c2, c5, c15, c10, c11 and c18, as checked below.
        JoypleTrackerPlugin.trackerEventChangeUserInfo(3, "server-1", 12, "auth-key", "user-key", "sub-key");
        JoypleTrackerPlugin.trackerEventInGame();
        JoypleTrackerPlugin.trackerEventLogout();
        JoypleTrackerPlugin.trackerEventFunnelInGame();
        settle();

        // Entering the game sends an access log with a1 = 1 and a2 = 0, carrying the user fields
        // set above.
        assertFields(game(2, "access"), "a1", 1, "a2", 0);
        assertFields(collector.logs(2).get(0).getJSONObject("common"), "c2", 3, "c5", "server-1", "c15", 12,
                "c10", "auth-key", "c11", "user-key", "c18", "sub-key");
        // The funnel log sent after logout is the only subid-1 log, and it has all six user fields
        // null.
        JSONObject after = collector.logs(1).get(0).getJSONObject("common");
        for (String field : new String[]{"c2", "c5", "c15", "c10", "c11", "c18"}) {
            assertTrue(field, after.isNull(field));
        }
    }

    @Test
    public void playStartAndEndSendTheAccessHeartbeat() throws Exception {
        // Start and end both send access logs with a1 = 2; a2 = 0 is checked on the start only.
        JoypleTrackerPlugin.trackerEventGamePlayStart();
        JoypleTrackerPlugin.trackerEventGamePlayEnd();
        settle();

        List<JSONObject> beats = collector.logs(2);
        assertEquals(2, beats.size());
        assertFields(beats.get(0).getJSONObject("game").getJSONObject("access"), "a1", 2, "a2", 0);
        assertEquals(2, beats.get(1).getJSONObject("game").getJSONObject("access").getInt("a1"));
    }

    @Test
    public void everyFunnelStepSendsItsEventId() throws Exception {
        JoypleTrackerPlugin.trackerEventFunnelInstallGame();
        JoypleTrackerPlugin.trackerEventFunnelInitializeStart();
        JoypleTrackerPlugin.trackerEventFunnelDownloadStart();
        JoypleTrackerPlugin.trackerEventFunnelDownloadEnd();
        JoypleTrackerPlugin.trackerEventFunnelInitializeEnd();
        JoypleTrackerPlugin.trackerEventFunnelPolicyStart();
        JoypleTrackerPlugin.trackerEventFunnelPolicyEnd();
        JoypleTrackerPlugin.trackerEventFunnelAuthStart();
        JoypleTrackerPlugin.trackerEventFunnelAuthEnd();
        JoypleTrackerPlugin.trackerEventFunnelInGame();
        JoypleTrackerPlugin.trackerEventFunnelTutorialStart();
        JoypleTrackerPlugin.trackerEventFunnelTutorialEnd();
        // A KPI step carries the caller's own id and name, so it appears as "9100 first boss".
        JoypleTrackerPlugin.trackerEventFunnelKpi(9100, "first boss");
        settle();

        List<String> steps = new ArrayList<>();
        for (JSONObject log : collector.logs(1)) {
            JSONObject funnel = log.getJSONObject("game").getJSONObject("funnel");
            steps.add(funnel.getInt("f1") + " " + funnel.getString("f2"));
        }
        // Steps are sent in call order, each as f1 code and f2 name; entering the game is named
        // "access" (4500).
        assertEquals(List.of("1000 install game", "2000 initialize start", "2100 download start",
                "2200 download end", "3000 initialize end", "3700 policy start", "3800 policy end",
                "3900 auth start", "4000 auth end", "4500 access", "5000 tutorial start",
                "6000 tutorial end", "9100 first boss"), steps);
    }

    @Test
    public void businessEventsCarryTheFieldsOfTheCall() throws Exception {
        // Calls map to subids 3, 4, 5, 6, 7 and 8 in turn; trackerEvent's second argument 8 is its
        // subid, and its two JSON strings become the "medium" and "desc" sections.
        JoypleTrackerPlugin.trackerEventPay(3, "KRW", "gem-100", "Gem pack", 1200.5, "order-7", "shop", "gems");
        JoypleTrackerPlugin.trackerEventGoods(11, "buy", 2, "gold", 500, "soft", "shop", "daily");
        JoypleTrackerPlugin.trackerEventContents(21, "dungeon", 1, 900, 65, "pve", "boss");
        JoypleTrackerPlugin.trackerEventLevelUp(13);
        JoypleTrackerPlugin.trackerEventItem(31, "craft", 41, "sword", 1, "forge", "weapon", "gear", "blade");
        JoypleTrackerPlugin.trackerEvent(1, 8, "{\"m1\":\"ads\",\"m2\":\"spring\",\"m3\":1}", "{\"note\":\"extra\"}");
        settle();

        // p8 is the PG id of the call (3), not the market id (5)
        assertFields(game(3, "pay"), "p1", "gem-100", "p2", "Gem pack", "p3", "gems", "p4", "shop", "p5", "KRW",
                "p6", 1200.5, "p7", "order-7", "p8", 3);
        assertFields(game(4, "goods"), "g1", 11, "g2", "buy", "g3", "daily", "g4", "shop", "g5", 2, "g6", "gold",
                "g7", "soft", "g8", 500);
        // The order of fields differs from the order of arguments: the last argument becomes c3
        // and the one before it c4.
        assertFields(game(5, "conts"), "c1", 21, "c2", "dungeon", "c3", "boss", "c4", "pve", "c5", 1, "c6", 900,
                "c7", 65);
        assertFields(game(7, "item"), "i1", 31, "i2", "craft", "i3", "weapon", "i4", "forge", "i5", 41,
                "i6", "sword", "i7", "blade", "i8", "gear", "i9", 1);
        assertFields(game(8, "medium"), "m1", "ads", "m2", "spring", "m3", 1);
        assertFields(collector.logs(8).get(0).getJSONObject("desc"), "note", "extra");
        JSONObject levelUp = collector.logs(6).get(0);
        // A level-up sends no game section; the new level replaces c15 in common.
        assertFalse(levelUp.has("game"));
        assertEquals(13, levelUp.getJSONObject("common").getInt("c15"));
    }

    @Test
    public void contentsWithoutCategoryNamesAreSentWithNullCategories() throws Exception {
        // Null category names come out as JSON nulls in c4 and c3, not as missing fields.
        JoypleTrackerPlugin.trackerEventContents(21, "dungeon", 1, 900, 65, null, null);
        settle();
        assertTrue(game(5, "conts").isNull("c4"));
        assertTrue(game(5, "conts").isNull("c3"));
    }

    @Test
    public void deviceInfoComesFromTheDevice() {
        assertEquals(Build.VERSION.RELEASE, JoypleTrackerPlugin.getDeviceOsVersion());
        assertEquals(Build.MODEL, JoypleTrackerPlugin.getDeviceModel());
        assertEquals("android-id-1", JoypleTrackerPlugin.getDeviceUDID());
        assertEquals(AdvertisingIdClient.advertisingId, JoypleTrackerPlugin.getDeviceADID());
    }

    @Test
    public void logsMadeWhileTheCollectorIsDownAreSentOnceItIsBackWithinTheirCacheLifetime() throws Exception {
        // With the collector down, each send fails and its log is kept as a cache file named by a
        // millisecond time.
        collector.stop();
        JoypleTrackerPlugin.trackerEventLevelUp(4);
        JoypleTrackerPlugin.trackerEventPay(2, "USD", "gem-10", "Gems", 0.99, "order-1", null, null);
        settle();
        // both were cached 16 minutes ago: past the 15 minutes other logs are kept, within a day
        for (File file : cached()) {
            // Renaming each file to an older time is what ages the cached log.
            assertTrue(file.renameTo(new File(file.getParent(), "" + (System.currentTimeMillis() - 16 * 60 * 1000))));
        }
        JoypleTrackerPlugin.trackerEventContents(21, "dungeon", 1, 900, 65, "pve", "boss");
        settle();
        // The two aged logs and the new contents log are all still on disk.
        assertEquals(3, cached().size());

        collector.start();
        // The next send, with the collector back, also flushes the cache: the aged pay log and the
        // contents log go out, the expired level-up log is dropped, and no cache files remain.
        JoypleTrackerPlugin.trackerEventGamePlayStart();
        settle();
        assertTrue(cached().isEmpty());
        assertEquals("order-1", game(3, "pay").getString("p7"));
        assertEquals("dungeon", game(5, "conts").getString("c2"));
        assertTrue(collector.logs(6).isEmpty());
    }

    @Test
    public void aFailedInitIsTriedAgainFiveSecondsLaterWithoutHoldingTheMainThread() throws Exception {
        collector.stop();
        // Initializing again with the collector down must fail without blocking, so settle returns
        // within the 5 seconds before the retry.
        JoypleTrackerPlugin.initialize(GAME_ID, MARKET_ID, 1, GCODE);
        long start = System.currentTimeMillis();
        settle();
        assertTrue(System.currentTimeMillis() - start < 5000);
        collector.start();
        // Advancing the main looper's clock 5 seconds fires the retry; inits then holds the setup
        // init and the retried one, while the failed attempt never reached the collector.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(2, collector.inits.size());
    }

    @Test
    public void theHeartbeatGoesOnAfterTheGameComesBackToTheForeground() {
        Instrumentation game = InstrumentationRegistry.getInstrumentation();
        JoypleTrackerPlugin.trackerEventGamePlayStart();
        // Pausing and resuming mid-play splits the play beat, giving the four access logs counted
        // below.
        game.callActivityOnPause(activity);
        game.callActivityOnResume(activity);
        JoypleTrackerPlugin.trackerEventGamePlayEnd();
        settle();
        // start, the part before the pause, a fresh start in the foreground, the end
        assertEquals(4, collector.logs(2).size());
    }

    @Test
    public void qaAlertsNameTheFieldTheyCheck() {
        // Server 1 sends to QA, and a gcode of 0 raises an alert whose message starts with the
        // field name.
        JoypleTrackerPlugin.setLogServer(1);
        JoypleTrackerPlugin.initialize(GAME_ID, MARKET_ID, 1, 0);
        JoypleTrackerPlugin.trackerEventFunnelInstallGame();
        settle();
        assertEquals(QA, collector.logs.get(0).host);
        String alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(alert, alert.startsWith("GCODE"));
    }
}

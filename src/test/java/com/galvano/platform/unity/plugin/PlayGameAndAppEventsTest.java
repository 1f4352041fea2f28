/*
 * Drives the Unity-facing Play Games and Facebook app-event plugins under Robolectric and checks
 * their effects on the test doubles of the Google and Facebook libraries. Setup configures the
 * platform for the Google market with one Google auth provider and empties the recorded app
 * events, so each test starts from a known state. A call that opens a screen answers its Unity
 * callback only after answerScreen returns RESULT_OK for that screen. Answers are read by callback
 * id through unityAnswer, where status 1 marks success and 0 failure.
 */
package com.galvano.platform.unity.plugin;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.SECRET;
import static com.galvano.TestSupport.unityAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.appevents.AppEventsLogger;
import com.galvano.TestSupport;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.Galvano;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.core.AuthProvider;
import com.galvano.platform.account.core.AuthProviderGoogle;
import com.galvano.platform.account.core.Joyple;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.VideosClient;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGameAndAppEventsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = TestSupport.host();
        Galvano.configureWithGlobalGameInfo(activity, SECRET, GAME_CODE, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        Joyple.getInstance().registerAuthProviders(new AuthProvider[]{new AuthProviderGoogle("web-client-id")});
        // The recorded event list is static and outlives a test, so it is cleared here; otherwise
        // the size check in the app-events test would count events from earlier tests.
        AppEventsLogger.events.clear();
    }

    /** Leaves the screen the SDK opened last as the user would, with RESULT_OK. */
    private void answerScreen() {
        // A lambda cannot assign a local variable, so the reference carries the polled screen out
        // of the await condition.
        java.util.concurrent.atomic.AtomicReference<IntentForResult> screen = new java.util.concurrent.atomic.AtomicReference<>();
        // Polls until the SDK has started an activity for result; the pending call cannot finish
        // before that screen exists.
        TestSupport.await(() -> {
            screen.set(shadowOf(activity).getNextStartedActivityForResult());
            return screen.get() != null;
        });
        // Passing back the screen's own request code and intent is what lets the waiting SDK call
        // complete and answer Unity.
        ActivityResultHelper.handleOnActivityResult(screen.get().requestCode, Activity.RESULT_OK, screen.get().intent);
    }

    @Test
    public void playGamesSessionScoresAchievementsScreensAndVideo() throws Exception {
        // Signs in on the GoogleSignIn double first, so PlayGamePlugin.SignIn only has to wait for
        // its screen to be answered.
        GoogleSignIn.signInAs("g-500", "choi@example.com");
        PlayGamePlugin.SignIn("pg-1");
        answerScreen();
        assertEquals(1, unityAnswer("pg-1").getInt("status"));
        assertTrue(PlayGamePlugin.IsAuthenticated());

        PlayGamePlugin.ReportScore("pg-2", 1200, "board-1");
        assertEquals(1, unityAnswer("pg-2").getInt("status"));
        // The leaderboard double keeps the submitted score under its board id.
        assertEquals(Long.valueOf(1200), LeaderboardsClient.scores.get("board-1"));

        // An incremental achievement with 10 total steps; ReportProgress takes "40" as a
        // percentage, so 40% of 10 gives the 4 current steps asserted below.
        AchievementsClient.achievements.put("ach-1", new Achievement("ach-1", Achievement.TYPE_INCREMENTAL, 10));
        PlayGamePlugin.ReportProgress("pg-3", "ach-1", "40");
        assertEquals(1, unityAnswer("pg-3").getInt("status"));
        assertEquals(4, AchievementsClient.achievements.get("ach-1").getCurrentSteps());

        PlayGamePlugin.ShowLeaderboardByUI("pg-4", "board-1");
        answerScreen();
        assertEquals(1, unityAnswer("pg-4").getInt("status"));
        PlayGamePlugin.ShowAchievementsByUI("pg-5");
        answerScreen();
        assertEquals(1, unityAnswer("pg-5").getInt("status"));

        // With capture unsupported, VideoRecording answers status 0 and opens no screen; the flag
        // is static, so it is set back to true for later tests.
        VideosClient.captureSupported = false;
        PlayGamePlugin.VideoRecording("pg-6");
        assertEquals(0, unityAnswer("pg-6").getInt("status"));
        VideosClient.captureSupported = true;

        PlayGamePlugin.SignOut("pg-7");
        assertEquals(1, unityAnswer("pg-7").getInt("status"));
        assertFalse(PlayGamePlugin.IsAuthenticated());
        // After SignOut, IsAuthenticated is false, so the same score call that succeeded above
        // must now fail.
        PlayGamePlugin.ReportScore("pg-8", 1500, "board-1");
        assertEquals("a score without Play Games answers its failure", 0, unityAnswer("pg-8").getInt("status"));
    }

    @Test
    public void appEventsReachTheFacebookSdkAsTheirJsonSays() {
        FacebookAnalyticsPlugin.SetIsDebugEnabled(true);
        // The app id given here is stamped on each event logged afterwards, as the first event's
        // appId shows.
        FacebookAnalyticsPlugin.ActivateApp("fb-app-9");
        FacebookAnalyticsPlugin.LogAppEvent("{\"logEvent\":\"tutorial_done\"}");
        FacebookAnalyticsPlugin.LogAppEvent("{\"logEvent\":\"gold_spent\",\"valueToSum\":30,\"parameters\":{\"item\":\"sword\"}}");
        FacebookAnalyticsPlugin.LogAppEvent("{\"logPurchase\":4.99,\"currency\":\"USD\"}");
        // JSON with neither "logEvent" nor "logPurchase" is dropped, which is why three events
        // reach the logger from four calls.
        FacebookAnalyticsPlugin.LogAppEvent("{\"neither\":1}");

        List<AppEventsLogger.Event> events = AppEventsLogger.events;
        assertEquals(3, events.size());
        assertEquals("fb-app-9", events.get(0).appId);
        assertEquals("tutorial_done", events.get(0).name);
        // An event without "valueToSum" keeps a null value, not 0.
        assertNull(events.get(0).valueToSum);
        assertEquals(30.0, events.get(1).valueToSum, 0);
        assertEquals("sword", events.get(1).parameters.getString("item"));
        // A purchase records its amount as the event's valueToSum, together with its currency.
        assertEquals(4.99, events.get(2).valueToSum, 0);
        assertEquals("USD", events.get(2).currency);
    }
}

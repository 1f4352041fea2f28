/*
 * Tests JoyplePushService against the PlatformServer from TestSupport: getting a push token (GCM,
 * or ADM on an Amazon device), the register, on/off, send and unregister calls, and turning an
 * incoming c2dm broadcast into a notification. The service is one instance per process, so setUp
 * resets its static lifecycle flag and instance fields by reflection before each test.
 * Registration runs as queued JobIntentService work. The KeptJobs shadow records each enqueued
 * intent, so startPush can hand it to onHandleWork itself and wait for the token. Server calls
 * answer through callbacks, and call() blocks until one arrives.
 */
package com.galvano.platform.push;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.SECRET;
import static com.galvano.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.galvano.TestSupport;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.Galvano;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.LogLevel;
import com.galvano.platform.push.gcm.JoypleGCMRegistrationJobIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.PlatformServer;
import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JoyplePushServiceTest.KeptJobs.class)
public class JoyplePushServiceTest {
    /** Robolectric's JobScheduler drops enqueued work: this one keeps it for the test to run. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeptJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared by every test class that installs this shadow, so each setUp clears
         * it.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded before delegating, so the scheduler's own bookkeeping still
            // happens.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private final JoyplePushService push = JoyplePushService.getInstance();
    private PlatformServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // The push server address is set before Galvano is configured, so the service's calls go
        // to the test server.
        GalvanoConfig.setPushServer(server.base());
        activity = TestSupport.host();
        Galvano.configureWithGlobalGameInfo(activity, SECRET, GAME_CODE, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        // one push service per process: each test starts it afresh
        ReflectionHelpers.setStaticField(JoyplePushService.class, "REGISTER_ACTIVITY_LIFECYCLED", new AtomicBoolean(false));
        ReflectionHelpers.setField(push, "_receiverRegistered", false);
        ReflectionHelpers.setField(push, "_pushAvailable", false);
        ReflectionHelpers.setField(push, "_registrationId", "");
        // Leftover work from an earlier test would otherwise be taken by startPush's remove(0).
        KeptJobs.work.clear();
    }

    /** Unity's SetGCMSenderID; the system then runs the queued registration job. */
    private String startPush() {
        // Setting the sender id enqueues the registration job; remove(0) below fails if nothing
        // was queued.
        push.setGcmSenderId(activity, "sender-1");
        Intent work = KeptJobs.work.remove(0);
        JoypleGCMRegistrationJobIntentService service = Robolectric.setupService(JoypleGCMRegistrationJobIntentService.class);
        // onHandleWork is called by reflection, with the exact queued intent, because nothing here
        // runs the job.
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, work));
        // The token arrives asynchronously, so the helper waits until a RegistrationID exists.
        await(() -> push.getRegistrationID() != null);
        return push.getRegistrationID().getRegistrationID();
    }

    private static JoypleResult<Void> call(Consumer<JoypleResultCallback<Void>> request) {
        // Turns the callback API into a return value: the callback stores the result, and await
        // waits for it to be set.
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        request.accept(result::set);
        return await(result);
    }

    @Test
    public void startingPushGivesAGcmTokenAndOnAmazonAnAdmToken() {
        String gcm = startPush();
        assertEquals(RegistrationID.TYPE.GCM, push.getRegistrationID().getType());
        assertTrue(gcm.length() > 0);

        // Reporting the manufacturer as Amazon sends initialize down the ADM path; the fields are
        // reset so it registers afresh.
        ShadowBuild.setManufacturer("Amazon");
        ReflectionHelpers.setField(push, "_receiverRegistered", false);
        ReflectionHelpers.setField(push, "_registrationId", "");
        assertTrue(call(callback -> push.initialize(activity, callback)).isSuccess());
        assertEquals(RegistrationID.TYPE.ADM, push.getRegistrationID().getType());
        // The ADM token must differ from the GCM one, showing a new registration took place.
        assertFalse(gcm.equals(push.getRegistrationID().getRegistrationID()));
    }

    @Test
    public void registeringSwitchingSendingAndUnregisteringReachThePushServer() {
        String token = startPush();
        // the form Unity uses, with the token GetPushToken gave
        assertTrue(call(callback -> push.requestRegisterPushToken("user-1", token, callback)).isSuccess());
        // The device is the server's own record, so the flag checks below see each update as it
        // lands.
        PushServer.Device device = server.push.device(GAME_CODE, "user-1");
        assertEquals(token, device.token);

        assertTrue(call(callback -> push.requestUpdatePushStatus("user-1", JoyplePushService.PUSH_OFF, callback)).isSuccess());
        assertFalse(device.on);
        assertTrue(call(callback -> push.requestUpdatePushStatus("user-1", JoyplePushService.PUSH_ON, callback)).isSuccess());
        assertTrue(device.on);

        assertTrue(call(callback -> push.requestSendMessage("user-1", "Gift", "A gift waits", callback)).isSuccess());
        PushServer.Message sent = server.push.messages.get(server.push.messages.size() - 1);
        // Joining the four fields into one string checks game code, uid, title and text in a
        // single assertion.
        assertEquals(GAME_CODE + " user-1 Gift A gift waits", sent.gameCode + " " + sent.uid + " " + sent.title + " " + sent.text);

        // A send to an unknown uid fails with the server's UNKNOWN_USER code.
        JoypleResult<Void> refused = call(callback -> push.requestSendMessage("nobody", "Gift", "?", callback));
        assertFalse(refused.isSuccess());
        assertEquals(PushServer.UNKNOWN_USER, refused.getErrorCode());

        assertTrue(call(callback -> push.requestUnregisterPushToken("user-1", callback)).isSuccess());
        // Unregistering removes the device record altogether.
        assertNull(server.push.device(GAME_CODE, "user-1"));
    }

    /** What the receiver posted, the group summaries left out. */
    private List<Notification> posted() {
        List<Notification> posted = new ArrayList<>();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Group summaries carry FLAG_GROUP_SUMMARY; masking it out keeps only the per-message
            // notifications.
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) posted.add(notification);
        }
        return posted;
    }

    private void deliver(String title, String text, String displayType, String image) {
        // Mimics a GCM delivery: the RECEIVE action with the package as category and the title,
        // msg, display_type and img extras; idling lets the receiver run.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName())
                .putExtra("title", title).putExtra("msg", text).putExtra("display_type", displayType).putExtra("img", image));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gcmMessageBecomesANotificationThatOpensTheGame() throws Exception {
        // A launcher activity is registered so the notification's content intent has a component
        // to resolve to.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // Names the small icon by drawable name; the assertion below resolves it with
        // getIdentifier.
        push.setNotificationIconStyle(activity, "notify_panel_notification_icon_bg", "");
        // Setting the sender id is what registers the push receiver.
        push.setGcmSenderId(activity, "sender-1");
        Robolectric.buildActivity(Activity.class).setup();

        // With an activity started, a display_type 2 message posts nothing, while display_type 1
        // below does.
        deliver("Hidden", "Only in the background", "2", null);
        assertEquals(0, posted().size());

        deliver("Gift", "A gift waits", "1", null);
        Notification notification = posted().get(0);
        assertEquals("Gift", shadowOf(notification).getContentTitle());
        assertEquals("A gift waits", shadowOf(notification).getContentText());
        assertEquals(activity.getResources().getIdentifier("notify_panel_notification_icon_bg", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is served by the test server; the image is fetched asynchronously, so the test
        // waits for a second notification and checks that one carries a big picture.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.files.put("/cdn/gift.png", png.toByteArray());
        deliver("Gift", "See it", "1", server.url("/cdn/gift.png"));
        await(() -> posted().size() == 2);
        assertTrue(posted().stream().anyMatch(posted -> shadowOf(posted).getBigPicture() != null));
    }
}

/*
 * Tests MessagePlugin's Unity entry points (push token, icon names, token registration, push
 * on/off and sending) against the PlatformServer. resetPush and startPush are public and static so
 * other tests can start push the same way. They mirror JoyplePushServiceTest's reset and depend on
 * its KeptJobs shadow, which @Config installs here. Each test reads the plugin's reply for its
 * callback name through unityAnswer.
 */
package com.galvano.platform.push;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.await;
import static com.galvano.TestSupport.unityAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.galvano.TestSupport;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.push.gcm.JoypleGCMRegistrationJobIntentService;
import com.galvano.platform.unity.plugin.MessagePlugin;
import com.galvano.platform.unity.plugin.UserPlugin;
import com.galvano.platform.unity.plugin.UserPluginTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.AccountRoutes;
import standin.PlatformServer;
import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JoyplePushServiceTest.KeptJobs.class)
public class MessagePluginTest {
    private PlatformServer server;
    private Activity activity;

    /** Push as a new process has it: not started. */
    public static void resetPush() {
        JoyplePushService push = JoyplePushService.getInstance();
        ReflectionHelpers.setStaticField(JoyplePushService.class, "REGISTER_ACTIVITY_LIFECYCLED", new AtomicBoolean(false));
        ReflectionHelpers.setField(push, "_receiverRegistered", false);
        ReflectionHelpers.setField(push, "_pushAvailable", false);
        ReflectionHelpers.setField(push, "_registrationId", "");
        JoyplePushServiceTest.KeptJobs.work.clear();
    }

    /** Unity's SetGCMSenderID, then the system runs the queued registration job; gives the token. */
    public static String startPush(Activity activity) {
        // Resetting first ensures SetGCMSenderID queues a fresh registration job for remove(0) to
        // take.
        resetPush();
        MessagePlugin.SetGCMSenderID("sender-1");
        Intent work = JoyplePushServiceTest.KeptJobs.work.remove(0);
        JoypleGCMRegistrationJobIntentService service = Robolectric.setupService(JoypleGCMRegistrationJobIntentService.class);
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, work));
        await(() -> JoyplePushService.getInstance().getRegistrationID() != null);
        return JoyplePushService.getInstance().getRegistrationID().getRegistrationID();
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        activity = TestSupport.prepare(server);
        resetPush();
    }

    private int status(String cb) throws Exception {
        // Status 1 is success; failures carry 0 with an errorCode.
        return unityAnswer(cb).getInt("status");
    }

    @Test
    public void setGcmSenderIdGivesThePushToken() throws Exception {
        assertEquals("no token before push starts", "", MessagePlugin.GetPushToken());
        String token = startPush(activity);
        JSONObject pushToken = new JSONObject(MessagePlugin.GetPushToken());
        // GetPushToken returns JSON with the token type and push_token once push has started.
        assertEquals("GCM " + token, pushToken.getString("type") + " " + pushToken.getString("push_token"));
    }

    @Test
    public void setNotificationIconStyleNamesTheIconsOfNotifications() {
        MessagePlugin.SetNotificationIconStyle("icon_small", "icon_large");
        // The names are stored in shared preferences, where notifications read their icons.
        assertEquals("icon_small", JoypleSharedPreferenceManager.getNotificationSmallIconName(activity));
        assertEquals("icon_large", JoypleSharedPreferenceManager.getNotificationLargeIconName(activity));
    }

    @Test
    public void registerPushTokenReachesThePushServer() throws Exception {
        String token = startPush(activity);
        String cb = "register-1";
        MessagePlugin.RequestRegisterPushToken(cb, "u-77", token);
        assertEquals(1, status(cb));
        assertEquals(token, server.push.device(GAME_CODE, "u-77").token);
    }

    @Test
    public void setPushEnabledSwitchesTheSignedInUsersPush() throws Exception {
        startPush(activity);
        AccountRoutes.User user = UserPluginTest.join(activity, server);
        UserPlugin.RequestProfile("profile-1");
        unityAnswer("profile-1");
        // After the profile answer, the signed-in user's device appears on the push server
        // asynchronously, so the test waits before switching push.
        await(() -> server.push.device(GAME_CODE, user.userKey) != null);
        PushServer.Device device = server.push.device(GAME_CODE, user.userKey);
        // SetPushEnabled takes no uid; it acts on the signed-in user's device.
        MessagePlugin.SetPushEnabled("off-1", false);
        assertEquals(1, status("off-1"));
        assertFalse(device.on);
        MessagePlugin.SetPushEnabled("on-1", true);
        assertEquals(1, status("on-1"));
        assertTrue(device.on);
    }

    @Test
    public void sendToUserReachesThePushServer() throws Exception {
        String token = startPush(activity);
        MessagePlugin.RequestRegisterPushToken("register-2", "u-78", token);
        unityAnswer("register-2");
        MessagePlugin.SendToUser("send-1", "u-78", "Gift", "A gift waits");
        assertEquals(1, status("send-1"));
        PushServer.Message sent = server.push.messages.get(server.push.messages.size() - 1);
        assertEquals("u-78 Gift A gift waits", sent.uid + " " + sent.title + " " + sent.text);
    }

    @Test
    public void sendingBeforeRegistrationOrToAnUnknownUserAnswersTheError() throws Exception {
        // Before any token is registered, sending is refused with -500.
        MessagePlugin.SendToUser("send-2", "u-79", "Gift", "?");
        assertEquals(-500, unityAnswer("send-2").getInt("errorCode"));
        MessagePlugin.RequestRegisterPushToken("register-3", "u-79", startPush(activity));
        unityAnswer("register-3");
        MessagePlugin.SendToUser("send-3", "nobody", "Gift", "?");
        // Once registered, a send to an unknown user gets the server's UNKNOWN_USER code.
        assertEquals(PushServer.UNKNOWN_USER, unityAnswer("send-3").getInt("errorCode"));
    }
}

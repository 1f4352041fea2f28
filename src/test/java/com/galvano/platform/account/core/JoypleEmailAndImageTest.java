/*
 * Robolectric tests of the e-mail account operations and the profile image upload. They drive
 * AuthPlugin the way Unity does and read the answers Unity received, matched by callback id. Each
 * test prepares the SDK against the shared test PlatformServer and signs up users with
 * UserPluginTest.join. It then checks each answer's status and error code, plus the account state
 * the server now holds. A counter gives every call a fresh callback id, so unityAnswer never
 * matches an earlier answer.
 */
package com.galvano.platform.account.core;

import static com.galvano.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvano.TestSupport;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.AuthType;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.unity.plugin.UserPluginTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import standin.AccountRoutes;
import standin.PlatformServer;

/** The e-mail account operations and the profile image, through the Joyple calls AuthPlugin makes. */
@RunWith(RobolectricTestRunner.class)
public class JoypleEmailAndImageTest {
    private PlatformServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        activity = TestSupport.prepare(server);
    }

    /** The event a call answered, with the error code or the data. */
    private static String answer(java.util.function.Consumer<JoypleEventReceiver> call) {
        AtomicReference<String> answer = new AtomicReference<>();
        call.accept(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject json) {
                answer.set(event + (json != null && json.has("profile_img") ? " " + json.optString("profile_img") : ""));
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorType) {
                answer.set(event + " " + errorCode);
            }
        });
        return await(answer);
    }

    /**
     * Static and never reset, so callback ids stay unique across every test in the run.
     */
    private static int calls;

    /** AuthPlugin.ManagementEmailAccount as Unity calls it: "ok", or "error" and its code. */
    private String email(EmailOperationType type, String email, String password) {
        // The first call in a run gets "email-1".
        String cb = "email-" + ++calls;
        try {
            // The operation goes by enum name. A null email or password makes put drop that key,
            // so the request omits it.
            AuthPlugin.ManagementEmailAccount(cb, new JSONObject().put("operationType", type.name())
                    .put("email", email).put("password", password).toString());
            JSONObject answer = TestSupport.unityAnswer(cb);
            // Status 1 reads as "ok". Anything else reads as "error" plus the code, for example
            // "error -113".
            return answer.getInt("status") == 1 ? "ok" : "error " + answer.getInt("errorCode");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void passwordOperationsCheckChangeAndFind() {
        AccountRoutes.User user = UserPluginTest.join(activity, server);
        // The user from join has the password "secret1", so only that one passes the check.
        assertEquals("ok", email(EmailOperationType.EMAIL_CHECK_PASSWORD, null, "secret1"));
        assertEquals("error " + AccountRoutes.WRONG_PWD, email(EmailOperationType.EMAIL_CHECK_PASSWORD, null, "other"));
        assertEquals("ok", email(EmailOperationType.EMAIL_CHANGE_PASSWORD, null, "secret2"));
        assertEquals("secret2", user.password);
        // Find password makes the server issue a new password, which replaces the one changed just
        // above.
        assertEquals("ok", email(EmailOperationType.EMAIL_FIND_PASSWORD, user.email, null));
        assertNotEquals("a new password was issued", "secret2", user.password);
        assertEquals("error " + AccountRoutes.UNREGISTERD_USER,
                email(EmailOperationType.EMAIL_FIND_PASSWORD, "nobody@mail.test", null));
    }

    @Test
    public void addressOperationsCheckChangeAndCertify() {
        AccountRoutes.User taken = UserPluginTest.join(activity, server);
        AccountRoutes.User user = UserPluginTest.join(activity, server);
        // Built from the user key so no other user in the run holds it.
        String free = "free-" + user.userKey + "@mail.test";
        assertEquals("ok", email(EmailOperationType.EMAIL_CHECK_EXIST, free, null));
        // An address already taken answers code -113 for the existence check.
        assertEquals("error -113", email(EmailOperationType.EMAIL_CHECK_EXIST, taken.email, null));
        assertEquals("error " + AccountRoutes.DUPLICATED_EMAIL,
                email(EmailOperationType.EMAIL_CHANGE_ADDRESS, taken.email, null));
        // A change to a taken address is refused as duplicated, while a free address is accepted
        // and stored on the server's user.
        assertEquals("ok", email(EmailOperationType.EMAIL_CHANGE_ADDRESS, free, null));
        assertEquals(free, user.email);
        assertEquals("ok", email(EmailOperationType.EMAIL_SEND_CERTIFICATION, null, null));
        // The server counts the certification mails it sent for this user.
        assertEquals(1, user.certificationMails);
    }

    @Test
    public void registerLinksAnEmailAccountToAGuestOnce() {
        AtomicReference<JoypleSession.State> state = new AtomicReference<>();
        // A guest sign-in comes first. Registering an e-mail account then links it, and the auth
        // type turns to JOYPLE.
        Joyple.getInstance().loginWithType(activity, AuthType.GUEST, (session, s, e) -> state.set(s));
        assertEquals(JoypleSession.State.OPEN, await(state));
        String address = "guest-" + System.nanoTime() + "@mail.test";
        assertEquals("ok", email(EmailOperationType.EMAIL_REGISTER, address, "secret3"));
        assertEquals(AuthType.JOYPLE, Joyple.getInstance().getAuthType());
        assertEquals("secret3", server.accounts.userByEmail(address).password);
        // A guest already linked to an e-mail account refuses a second register.
        assertEquals("error " + AccountRoutes.SERVICE_ALREADY_LINKED,
                email(EmailOperationType.EMAIL_REGISTER, "again-" + address, "secret3"));
    }

    /** AuthPlugin.UpdateProfileImage, the user picking a file with these bytes: the image's URL, or "error" and its code. */
    private String uploadImage(byte[] image) throws Exception {
        // The picked file sits in the app's cache directory and is offered back as a file Uri.
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), image);
        String cb = "image-" + ++calls;
        AuthPlugin.UpdateProfileImage(cb);
        // UpdateProfileImage starts a GET_CONTENT pick for a result. The test feeds that result to
        // CommonPlugin.onActivityResult, as the host activity would forward it.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        CommonPlugin.getInstance().onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONObject answer = TestSupport.unityAnswer(cb);
        // On success, the image's URL is read from result.profile_img.
        return answer.getInt("status") == 1 ? answer.getJSONObject("result").getString("profile_img") : "error " + answer.getInt("errorCode");
    }

    @Test
    public void updateProfileImageUploadsThePickedImage() throws Exception {
        AccountRoutes.User user = UserPluginTest.join(activity, server);
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff, '\r', '\n', '-', '-'};
        // The server stores the image under /images/profile/ followed by the user key and serves
        // it at that path.
        String path = "/images/profile/" + user.userKey;
        assertEquals(server.url(path), uploadImage(image));
        // The stored file must match the picked bytes exactly.
        assertArrayEquals(image, server.files.get(path));
    }

    @Test
    public void everyCallBeforeSignInAnswersItsError() throws Exception {
        UserPluginTest.join(activity, server);
        AtomicReference<JoypleSession.State> closed = new AtomicReference<>();
        // After logout the session is CLOSED, and every call below must answer
        // INVALID_ACCESS_TOKEN.
        Joyple.getInstance().logout(activity, (session, s, e) -> closed.set(s));
        assertEquals(JoypleSession.State.CLOSED, await(closed));
        String refused = " " + AccountRoutes.INVALID_ACCESS_TOKEN;
        assertEquals("error" + refused, email(EmailOperationType.EMAIL_CHECK_PASSWORD, null, "secret1"));
        assertEquals("error" + refused, email(EmailOperationType.EMAIL_CHANGE_PASSWORD, null, "secret2"));
        assertEquals("error" + refused, email(EmailOperationType.EMAIL_SEND_CERTIFICATION, null, null));
        assertEquals("error" + refused, email(EmailOperationType.EMAIL_CHANGE_ADDRESS, "late@mail.test", null));
        assertEquals("error" + refused, email(EmailOperationType.EMAIL_REGISTER, "late@mail.test", "secret1"));
        // The image upload is refused the same way, after the file has been picked.
        assertEquals("error" + refused, uploadImage(new byte[]{1}));
    }
}

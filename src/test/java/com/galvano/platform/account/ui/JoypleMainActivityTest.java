/*
 * Drives the account activity end to end under Robolectric, with a plain host activity standing
 * where a game would be. Each test calls an entry point on AuthPlugin or Joyple, takes the
 * activity-for-result the host was asked to start, and builds JoypleMainActivity from that intent.
 * It then clicks and types into views of the fragment found by its FragmentType tag. When the
 * screen finishes, its result is passed through ActivityResultHelper as a host would, which makes
 * the caller's callback or the Unity answer appear. So open must come before any view lookup, and
 * result before reading an answer.
 */
package com.galvano.platform.account.ui;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.SECRET;
import static com.galvano.TestSupport.await;
import static com.galvano.TestSupport.unityAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.galvano.TestSupport;
import com.galvano.platform.unity.plugin.AuthPlugin;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.unity3d.player.UnityPlayer;
import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.JR;
import com.galvano.platform.JoypleDialog;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.core.AuthProvider;
import com.galvano.platform.account.core.AuthProviderFacebook;
import com.galvano.platform.account.core.AuthProviderGoogle;
import com.galvano.platform.account.core.JProfileUIState;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.FragmentType;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.PlatformServer;

/** The account screens, opened from the host through AuthPlugin as Unity does. */
@RunWith(RobolectricTestRunner.class)
public class JoypleMainActivityTest {
    /**
     * Password for every account the tests create; the register test compares the server's stored
     * value with it.
     */
    private static final String PW = "secret1";
    /**
     * Static, so the counter keeps rising across tests in one run, which keeps e-mails, callback
     * ids and Google ids distinct within the run.
     */
    private static final AtomicInteger ids = new AtomicInteger();
    /**
     * Replaced in each setUp; its account records are what the tests check the screens against.
     */
    private PlatformServer server;
    private Activity host;
    /**
     * Set by open and pointing at the latest screen only; result, fragment, view and main all read
     * it.
     */
    private ActivityController<JoypleMainActivity> controller;
    private JoypleMainActivity screen;

    /** How a screen opened through LoginByUI ended for the caller. */
    static class Ended implements JoypleSession.JoypleStatusCallback {
        volatile JoypleSession.State state;
        volatile JoypleException exception;

        @Override
        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
            // These two states are skipped so that await keeps waiting past them and returns the
            // next state reported instead.
            if (state == JoypleSession.State.ACCESS || state == JoypleSession.State.TOKEN_REISSUED) return;
            // The exception is written before the state; as both fields are volatile, a thread
            // that sees the state in await also sees the exception that came with it.
            this.exception = exception;
            this.state = state;
        }

        /**
         * Returns the first recorded state; a later callback overwrites the fields but an earlier
         * await has already returned.
         */
        JoypleSession.State await() {
            TestSupport.await(() -> state != null);
            return state;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        host = TestSupport.prepare(server);
        // Both providers are registered before every test, so the Google and Facebook options that
        // the tests assert on and click are available.
        Joyple.getInstance().registerAuthProviders(new AuthProvider[]{new AuthProviderGoogle("web-client-id"), new AuthProviderFacebook("fb-app-id")});
        // The flag is static, so it is put back to false to keep a value left by an earlier test
        // from carrying over.
        Application.mainFlag = false;
    }

    private static String email() {
        return "screen" + ids.incrementAndGet() + "@mail.test";
    }

    /** Signs a new e-mail account in and loads its profile, as a game does before the settings. */
    private String join() {
        String email = email();
        Ended joined = new Ended();
        Joyple.getInstance().loginWithJoin(host, email, PW, joined);
        // The join must reach OPEN before the profile request, which needs a signed-in session.
        assertEquals(JoypleSession.State.OPEN, joined.await());
        assertEquals(JoypleEvent.PROFILE, TestSupport.answered(receiver -> Profile.requestProfileUserInfoServices(host, receiver)));
        return email;
    }

    /** Runs the Joyple call and starts the screen it asked the host for, as Android would. */
    private int open(Runnable call) {
        call.run();
        // Returns and removes the next recorded start, or null when none is left, so a call that
        // started nothing fails on requestCode below.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(15002, started.requestCode);
        // setup() runs the activity through create, start and resume with the same intent the host
        // was given, so the screen reads the UI type the call put in it.
        controller = Robolectric.buildActivity(JoypleMainActivity.class, started.intent).setup();
        screen = controller.get();
        // Gives 0 when the intent carries no UI type, which fails the callers' assertions on 1 to
        // 4.
        return started.intent.getIntExtra("joyple_main_ui_type", 0);
    }

    /** Waits for the screen to end and hands its result on as the host's chain does; gives the code. */
    private int result() {
        // Waits until finish() has been called, since the result code is only final by then.
        await(screen::isFinishing);
        int code = shadowOf(screen).getResultCode();
        // Handing the result on under the request code open checked is what runs the caller's
        // callback; unityAnswer and Ended.await read only after this.
        ActivityResultHelper.handleOnActivityResult(15002, code, shadowOf(screen).getResultIntent());
        return code;
    }

    private Fragment fragment(FragmentType type) {
        // Fragments are added with the enum constant's name as their tag; null when that fragment
        // is not, or no longer, in the manager.
        return screen.getSupportFragmentManager().findFragmentByTag(type.name());
    }

    /** A view of the screen's fragment of that type, once it is shown. */
    private <V extends View> V view(FragmentType type, String id) {
        // Waits because a click may commit its fragment transaction later, and getView stays null
        // until the fragment has built its layout.
        await(() -> fragment(type) != null && fragment(type).getView() != null);
        return fragment(type).getView().findViewById(JR.id(id));
    }

    private void click(FragmentType type, String id) {
        view(type, id).performClick();
    }

    private void type(FragmentType type, String id, String text) {
        // The explicit type argument is needed because the method infers its return type from the
        // caller.
        this.<TextView>view(type, id).setText(text);
    }

    private View main(String id) {
        // Searches the activity's own layout, which holds the title, close, back and menu buttons
        // outside the fragments.
        return screen.findViewById(JR.id(id));
    }

    private String title() {
        return ((TextView) main("joyple_main_title_text")).getText().toString();
    }

    private static String text(String key) {
        // Expected texts come from the same localization table the screen uses, so the assertions
        // do not depend on which language is loaded.
        return LanguageDataAdapter.getInstance().getLocalizeString(key);
    }

    /**
     * Answers the Google sign-in screen that the activity started, for the account named: the
     * account screen gets the result itself, the plain host hands it on as a game does.
     */
    private static void pickGoogleAccount(Activity activity) {
        // Takes the sign-in start that the activity made; the account's id and e-mail were set
        // beforehand with GoogleSignIn.signInAs.
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        if (activity instanceof JoypleMainActivity) {
            // receiveResult matches the started intent and calls the account screen's own
            // onActivityResult with RESULT_OK, sending the sign-in intent back as the data.
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        } else {
            // The plain host does not handle the result itself, so it is forwarded through the
            // helper under the request code that was recorded.
            ActivityResultHelper.handleOnActivityResult(signIn.requestCode, Activity.RESULT_OK, signIn.intent);
        }
    }

    @Test
    public void eachUiTypeOpensItsFirstScreenAndCloseCancels() throws Exception {
        // An account is signed in first so that the settings screen opened third has a user key
        // and e-mail to show.
        String email = join();
        assertEquals(1, open(() -> AuthPlugin.LoginByUI("ui-1", 1)));
        assertEquals(text("ui_login_title"), title());
        assertEquals(View.VISIBLE, view(FragmentType.JOYPLE_LOGIN, "joyple_login_google_layout").getVisibility());
        assertEquals(View.VISIBLE, view(FragmentType.JOYPLE_LOGIN, "joyple_login_facebook_layout").getVisibility());
        // On the first login screen the e-mail form starts hidden; the second test shows that the
        // e-mail button reveals it.
        assertEquals(View.INVISIBLE, view(FragmentType.JOYPLE_LOGIN, "joyple_email_contents_area").getVisibility());
        assertEquals(View.INVISIBLE, main("joyple_menu_btn").getVisibility());
        main("joyple_main_close_btn").performClick();
        assertEquals(15012, result());
        // The close reaches Unity as a failed access with error code -104 under the callback id
        // given to LoginByUI.
        assertEquals("ACCESS_FAILED", unityAnswer("ui-1").getJSONObject("result").getString("state"));
        assertEquals(-104, unityAnswer("ui-1").getInt("errorCode"));

        assertEquals(2, open(() -> AuthPlugin.LoginByUI("ui-2", 2)));
        assertEquals(text("ui_switch_account_title"), title());
        assertTrue(fragment(FragmentType.JOYPLE_LOGIN) != null);
        // The first screen has no earlier fragment, so back ends the screen with the same code as
        // the close button.
        screen.onBackPressed();
        assertEquals("back on the first screen leaves as close does", 15012, result());

        assertEquals(3, open(() -> AuthPlugin.ShowProfileByUI("ui-3")));
        assertEquals(text("ui_account_settings_title"), title());
        assertEquals(View.VISIBLE, main("joyple_menu_btn").getVisibility());
        // The user key shown must be the one the server gave the joined e-mail.
        assertEquals(server.accounts.userByEmail(email).userKey,
                this.<TextView>view(FragmentType.JOYPLE_ACCOUNT_SETTING, "joyple_account_setting_userkey").getText().toString());
        assertEquals(email, this.<TextView>view(FragmentType.JOYPLE_ACCOUNT_SETTING, "joyple_account_connect_email_account").getText().toString());
        assertEquals(View.VISIBLE, view(FragmentType.JOYPLE_ACCOUNT_SETTING, "joyple_account_add_google_layout").getVisibility());
        main("joyple_main_close_btn").performClick();
        assertEquals(15012, result());
        // The profile screen answers with a profile_ui_state instead of a session state.
        assertEquals("CLOSED", unityAnswer("ui-3").getJSONObject("result").getString("profile_ui_state"));

        assertEquals(4, open(() -> AuthPlugin.LinkServiceWithGuestByUI("ui-4")));
        assertEquals(text("ui_link_account_title"), title());
        // The link screen hides the delete entry of the menu and the connected-accounts block,
        // showing only the options to add a service.
        assertEquals(View.GONE, main("joyple_menu_delete_btn").getVisibility());
        assertEquals(View.GONE, view(FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI, "joyple_account_setting_connect_layout").getVisibility());
        assertEquals(View.VISIBLE, view(FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI, "joyple_account_add_email_layout").getVisibility());
    }

    @Test
    public void signInWithEmailOnTheScreenAndAWrongPasswordStaysWithItsError() throws Exception {
        String email = join();
        Joyple.getInstance().logout(host, new Ended());
        // Waits for the logout to finish so that Login starts from a state with no session.
        await(() -> !Joyple.getInstance().isLoading());
        // A fresh callback id keeps the check below from matching answers left by earlier calls.
        String cb = "ui-" + ids.incrementAndGet();
        assertEquals("Login without stored tokens falls back to the screen", 1, open(() -> AuthPlugin.Login(cb)));
        click(FragmentType.JOYPLE_LOGIN, "joyple_login_email_btn");
        assertEquals(View.VISIBLE, view(FragmentType.JOYPLE_LOGIN, "joyple_email_contents_area").getVisibility());
        type(FragmentType.JOYPLE_LOGIN, "joyple_email_account_edit", email);
        type(FragmentType.JOYPLE_LOGIN, "joyple_email_password_edit", "wrong-pw");
        click(FragmentType.JOYPLE_LOGIN, "joyple_email_login_try_btn");
        TextView error = view(FragmentType.JOYPLE_LOGIN, "joyple_email_password_error_text");
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(text("errorui_invalid_account_password"), error.getText().toString());
        assertFalse(screen.isFinishing());
        // The quotes make the search match the id as a whole JSON string, so "ui-7" is not found
        // inside "ui-71"; a wrong password must send nothing to Unity.
        assertFalse(UnityPlayer.messages.toString().contains("\"" + cb + "\""));

        type(FragmentType.JOYPLE_LOGIN, "joyple_email_password_edit", PW);
        click(FragmentType.JOYPLE_LOGIN, "joyple_email_login_try_btn");
        // The second attempt on the same form succeeds and ends the screen with 15010, which the
        // first test's close did not.
        assertEquals(15010, result());
        assertEquals("OPEN", unityAnswer(cb).getJSONObject("result").getString("state"));
        assertEquals(server.accounts.userByEmail(email).userKey, Galvano.getInstance().getLoginedUserKey());
    }

    @Test
    public void aSignInThatEndsAfterTheScreenIsClosedStillOpensTheSession() {
        String email = join();
        Joyple.getInstance().logout(host, new Ended());
        await(() -> !Joyple.getInstance().isLoading());
        open(() -> AuthPlugin.Login("ui-closed"));
        click(FragmentType.JOYPLE_LOGIN, "joyple_login_email_btn");
        type(FragmentType.JOYPLE_LOGIN, "joyple_email_account_edit", email);
        type(FragmentType.JOYPLE_LOGIN, "joyple_email_password_edit", PW);
        click(FragmentType.JOYPLE_LOGIN, "joyple_email_login_try_btn");
        // The activity is paused, stopped and destroyed while the sign-in request is still
        // running.
        controller.pause().stop().destroy();
        // The session still opens, so the request's result does not depend on the screen being
        // alive.
        await(() -> JoypleSession.getState() == JoypleSession.State.OPEN);
        assertEquals(server.accounts.userByEmail(email).userKey, Galvano.getInstance().getLoginedUserKey());
    }

    @Test
    public void registerOnTheLoginScreenJoinsAndEndsWith15011() {
        String email = email();
        Ended login = new Ended();
        // Opened through Joyple directly, so the outcome reaches the Ended callback instead of a
        // Unity answer.
        open(() -> Joyple.getInstance().loginByUI(host, JoypleUIType.LOGIN_UI, login));
        click(FragmentType.JOYPLE_LOGIN, "joyple_login_email_btn");
        click(FragmentType.JOYPLE_LOGIN, "joyple_email_register_btn");
        type(FragmentType.JOYPLE_REGISTER, "joyple_register_email_edit", email);
        type(FragmentType.JOYPLE_REGISTER, "joyple_register_password_edit", PW);
        type(FragmentType.JOYPLE_REGISTER, "joyple_register_confirm_password_edit", PW);
        Fragment register = fragment(FragmentType.JOYPLE_REGISTER);
        Configuration turned = new Configuration(screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation comes after the fields are filled, so keeping the same fragment also keeps
        // the typed values the register click sends.
        controller.configurationChange(turned);
        assertSame("a rotation keeps the screen and its fragments", screen, controller.get());
        assertSame(register, fragment(FragmentType.JOYPLE_REGISTER));
        assertEquals(text("ui_register_title"), title());
        // On the register form the back button is shown, unlike on the first login screen.
        assertEquals(View.VISIBLE, main("joyple_main_pre_btn").getVisibility());
        click(FragmentType.JOYPLE_REGISTER, "joyple_register_try_btn");
        assertEquals(15011, result());
        // Registering through the screen also signs in, reported to the caller as OPEN.
        assertEquals(JoypleSession.State.OPEN, login.await());
        assertEquals(PW, server.accounts.userByEmail(email).password);
    }

    @Test
    public void findPasswordSendsANewOneAndBackSkipsTheNotice() {
        String email = join();
        open(() -> Joyple.getInstance().loginByUI(host, JoypleUIType.LOGIN_UI, new Ended()));
        click(FragmentType.JOYPLE_LOGIN, "joyple_login_email_btn");
        click(FragmentType.JOYPLE_LOGIN, "joyple_email_forgot_password_btn");
        type(FragmentType.JOYPLE_FIND_PASSWORD, "joyple_find_password_email_edit", email);
        click(FragmentType.JOYPLE_FIND_PASSWORD, "joyple_find_password_next_btn");
        assertEquals(View.VISIBLE, view(FragmentType.JOYPLE_FIND_PASSWROD_FINISHED, "joyple_find_send_finish").getVisibility());
        // The server has replaced the password by the time the notice shows.
        assertNotEquals(PW, server.accounts.userByEmail(email).password);

        click(FragmentType.JOYPLE_FIND_PASSWROD_FINISHED, "joyple_find_password_next_btn");
        // Next on the notice removes both the notice and the find-password form, going straight
        // back to the login screen instead of stepping back to the form.
        await(() -> fragment(FragmentType.JOYPLE_FIND_PASSWORD) == null && fragment(FragmentType.JOYPLE_FIND_PASSWROD_FINISHED) == null);
        assertEquals(text("ui_login_title"), title());
        assertEquals(View.INVISIBLE, main("joyple_main_pre_btn").getVisibility());
    }

    @Test
    public void changePasswordChecksTheOldOneAndSignsInWithTheNew() {
        String email = join();
        open(() -> Joyple.getInstance().showProfileByUI(host, result -> { }));
        click(FragmentType.JOYPLE_ACCOUNT_SETTING, "joyple_account_connect_email_change_pwd");
        // The change-password form comes filled with the signed-in account's e-mail.
        assertEquals(email, this.<TextView>view(FragmentType.JOYPLE_CHANGE_PASSWORD, "joyple_change_email_n_pwd_edit").getText().toString());
        type(FragmentType.JOYPLE_CHANGE_PASSWORD, "joyple_change_password_edit", PW);
        click(FragmentType.JOYPLE_CHANGE_PASSWORD, "joyple_change_password_next_try_btn");
        // The confirm fragment reuses the same view ids: the first field takes the new password
        // and the second its repeat.
        type(FragmentType.JOYPLE_CHANGE_PASSWORD_CONFIRM, "joyple_change_email_n_pwd_edit", "newpass1");
        type(FragmentType.JOYPLE_CHANGE_PASSWORD_CONFIRM, "joyple_change_password_edit", "newpass1");
        click(FragmentType.JOYPLE_CHANGE_PASSWORD_CONFIRM, "joyple_change_password_next_try_btn");
        // Both password fragments are removed once the change succeeds, leaving the settings
        // screen.
        await(() -> fragment(FragmentType.JOYPLE_CHANGE_PASSWORD) == null && fragment(FragmentType.JOYPLE_CHANGE_PASSWORD_CONFIRM) == null);
        assertEquals("newpass1", server.accounts.userByEmail(email).password);
        assertEquals(text("ui_account_settings_title"), title());
        assertTrue("signed in again with the new password", Joyple.getInstance().isAlreadyLogin());
    }

    @Test
    public void aGuestEnrolsAnEmailAndLinksGoogleThroughTheLinkScreen() throws Exception {
        // This e-mail is only used to provoke the duplicate error below; the account itself is
        // then signed out.
        String held = join();
        Ended out = new Ended();
        Joyple.getInstance().logout(host, out);
        out.await();
        Ended guest = new Ended();
        Joyple.getInstance().loginWithType(host, AuthType.GUEST, guest);
        assertEquals(JoypleSession.State.OPEN, guest.await());
        // The guest's user key identifies the record that both links must change.
        String userKey = Galvano.getInstance().getLoginedUserKey();

        open(() -> AuthPlugin.LinkServiceWithGuestByUI("ui-link"));
        click(FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI, "joyple_account_add_email_btn");
        type(FragmentType.JOYPLE_ENROLL, "joyple_register_email_edit", held);
        type(FragmentType.JOYPLE_ENROLL, "joyple_register_password_edit", PW);
        type(FragmentType.JOYPLE_ENROLL, "joyple_register_confirm_password_edit", PW);
        click(FragmentType.JOYPLE_ENROLL, "joyple_register_try_btn");
        TextView inUse = view(FragmentType.JOYPLE_ENROLL, "joyple_register_email_error_text");
        await(() -> inUse.getVisibility() == View.VISIBLE);
        assertEquals(text("errorui_common_duplemail_label_title"), inUse.getText().toString());
        // After the duplicate error the form keeps what was typed, so only the e-mail field is
        // typed again below.
        assertEquals("the typed values stay", held, this.<TextView>view(FragmentType.JOYPLE_ENROLL, "joyple_register_email_edit").getText().toString());
        assertEquals(PW, this.<TextView>view(FragmentType.JOYPLE_ENROLL, "joyple_register_password_edit").getText().toString());
        // The guest record still has an empty e-mail, so nothing was enrolled on the failed
        // attempt.
        assertEquals("", server.accounts.users.get(userKey).email);

        String email = email();
        type(FragmentType.JOYPLE_ENROLL, "joyple_register_email_edit", email);
        click(FragmentType.JOYPLE_ENROLL, "joyple_register_try_btn");
        assertEquals(15010, result());
        assertEquals("OPEN", unityAnswer("ui-link").getJSONObject("result").getString("state"));
        // Enrolling adds the e-mail to the guest's own record instead of making a new user.
        assertEquals(email, server.accounts.users.get(userKey).email);

        String googleId = "g-link-" + ids.incrementAndGet();
        GoogleSignIn.signInAs(googleId, "link@example.com");
        Ended linked = new Ended();
        open(() -> Joyple.getInstance().linkServiceWithGuestByUI(host, linked));
        click(FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI, "joyple_account_add_google_btn");
        pickGoogleAccount(screen);
        assertEquals(15010, result());
        assertEquals(JoypleSession.State.OPEN, linked.await());
        // The server stores the Google id in the guest's services map under key 5.
        assertEquals(googleId, server.accounts.users.get(userKey).services.get(5));
    }

    @Test
    public void aServiceHeldByAnotherAccountIsOfferedAsASwitch() throws Exception {
        String heldId = "g-held-" + ids.incrementAndGet();
        // This Google account is first signed in on its own, so the server already has a user
        // holding it.
        GoogleSignIn.signInAs(heldId, "held@example.com");
        Ended holder = new Ended();
        Joyple.getInstance().loginWithType(host, AuthType.GOOGLE, holder);
        // The host forwards the sign-in result through ActivityResultHelper because this login was
        // started from the host, not from the screen.
        pickGoogleAccount(host);
        assertEquals(JoypleSession.State.OPEN, holder.await());
        String holderKey = Galvano.getInstance().getLoginedUserKey();

        // A new e-mail account becomes the session, and its settings then try to add the Google id
        // that is already held.
        join();
        open(() -> AuthPlugin.ShowProfileByUI("ui-dup"));
        click(FragmentType.JOYPLE_ACCOUNT_SETTING, "joyple_account_add_google_btn");
        pickGoogleAccount(screen);
        // The server's duplicate answer shows a JoypleDialog, which appears once the sign-in
        // result has come back.
        await(() -> ShadowDialog.getLatestDialog() instanceof JoypleDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        // The second button of the dialog leaves the screen with 15009 and the duplicate details.
        offer.findViewById(JR.id("joyple_dialog_confirm_2_btn")).performClick();
        assertEquals(15009, result());
        JSONObject state = unityAnswer("ui-dup").getJSONObject("result");
        assertEquals("DUPLICATE_ACCOUNT", state.getString("profile_ui_state"));
        // profile_ui_data is a JSON string nested in the answer, so it is parsed a second time.
        JSONObject data = new JSONObject(state.getString("profile_ui_data"));
        assertEquals(holderKey, data.getString("userkey"));
        // The data names the user that already holds the service, and dup_type is 2.
        assertEquals(2, data.getInt("dup_type"));
    }

    @Test
    public void deleteFromTheMenuWithdrawsAndReachesTheCallerAsAClosedSession() throws Exception {
        String email = join();
        String userKey = server.accounts.userByEmail(email).userKey;
        open(() -> AuthPlugin.LoginByUI("ui-delete", 3));
        // The menu buttons sit inside a panel; the loop climbs parents to the view that is a
        // direct child of the main layout.
        View menu = (View) main("joyple_menu_delete_btn").getParent();
        while (menu.getParent() != main("joyple_main_base")) menu = (View) menu.getParent();
        // A right edge of 0 means the closed panel lies wholly to the left of the visible area.
        assertEquals("the closed menu ends at the screen's left edge", 0, menu.getRight());
        main("joyple_menu_btn").performClick();
        main("joyple_menu_delete_btn").performClick();
        // The delete screen shows the signed-in user's key, the same one the server stores for the
        // joined e-mail.
        assertEquals(userKey, this.<TextView>view(FragmentType.JOYPLE_DELETE_ACCOUNT, "joyple_delete_account_userkey_text").getText().toString());
        click(FragmentType.JOYPLE_DELETE_ACCOUNT, "joyple_delete_account_delete_btn");
        assertEquals(15004, result());
        assertEquals("CLOSED", unityAnswer("ui-delete").getJSONObject("result").getString("state"));
        // Deleting marks the user withdrawn on the server, and the caller sees the session as
        // CLOSED.
        assertTrue(server.accounts.users.get(userKey).withdrawn);
    }

    @Test
    public void helpInTheMenuOpensTheHelpDeskWithTheCustomerServiceFields() {
        join();
        // Set before the screen opens; the help URL below carries these three values as query
        // parameters.
        AuthPlugin.SetCustomerServiceInfo("Hero", "Asia-1", "level=9");
        open(() -> Joyple.getInstance().showProfileByUI(host, result -> { }));
        main("joyple_menu_help_btn").performClick();
        AtomicReference<IntentForResult> web = new AtomicReference<>();
        // The next started activity is taken as it appears, so later polls that return null do not
        // lose it; the reference keeps the first one found.
        await(() -> {
            IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            if (started != null) web.set(started);
            return web.get() != null;
        });
        // The web screen gets its address as a string extra under Galvano's URL key.
        Uri url = Uri.parse(web.get().intent.getStringExtra(Galvano.JOYPLE_WEBVIEW_URL_PARAM_KEY));
        // The address begins with the server's help desk path for the game code, before the query.
        assertTrue(url.toString().startsWith(server.url("/helpdesk/" + GAME_CODE)));
        assertEquals("Hero", url.getQueryParameter("nickname"));
        assertEquals("Asia-1", url.getQueryParameter("server"));
        assertEquals("level=9", url.getQueryParameter("fields"));
        // The signed-in user's key is added as a parameter along with the customer service fields.
        assertEquals(Galvano.getInstance().getLoginedUserKey(), url.getQueryParameter("userkey"));
    }

    @Test
    public void theHelpDeskOpensFromUnityWithTheFieldsGivenAndAnswersWhenClosed() throws Exception {
        join();
        // From Unity the fields are passed with the call itself, and the web screen starts from
        // the host instead of the account screen.
        AuthPlugin.ShowCustomerServiceByUI("ui-help", "Mage", "EU-2", "class=mage");
        AtomicReference<IntentForResult> web = new AtomicReference<>();
        await(() -> {
            IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            if (started != null) web.set(started);
            return web.get() != null;
        });
        Uri url = Uri.parse(web.get().intent.getStringExtra(Galvano.JOYPLE_WEBVIEW_URL_PARAM_KEY));
        assertEquals("Mage", url.getQueryParameter("nickname"));
        assertEquals("class=mage", url.getQueryParameter("fields"));
        // Leaving the web screen with RESULT_CANCELED and no data still answers Unity, with status
        // 1.
        CommonPlugin.getInstance().onActivityResult(web.get().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, unityAnswer("ui-help").getInt("status"));
    }
}

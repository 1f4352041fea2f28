/*
 * Checks the Google and Facebook sign-in services on their own, without the account screens. Each
 * test names an account to the sign-in library, starts that service's login from a plain activity,
 * answers the screen it started with RESULT_OK, and waits for the service's callback. The token
 * the service then holds is resolved through IdentityProviders.lookup to confirm it belongs to the
 * named account. With no account named, both services report -501 and an empty token.
 */
package com.galvano.platform.idp;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.SECRET;
import static com.galvano.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.galvano.TestSupport;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.Galvano;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.core.AuthProvider;
import com.galvano.platform.account.core.AuthProviderFacebook;
import com.galvano.platform.account.core.AuthProviderGoogle;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.idp.facebook.JoypleFacebookService;
import com.galvano.platform.idp.google.JoypleGoogleService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.atomic.AtomicReference;

import standin.IdentityProviders;

@RunWith(RobolectricTestRunner.class)
public class IdentityProviderTest {
    private Activity activity;
    /**
     * Both services come from getInstance and are the same objects in every test, which is why
     * setUp clears their helper fields.
     */
    private final JoypleGoogleService google = JoypleGoogleService.getInstance();
    private final JoypleFacebookService facebook = JoypleFacebookService.getInstance();

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.host();
        Galvano.configureWithGlobalGameInfo(activity, SECRET, GAME_CODE, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        Joyple.getInstance().registerAuthProviders(new AuthProvider[]{new AuthProviderGoogle("web-client-id"), new AuthProviderFacebook("fb-app-id")});
        // the services are process-wide singletons: start each test with no helper loaded
        for (String field : new String[]{"_facebookHelper", "_appEventsHelper"}) clear(facebook, field);
        clear(google, "_googleHelper");
        // No account is named by default, so the cancel test runs with these nulls and the other
        // tests name their own.
        GoogleSignIn.signInAs(null, null);
        LoginManager.signInAs(null, null);
        // Clears the current Facebook token so one left by an earlier test cannot stand in for a
        // new login.
        AccessToken.setCurrentAccessToken(null);
    }

    private static void clear(Object service, String field) throws Exception {
        // getDeclaredField finds only fields declared on the service's own class and throws
        // NoSuchFieldException for any other name, failing setUp.
        java.lang.reflect.Field f = service.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(service, null);
    }

    /** The screen the SDK started last, which the user leaves with RESULT_OK. */
    private IntentForResult screen() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private JoypleResult<Void> googleSignIn() {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        // The callback stores the outcome in the reference; await returns it once it is set.
        google.googleLogin(activity, result::set);
        IntentForResult screen = screen();
        // The Google result goes through ActivityResultHelper, the same path a game's activity
        // uses.
        ActivityResultHelper.handleOnActivityResult(screen.requestCode, Activity.RESULT_OK, screen.intent);
        return await(result);
    }

    private JoypleResult<Void> facebookLogin() {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        facebook.login(activity, result::set);
        IntentForResult screen = screen();
        // The Facebook result is given straight to the service's own onActivityResult instead of
        // the shared helper.
        facebook.onActivityResult(activity, screen.requestCode, Activity.RESULT_OK, screen.intent);
        return await(result);
    }

    @Test
    public void googleSignInGivesTheNamedAccountsIdTokenAndUserId() {
        GoogleSignIn.signInAs("g-100", "kim@example.com");
        assertTrue(googleSignIn().isSuccess());
        assertEquals("g-100", google.getUserId());
        // The id token must resolve to a Google account with the named id and e-mail.
        IdentityProviders.Account account = IdentityProviders.lookup(google.getIdToken());
        assertEquals(IdentityProviders.GOOGLE, account.provider);
        assertEquals("g-100", account.userId);
        assertEquals("kim@example.com", account.email);
    }

    @Test
    public void facebookLoginGivesTheNamedAccountsTokenEmailAndUserId() {
        LoginManager.signInAs("fb-200", "lee@example.com");
        assertTrue(facebookLogin().isSuccess());
        assertEquals("fb-200", facebook.getFacebookUserID());
        assertEquals("lee@example.com", facebook.getFacebookEmail());
        // The access token must resolve to a Facebook account with the named id.
        IdentityProviders.Account account = IdentityProviders.lookup(facebook.getFacebookAccessToken());
        assertEquals(IdentityProviders.FACEBOOK, account.provider);
        assertEquals("fb-200", account.userId);
    }

    @Test
    public void signInWithNoAccountNamedEndsAsTheUserCancelling() {
        // With no account named, both logins end with -501 and the services keep an empty token
        // instead of null.
        assertEquals(-501, googleSignIn().getErrorCode());
        assertEquals("", google.getIdToken());
        assertEquals(-501, facebookLogin().getErrorCode());
        assertEquals("", facebook.getFacebookAccessToken());
    }
}

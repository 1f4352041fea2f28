/*
 * Exercises the Unity-facing PermissionPlugin under Robolectric: permission queries, runtime
 * requests, the PermissionActivity detail screen and the permission snackbar. Each test makes a
 * plugin call and then plays the system's part by hand. It feeds grant results to
 * JoyplePermissionHelper.OnRequestPermissionsResult, builds the activity the plugin started, or
 * passes result codes to ActivityResultHelper.handleOnActivityResult. It then reads the JSON
 * posted for the callback name through unityAnswer. Every test starts from the state setUp builds:
 * a host activity, a configured Galvano and auto-open of the detail view switched on, so a test
 * that needs plain answers switches auto-open off itself.
 */
package com.galvano.platform.permission;

import static com.galvano.TestSupport.GAME_CODE;
import static com.galvano.TestSupport.SECRET;
import static com.galvano.TestSupport.unityAnswer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvano.TestSupport;
import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.gazua.R;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.Galvano;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.LogLevel;
import com.galvano.platform.permission.ui.JoypleIndicator;
import com.galvano.platform.permission.ui.PermissionActivity;
import com.galvano.platform.unity.plugin.PermissionPlugin;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Written out in full rather than taken from Manifest; the first test checks that the short
     * name ADD_VOICEMAIL still reaches this full name.
     */
    private static final String VOICEMAIL = "com.android.voicemail.permission.ADD_VOICEMAIL";

    private Activity activity;

    @Before
    public void setUp() {
        activity = TestSupport.host();
        Galvano.configureWithGlobalGameInfo(activity, SECRET, GAME_CODE, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        // Auto-open on is the baseline for every test; tests that expect an answer in place of the
        // detail screen turn it off first.
        PermissionPlugin.SetAutoOpenPermissionView(true);
    }

    /**
     * Pulls the status string out of the answer's result object, for example USER_ALLOWED or
     * DETAIL_VIEW_CLOSE; the key must match the plugin's JSON exactly.
     */
    private static String status(JSONObject answer) throws Exception {
        return answer.getJSONObject("result").getString("permisison_status");
    }

    /**
     * Expected texts come from the loaded language data, so assertions follow whatever language
     * LanguageDataAdapter holds instead of fixed wording.
     */
    private static String text(String key) {
        return LanguageDataAdapter.getInstance().getLocalizeString(key);
    }

    private void grant(String... permissions) {
        // Granting on the application's shadow makes the grant visible to permission checks made
        // through the app's contexts.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Runs the main looper past the snackbar's time and its animations. */
    private static void waitOutSnackbar() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static void tapSnackbarAction() {
        // Idling first lets the snackbar be shown, so getCurrentSnackbar returns it before its
        // action view is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
    }

    /** Which dots show the selected drawable. */
    private static boolean[] selectedDots(JoypleIndicator dots) {
        // One flag per child of the indicator; on the first of two pages the result is {true,
        // false}.
        boolean[] selected = new boolean[dots.getChildCount()];
        for (int i = 0; i < selected.length; i++) {
            ImageView dot = (ImageView) dots.getChildAt(i);
            selected[i] = shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.btn_galvano_permission_page_on;
        }
        return selected;
    }

    @Test
    public void queriesReadTheGrantsUnderTheFullNameVoicemailIncluded() {
        grant(PHONE, VOICEMAIL);
        // Only VOICEMAIL gets a rationale flag, so the same query for PHONE must come back false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(VOICEMAIL, true);

        // Queries accept the short name; READ_PHONE_STATE resolves to
        // android.permission.READ_PHONE_STATE, which was granted above.
        assertTrue(PermissionPlugin.IsPermissionGranted("READ_PHONE_STATE"));
        assertFalse(PermissionPlugin.IsPermissionGranted(STORAGE));
        assertTrue(PermissionPlugin.IsPermissionGranted("ADD_VOICEMAIL"));
        assertTrue(PermissionPlugin.ShouldShowRequestPermissionRationale(VOICEMAIL));
        assertFalse(PermissionPlugin.ShouldShowRequestPermissionRationale(PHONE));
    }

    @Test
    public void requestAnswersGrantedAtOnceAndDeniedAfterTheSystemDialog() throws Exception {
        // With auto-open off, the denial below is answered directly rather than leading to the
        // detail screen.
        PermissionPlugin.SetAutoOpenPermissionView(false);
        grant(PHONE);
        // PHONE is already granted, so the plugin answers at once and no system dialog is needed.
        PermissionPlugin.RequestPermission("granted", "READ_PHONE_STATE", false);
        JSONObject granted = unityAnswer("granted");
        assertEquals(1, granted.getInt("status"));
        assertEquals("USER_ALLOWED", status(granted));
        // result.permissions maps each requested short name to its own status.
        assertEquals("USER_ALLOWED", granted.getJSONObject("result").getJSONObject("permissions").getString("READ_PHONE_STATE"));

        PermissionPlugin.RequestPermission("denied", STORAGE, false);
        // The denial reaches the system as a real request for the full permission name; its
        // requestCode is needed to route the result back.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, asked.requestedPermissions);
        // what the host's onRequestPermissionsResult chain does
        JoyplePermissionHelper.OnRequestPermissionsResult(activity, asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial answers status 0 with errorCode -604 and USER_DENIED.
        JSONObject denied = unityAnswer("denied");
        assertEquals(0, denied.getInt("status"));
        assertEquals(-604, denied.getInt("errorCode"));
        assertEquals("USER_DENIED", status(denied));
    }

    @Test
    public void detailScreenPagesEachPermissionItsDotsFollowAndClosingAnswers() throws Exception {
        // The JSON lists permissions by short name; permission_enable_choice is sent as true.
        PermissionPlugin.ShowDetailPermissionView("detail",
                "{\"permissions\":[\"READ_PHONE_STATE\",\"WRITE_EXTERNAL_STORAGE\"],\"permission_enable_choice\":true}");
        // The plugin starts PermissionActivity for result; the test builds that screen from the
        // very intent it was given.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, started.intent).setup().get();
        ViewPager pager = screen.findViewById(R.id.galvano_permission_pager);
        JoypleIndicator dots = screen.findViewById(R.id.galvano_permission_indicator);
        TextView title = screen.findViewById(R.id.txt_title_permission);
        // One page per listed permission: two names give two pages and two dots.
        assertEquals(2, pager.getAdapter().getCount());
        assertArrayEquals(new boolean[]{true, false}, selectedDots(dots));
        // Titles are gathered in a set, so the check holds whichever page shows which permission.
        Set<String> titles = new HashSet<>();
        titles.add(title.getText().toString());

        screen.findViewById(R.id.btn_permission_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertArrayEquals(new boolean[]{false, true}, selectedDots(dots));
        titles.add(title.getText().toString());
        assertEquals(Set.of(text("permission_readphone_title"), text("permission_writestore_title")), titles);

        // Next on the last page finishes the screen instead of paging.
        screen.findViewById(R.id.btn_permission_next).performClick();
        assertTrue(screen.isFinishing());
        // Passing the screen's result code and intent back is what the host's onActivityResult
        // does; that lets the plugin answer DETAIL_VIEW_CLOSE with status 1.
        ActivityResultHelper.handleOnActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        JSONObject answer = unityAnswer("detail");
        assertEquals(1, answer.getInt("status"));
        assertEquals("DETAIL_VIEW_CLOSE", status(answer));
    }

    @Test
    public void snackbarShowsItsActionAndItsDismissalAnswers() throws Exception {
        // Storage is not granted, so the snackbar opens; the last argument sets its duration.
        PermissionPlugin.ShowPermissionSnack("snack", STORAGE, false, 1000);
        // The snackbar is posted to the main looper and only shows after idling.
        shadowOf(Looper.getMainLooper()).idle();
        Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
        assertTrue(snackbar.isShowing());
        assertEquals(text("permission_writestore_simple_desc"), snackbar.getText().toString());
        assertEquals(text("permission_detail"), snackbar.getActionLabel().toString());

        // Waiting past the duration dismisses it, and the dismissal itself is what answers
        // SNACKBAR_DISMISSED.
        waitOutSnackbar();
        assertTrue(snackbar.isDismissed());
        JSONObject answer = unityAnswer("snack");
        assertEquals(1, answer.getInt("status"));
        assertEquals("SNACKBAR_DISMISSED", status(answer));
    }

    @Test
    public void aDenialForGoodExplainsThenSendsToSettingsAndAnswersWhatWasGrantedThere() throws Exception {
        // Nothing is granted and no rationale flag is set, so the denial below counts as
        // permanent.
        PermissionPlugin.RequestPermission("again", "READ_PHONE_STATE", true);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // no rationale to show: the user chose never to be asked again
        JoyplePermissionHelper.OnRequestPermissionsResult(activity, asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A permanent denial first opens the detail screen rather than answering.
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), detail.intent.getComponent().getClassName());
        // the screen closes with RESULT_CANCELED and its own intent
        ActivityResultHelper.handleOnActivityResult(detail.requestCode, Activity.RESULT_CANCELED, detail.intent);

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The grant made "in Settings" is read again when that page returns, so the plugin answers
        // USER_ALLOWED.
        grant(PHONE);
        ActivityResultHelper.handleOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        JSONObject answer = unityAnswer("again");
        assertEquals("USER_ALLOWED", status(answer));
        // Exactly one message: neither the denial nor closing the detail screen answered on its
        // own.
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void fromSettingsSeveralPermissionsAreAllowedOnlyWhenAllAreGranted() throws Exception {
        List<PermissionStatus> answers = new ArrayList<>();
        // Collects each status the helper reports, so the test can check the order and number of
        // answers.
        IPermissionCallback callback = (status, permissions, exception) -> answers.add(status);
        // denied for good, the detail screen, then settings, where only the first is granted
        JoyplePermissionHelper.RequestPermission(activity, new String[]{PHONE, STORAGE}, callback);
        // First round: both denied for good, the detail screen, then Settings, where only PHONE is
        // granted. STORAGE is still missing, so the round ends in USER_DENIED.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        JoyplePermissionHelper.OnRequestPermissionsResult(activity, asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        ActivityResultHelper.handleOnActivityResult(detail.requestCode, Activity.RESULT_CANCELED, detail.intent);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        grant(PHONE);
        ActivityResultHelper.handleOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);

        // the detail screen first: the next denial goes straight to settings, where nothing more is granted
        PermissionPlugin.ShowDetailPermissionView("detail", "{\"permissions\":[\"READ_PHONE_STATE\",\"WRITE_EXTERNAL_STORAGE\"]}");
        // Second round: the detail view is shown and closed first, so the next denial skips it and
        // opens Settings directly.
        detail = shadowOf(activity).getNextStartedActivityForResult();
        ActivityResultHelper.handleOnActivityResult(detail.requestCode, Activity.RESULT_CANCELED, detail.intent);
        JoyplePermissionHelper.RequestPermission(activity, new String[]{PHONE, STORAGE}, callback);
        asked = shadowOf(activity).getLastRequestedPermission();
        JoyplePermissionHelper.OnRequestPermissionsResult(activity, asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        ActivityResultHelper.handleOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        // Two answers, both USER_DENIED, because STORAGE was never granted; several permissions
        // count as allowed only when all of them are.
        assertEquals(List.of(PermissionStatus.USER_DENIED, PermissionStatus.USER_DENIED), answers);
    }

    @Test
    public void noActivityUndeclaredAndAlreadyGrantedAreRefusedWithTheirCodes() throws Exception {
        // With no current Unity activity the request is refused with -601 and NOT_OPEND.
        UnityPlayer.currentActivity = null;
        PermissionPlugin.RequestPermission("noActivity", "READ_PHONE_STATE", false);
        JSONObject noActivity = unityAnswer("noActivity");
        assertEquals(-601, noActivity.getInt("errorCode"));
        assertEquals("NOT_OPEND", status(noActivity));

        UnityPlayer.currentActivity = activity;
        // CAMERA is refused with -603 and PERMISSION_NOT_EXIST before any system request is made,
        // as the null check below confirms.
        PermissionPlugin.RequestPermission("undeclared", "CAMERA", false);
        JSONObject undeclared = unityAnswer("undeclared");
        assertEquals(-603, undeclared.getInt("errorCode"));
        assertEquals("PERMISSION_NOT_EXIST", status(undeclared));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A snackbar for a permission already granted does not open; it answers status 0 with
        // -606.
        grant(STORAGE);
        PermissionPlugin.ShowPermissionSnack("granted", STORAGE, false, 1000);
        JSONObject granted = unityAnswer("granted");
        assertEquals(0, granted.getInt("status"));
        assertEquals(-606, granted.getInt("errorCode"));
        assertEquals("SNACKBAR_NOT_OPEN", status(granted));
    }

    @Test
    public void snackbarActionAnswersOrOpensTheDetailScreenAsSetAutoOpenSays() throws Exception {
        // Auto-open off: tapping the action answers SNACKBAR_DETAIL and starts no activity.
        PermissionPlugin.SetAutoOpenPermissionView(false);
        PermissionPlugin.ShowPermissionSnack("tap", "READ_PHONE_STATE", false, 1000);
        tapSnackbarAction();
        waitOutSnackbar();
        assertEquals("SNACKBAR_DETAIL", status(unityAnswer("tap")));
        // Only the tap answered; the later dismissal added no second message.
        assertEquals(1, UnityPlayer.messages.size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        PermissionPlugin.SetAutoOpenPermissionView(true);
        // With auto-open on and true passed, the tap opens the detail screen instead of answering.
        PermissionPlugin.ShowPermissionSnack("open", "READ_PHONE_STATE", true, 1000);
        tapSnackbarAction();
        waitOutSnackbar();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), detail.intent.getComponent().getClassName());
        ActivityResultHelper.handleOnActivityResult(detail.requestCode, Activity.RESULT_CANCELED, detail.intent);
        assertEquals("DETAIL_VIEW_CLOSE", status(unityAnswer("open")));
        // Two messages in total, one per snackbar, so with auto-open neither the tap nor the
        // dismissal answered before the screen closed.
        assertEquals(2, UnityPlayer.messages.size());
    }
}

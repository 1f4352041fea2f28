/*
 * Wraps two Google Play services clients behind one lazily created shared instance: a Google
 * sign-in client that yields an ID token and account ID, and a Play Games client. Sign-in calls
 * store one pending listener per client, build the client on first use, connect it, and answer the
 * listener from a connection or activity-result callback, then clear it. Every games feature here
 * (achievements, events, quests, leaderboards, video capture) first goes through playGameSignIn
 * and makes its API call only after that reports success. After the first successful init, the
 * main activity's start and stop reconnect and disconnect both clients. Results of the games
 * sign-in resolution and of the Play services error dialog reach this class only through
 * onActivityResult.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.video.VideoCapabilities;
import com.google.android.gms.games.video.Videos;
import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.ActivityResultHelper;
import com.galvano.platform.AuthType;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleGPGHelper {

    private static final String TAG = "[JoypleGPGHelper] ";
    /**
     * Codes 9002 to 9006 are handed to ActivityResultHelper together with a listener. 9001 is used
     * by the games connection resolution, which is started directly on the activity and handled in
     * onActivityResult. All codes must differ from each other and from 3001, because
     * onActivityResult tells them apart only by number.
     */
    public static final int REQUEST_CODE_GPGHELPER_GAMES_SIGNIN = 9001;
    public static final int REQUEST_CODE_GPGHELPER_LEADERBOARD = 9002;
    public static final int REQUEST_CODE_GPGHELPER_ACHIEVEMENT = 9003;
    public static final int REQUEST_CODE_GPGHELPER_QUEST = 9004;
    public static final int REQUEST_CODE_GOOGLE_SIGNIN_ID_TOKEN = 9005;
    public static final int REQUEST_CODE_GPGHELPER_GAME_RECORDING = 9006;

    /**
     * Bit flags combined with | and tested with &. CLIENT_ALL is 1 | 2 = 3, so init(activity,
     * CLIENT_ALL) passes both scope checks. CLIENT_NONE passes neither, so init then only stores
     * the activity and registers the lifecycle callbacks.
     */
    public static final int CLIENT_NONE = 0;
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_GOOGLE = 2;
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_GOOGLE;

    /**
     * Request code given to the Play services error dialog in checkGooglePlayServicesAvailable. A
     * canceled result with this code makes onActivityResult run checkPlayServicesInstalled again.
     */
    public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 3001;

    // 중복등록 방지
    // Activity 최초 진입 시점에 registerActivityLifeCycle()이 중복 호출되지 않도록 방지
    private static AtomicBoolean REGISTER_ACTIVITY_LIFECYCLED = new AtomicBoolean(false);

    /**
     * Returns the one instance held by JoypleGPGHolder. It is created the first time the holder
     * class is initialised, and the JVM's class initialisation makes that creation happen once
     * even under concurrent first calls.
     */
    public static JoypleGPGHelper getInstance() {
        return JoypleGPGHolder.instance;
    }

    /**
     * Set on every init and used for toasts, preferences, client builders and the games resolution
     * UI. Until some sign-in call has run it is null.
     */
    private Activity _activity;
    /**
     * Each slot holds at most one pending caller per client. Every answering path clears the slot
     * right after calling it, so a listener is answered once.
     */
    private JoypleGPGSignListener _googleListener = null;
    private JoypleGPGSignListener _playGameListener = null;
    /**
     * Built lazily by createApiClient only while null. They are set back to null on games sign-in
     * cancel or error and on RESULT_RECONNECT_REQUIRED, so the next playGameSignIn builds a fresh
     * games client.
     */
    private GoogleApiClient _googleApiClient = null;
    private GoogleApiClient _playGameApiClient = null;
    /**
     * Both start as empty strings and are filled only by a successful handleSignInResult. Nothing
     * in this class clears them, so they keep the last signed-in account's values after sign-out.
     */
    private String _tokenId = "";
    private String _userId = "";

    /**
     * Receives true with a null error on success, or false with a JoypleException template that
     * names the failure kind.
     */
    public interface JoypleGPGSignListener {
        void onResult(boolean result, JoypleException error);
    }

    public interface JoypleGPGStatusListener {
        void onResult(boolean result);
    }

    public interface JoypleGPGVideoListener {
        void onResult(boolean result, JoypleException error);
    }

    /**
     * Receives either the quest JSON built by convertQuestToJSONObject or the video capability
     * flags built in checkVideoRecordingSupport.
     */
    public interface JoypleGPGResponseListener {
        void onResponse(JSONObject response);
    }

    /**
     * Initialization-on-demand holder: the instance is built when getInstance first touches this
     * class, not when JoypleGPGHelper is loaded.
     */
    private static final class JoypleGPGHolder {
        public static final JoypleGPGHelper instance = new JoypleGPGHelper();
    }

    /**
     * affectScope에 해당하는 client(games/google)를 생성하고 접근권한을 얻습니다.
     * [google sign in 처리 포함]
     * @param activity
     * @param affectScope
     */
    public void init(Activity activity, int affectScope) {
        // Existing clients keep the activity they were built with, because createApiClient builds
        // a client only when its field is null. Only later toasts, preferences and resolutions use
        // the newer activity.
        _activity = activity;
        // A false return means the Google provider was missing and _googleListener has already
        // been answered with GOOGLE_ERROR. Everything below is then skipped, including connecting
        // a games client that the same call may just have built.
        if (this.createApiClient(affectScope)) {

            // 중복등록 방지
            if (REGISTER_ACTIVITY_LIFECYCLED.compareAndSet(false, true)) {
                // The flag is static and never reset, so the callbacks are registered once per
                // process. They go on the application of whichever main activity is current at the
                // first successful init.
                Joyple.getInstance().getMainActivity().getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallback);
            }

            if ((affectScope & JoypleGPGHelper.CLIENT_GOOGLE) != 0) {
                // 소셜 계정 연결
                _googleApiClient.connect();

                // The sign-in intent is launched on every call that includes the Google scope,
                // even when the client is already connected. Its result returns through
                // ActivityResultHelper under 9005, not through this class's onActivityResult.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(_googleApiClient);

                ActivityResultHelper.startActivityForResult(_activity, REQUEST_CODE_GOOGLE_SIGNIN_ID_TOKEN,
                    signInIntent, new ActivityResultHelper.ActivityResultListener() {

                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            JoypleLogger.d(TAG
                                + "GoogleSign onActivityResult result = resultCode : %d, intent data %s",
                                resultCode, data);
                            // RESULT_OK goes on to handleSignInResult, RESULT_CANCELED answers
                            // with USER_LOGIN_CANCELED, and any other code answers with
                            // GOOGLE_ERROR. Each branch clears the listener after calling it.
                            if (resultCode == Activity.RESULT_OK) {
                                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                                // 처음로그인 단계에서 scope 없음 여기선 request만 해놓고, games.connect는 시도안한다.
                                handleSignInResult(result);
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                if (_googleListener != null) {
                                    _googleListener.onResult(false,
                                        JoypleException
                                            .getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
                                    _googleListener = null;
                                }
                            } else {
                                if (_googleListener != null) {
                                    _googleListener.onResult(false,
                                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                                    _googleListener = null;
                                }
                            }
                        }
                    }
                );
            }

            // If the games client is already connected, no connection callback will fire, so the
            // pending listener is answered here at once. Unlike onConnected, this path does not
            // set the allowed-play-games preference. Otherwise connect() starts the attempt, and
            // the answer comes later from mPlayGameConnection or mPlayGameConnectionFailed.
            if ((affectScope & JoypleGPGHelper.CLIENT_GAMES) != 0) {
                if (_playGameApiClient.isConnected()) {
                    if (_playGameListener != null) {
                        _playGameListener.onResult(true, null);
                        _playGameListener = null;
                    }
                } else {
                    _playGameApiClient.connect();
                }
            }
        }
    }

    /**
     * google sign in만 진행하고 싶은 상황에서 호출합니다.
     * @param activity
     * @param googleListener
     */
    public void googleSignIn(Activity activity, final JoypleGPGSignListener googleListener) {
        // Uses only the CLIENT_GOOGLE bit, so no games client is built or connected.
        googleSignIn(activity, JoypleGPGHelper.CLIENT_GOOGLE, googleListener);
    }

    /**
     * 지정한 scope로 google sign in을 진행합니다.
     * @param activity
     * @param affectScope
     * @param googleListener
     */
    public void googleSignIn(Activity activity, int affectScope,
        final JoypleGPGSignListener googleListener) {
        JoypleLogger.d(TAG + "Google signIn, scope : %d", affectScope);
        // Unlike playGameSignIn, this replaces a still-pending Google listener instead of chaining
        // it, so only the newest caller gets the answer.
        _googleListener = googleListener;

        this.init(activity, affectScope);
    }

    /**
     * play game client만 활성화 상태로 signin을 진행합니다.
     *
     * @param activity
     * @param playGameListener
     */
    public void playGameSignIn(Activity activity, final JoypleGPGSignListener playGameListener) {
        JoypleLogger.d("[JoypleGPGHelper] Games signIn");
        // A listener still waiting is answered too, before this caller, when the connection ends.
        final JoypleGPGSignListener waiting = _playGameListener;
        // Example: calls with listeners A, B and C before the connection ends produce a wrapper C
        // around a wrapper B around A. The single answer then reaches A, B and C in that order. A
        // null new listener still lets the waiting one be answered.
        _playGameListener = waiting == null ? playGameListener : new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                waiting.onResult(result, error);
                if (playGameListener != null) playGameListener.onResult(result, error);
            }
        };

        // Every games feature in this class funnels through here. When the client is already
        // connected, the caller's listener runs synchronously inside this call, before it returns.
        this.init(activity, JoypleGPGHelper.CLIENT_GAMES);
    }

    /**
     * google 및 play game 모두 로그아웃 처리합니다.
     */
    public void expires() {
        // The Google sign-out runs first and clears the stored play-games flag. The games sign-out
        // then passes no listener, so nothing is reported back.
        googleSignOut();
        playGameSignOut(null);
    }

    /**
     * 구글 플레이 게임에 대한 로그아웃 호출합니다.
     * play game(games open) client만 logout 처리
     */
    public void playGameSignOut(JoypleGPGSignListener playGameListener) {
        // When the client is missing or not connected, nothing happens and the given listener is
        // not called. Games.signOut is issued before disconnect so that the sign-out request goes
        // out over a live connection.
        if (_playGameApiClient != null && _playGameApiClient.isConnected()) {
            Games.signOut(_playGameApiClient);
            _playGameApiClient.disconnect();

            if (playGameListener != null)
                playGameListener.onResult(true, null);
        }
    }

    public void googleSignOut() {
        // The stored play-games flag is cleared before checking the connection, so hasGamesScope
        // returns false afterwards even if the client was never connected.
        JoypleSharedPreferenceManager.setAllowedPlayGames(_activity, false);

        if (_googleApiClient != null && _googleApiClient.isConnected()) {
            // The sign-out result is ignored. The client object and the _tokenId and _userId
            // values are left as they are.
            Auth.GoogleSignInApi.signOut(_googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    // do nothing.
                }
            });
        }
    }


    /**
     * google signin이 연결되어있는지를 리턴합니다.
     * @return
     */
    public boolean isGoogleSignIn() {
        // Reflects the client's connection, not whether the sign-in intent succeeded. init
        // connects before launching the intent, and the main activity's onStop disconnects, so
        // this is false while that activity is stopped.
        return this._googleApiClient != null && this._googleApiClient.isConnected();
    }

    /**
     * playgame signin이 연결되어있는지를 리턴합니다.
     * @return
     */
    public boolean isPlayGameSignIn() {
        // False while the main activity is stopped and after any path that set the client to null,
        // until a later sign-in builds and connects it again.
        return this._playGameApiClient != null && this._playGameApiClient.isConnected();
    }

    /**
     * Empty until a successful Google sign-in result arrives; the value comes from the account's
     * getIdToken.
     */
    public String getIdToken() {
        return _tokenId;
    }

    public String getUserId() {
        return _userId;
    }


    /**
     * 저장된 play games 권한 허용 여부를 리턴합니다.
     *
     * @return boolean
     */
    public boolean hasGamesScope() {
        // Persisted flag: set true in mPlayGameConnection.onConnected when a listener was pending,
        // and set false by googleSignOut.
        return JoypleSharedPreferenceManager.getAllowedPlayGames(_activity);
    }

    private boolean createApiClient(int affectScope) {
        // The games client gets the Games API with default options plus the games scope. It
        // reports to mPlayGameConnection and mPlayGameConnectionFailed.
        if ((affectScope & JoypleGPGHelper.CLIENT_GAMES) != 0) {
            if (_playGameApiClient == null) {
                _playGameApiClient = new GoogleApiClient.Builder(_activity, mPlayGameConnection, mPlayGameConnectionFailed)
                    .addApi(Games.API, Games.GamesOptions.builder()
                        .build())
                    .addScope(Games.SCOPE_GAMES)
                    .build();
            }
        }

        if ((affectScope & JoypleGPGHelper.CLIENT_GOOGLE) != 0) {
            if (_googleApiClient == null) {

                // The Google provider's ID is used as the web client ID for requestIdToken.
                // Without a provider the Google client cannot be built, so the pending Google
                // listener is failed and false is returned.
                AuthProvider authProvider = Joyple.getInstance().getAuthProvider(AuthType.GOOGLE);
                String webClientId = null;

                if (authProvider != null)
                    webClientId = authProvider.getAuthProviderId();
                else {
                    if (_googleListener != null) {
                        _googleListener.onResult(false,
                            JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                        _googleListener = null;
                    }
                    return false;
                }

                GoogleSignInOptions googleSignInOptions;

                // Default sign-in options, plus an ID token for the web client ID and the user's
                // email. The token later lands in _tokenId.
                googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(webClientId)
                    .requestEmail()
                    .build();

                _googleApiClient = new GoogleApiClient.Builder(_activity, mGoogleSignConnection, mGoogleSignConnectionFailed)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                    .build();
            }
        }
        // Also returned when neither scope bit is set or both clients already existed, so init
        // goes ahead in those cases.
        return true;
    }

    /**
     * A null result and an unsuccessful result both answer with GOOGLE_ERROR. Only a successful
     * result stores the token and ID before answering true.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result == null) {
            if (_googleListener != null) {
                _googleListener.onResult(false,
                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                _googleListener = null;
            }
        } else if (result.isSuccess()) {
            // getSignInAccount is read only inside the isSuccess branch, where the sign-in library
            // supplies the account.
            _tokenId = result.getSignInAccount().getIdToken();
            _userId = result.getSignInAccount().getId();

            if (_googleListener != null) {
                _googleListener.onResult(true, null);
                _googleListener = null;
            }
        } else {
            // 로그인이 되지 않아서 에러메시지 자세히 표시하려면 이곳에서 처리 가능합니다.
            if (_googleListener != null) {
                _googleListener.onResult(false,
                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                _googleListener = null;
            }
        }
    }

    /**
     * Only the callbacks for the main activity's start and stop do anything, tying both
     * connections to whether that activity is visible.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallback = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            JoypleLogger.d("[JoypleGPGHelper] onActivityStarted (%s)", activity.toString());

            // 인자값으로 넘어온 액티비티와 MainActivity를 비교
            Activity mainActivity = Joyple.getInstance().getMainActivity();
            // Only clients that already exist are reconnected. If a games listener is still
            // pending, this reconnect can answer it through onConnected.
            if (mainActivity.equals(activity)) {
                if (_googleApiClient != null)
                    _googleApiClient.connect();

                if (_playGameApiClient != null)
                    _playGameApiClient.connect();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            JoypleLogger.d("[JoypleGPGHelper] onActivityStopped (%s)", activity.toString());

            // 인자값으로 넘어온 액티비티와 MainActivity를 비교
            Activity mainActivity = Joyple.getInstance().getMainActivity();
            // Disconnecting keeps the client objects, so the matching onActivityStarted can
            // reconnect them without rebuilding.
            if (mainActivity.equals(activity)) {
                if (_googleApiClient != null)
                    _googleApiClient.disconnect();

                if (_playGameApiClient != null)
                    _playGameApiClient.disconnect();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /* GPGHelper 내부적으로 google Sign in시 onConnected가 불렸을때  처리됩니다. */
    private GoogleApiClient.ConnectionCallbacks mGoogleSignConnection = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            JoypleLogger.d("Google Sign onConnected.");
        }

        @Override
        public void onConnectionSuspended(int i) {
            // A suspended Google connection is retried right away with the same client.
            _googleApiClient.connect();
        }
    };

    private GoogleApiClient.OnConnectionFailedListener mGoogleSignConnectionFailed = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // NETWORK_ERROR and TIMEOUT show the localized network message and answer
            // CONNECTION_ERROR. Every other code shows the default error text with the code
            // appended after a colon, and answers GOOGLE_ERROR.
            int statusCode = connectionResult.getErrorCode();

            JoypleLogger.d("[JoypleGPGHelper] mGoogle GoogleApiClient.OnConnectionFailedListener onConnectionFailed() ERROR_CODE:::" + statusCode);

            // custom 처리 필요한 에러코드 들어올 경우 에러메시지를 직접 생성하여 호출해야함
            // ConnectionResult.ERROR_CODE ex) ConnectionResult.SERVICE_INVALID...
            if( statusCode == ConnectionResult.NETWORK_ERROR || statusCode == ConnectionResult.TIMEOUT ){
                String str = LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_network_status");
                Toast.makeText(_activity, str, Toast.LENGTH_LONG).show();

                if (_googleListener != null) {
                    _googleListener.onResult(false,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.CONNECTION_ERROR));
                    _googleListener = null;
                }
            } else {
                String str = LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error");
                Toast.makeText(_activity, str + ":" + statusCode, Toast.LENGTH_LONG).show();

                if (_googleListener != null) {
                    _googleListener.onResult(false,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                    _googleListener = null;
                }
            }
        }
    };

    /* GPGHelper 내부적으로 game Sign in시 onConnected가 불렸을때  처리됩니다. */
    private GoogleApiClient.ConnectionCallbacks mPlayGameConnection = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            JoypleLogger.d("Google Game onConnected.");
            // Connections made by the lifecycle reconnect find no pending listener and change
            // nothing. The allowed-play-games flag is stored only when a sign-in caller was
            // waiting.
            if (_playGameListener != null) {
                JoypleSharedPreferenceManager.setAllowedPlayGames(_activity, true);
                _playGameListener.onResult(true, null); // no exception
                _playGameListener = null;
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            JoypleLogger.d("[JoypleGPGHelper] onConnectionSuspended() called. Trying to reconnect.");
            // A suspended games connection is retried right away with the same client.
            _playGameApiClient.connect();
        }
    };
    private GoogleApiClient.OnConnectionFailedListener mPlayGameConnectionFailed = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // Three outcomes. SIGN_IN_REQUIRED and RESOLUTION_REQUIRED try the resolution UI.
            // Other non-network codes toast the default error plus the code and answer
            // GOOGLE_ERROR. NETWORK_ERROR and TIMEOUT toast the network message and answer
            // CONNECTION_ERROR.
            int statusCode = connectionResult.getErrorCode();

            JoypleLogger.d("[JoypleGPGHelper] mPlayGame GoogleApiClient.OnConnectionFailedListener onConnectionFailed() ERROR_CODE:::" + statusCode);

            // custom 처리 필요한 에러코드 들어올 경우 에러메시지를 직접 생성하여 호출해야함
            // ConnectionResult.ERROR_CODE ex) ConnectionResult.SERVICE_INVALID...
            if( statusCode != ConnectionResult.NETWORK_ERROR &&  statusCode != ConnectionResult.TIMEOUT ) {
                if( statusCode == ConnectionResult.SIGN_IN_REQUIRED || statusCode == ConnectionResult.RESOLUTION_REQUIRED ) {
                    if (connectionResult.hasResolution()) {
                        try {
                            // The listener stays pending while Google's resolution UI is shown
                            // under 9001. onActivityResult then reconnects on RESULT_OK, so
                            // onConnected answers it, or answers it with an error.
                            connectionResult.startResolutionForResult(_activity, JoypleGPGHelper.REQUEST_CODE_GPGHELPER_GAMES_SIGNIN);
                        } catch (IntentSender.SendIntentException e) {
                            JoypleLogger.d("[JoypleGPGHelper] mConnectionResult.startResolutionForResult exception !!!!!");
                            // If the resolution intent cannot be sent, the client tries again. A
                            // connected client clears its default account and reconnects;
                            // otherwise it simply reconnects, and the listener stays pending.
                            if (_playGameApiClient.isConnected())
                                _playGameApiClient.clearDefaultAccountAndReconnect();
                            else
                                _playGameApiClient.connect();
                        }
                    } else {
                        // show dialog failed.
                        Toast.makeText(_activity, "Google Access Failed. hasResolution false.", Toast.LENGTH_LONG).show();
                        // With no resolution available there is no way to recover, so the pending
                        // caller is failed with GOOGLE_ERROR after a fixed English toast.
                        if (_playGameListener != null) {
                            _playGameListener.onResult(false,
                                JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                            _playGameListener = null;
                        }
                        JoypleLogger.d("[JoypleGPGHelper] onConnectionFaield");
                    }
                }else {
                    // The toast text is the localized default error followed by ":" and the
                    // numeric code.
                    String str = LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error");
                    Toast.makeText(_activity, str + ":" + statusCode, Toast.LENGTH_LONG).show();

                    if (_playGameListener != null) {
                        _playGameListener.onResult(false,
                            JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
                        _playGameListener = null;
                    }
                }
            } else {
                // Network and timeout failures are reported as CONNECTION_ERROR rather than
                // GOOGLE_ERROR, so callers can tell them apart.
                String str = LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_network_status");
                Toast.makeText(_activity, str, Toast.LENGTH_LONG).show();

                if (_playGameListener != null) {
                    _playGameListener.onResult(false,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.CONNECTION_ERROR));
                    _playGameListener = null;
                }
            }
        }
    };


    /**
     * Handles only 3001 and 9001; every other request code is ignored here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // A null callback is passed, so a still-missing Play services only produces a toast.
        // Results with 3001 other than RESULT_CANCELED are ignored.
        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES && resultCode == Activity.RESULT_CANCELED) {
            // 업데이트가 취소되면 Google Play Services 설치 여부를 다시 확인
            getInstance().checkPlayServicesInstalled(activity, null);
        } else if (requestCode == REQUEST_CODE_GPGHELPER_GAMES_SIGNIN) {
            if (resultCode == Activity.RESULT_OK) {
                // The listener is not answered here. Reconnecting leads to onConnected or to the
                // failure listener, which answer it. If the client is null, the listener stays
                // pending.
                if (_playGameApiClient != null)
                    _playGameApiClient.connect();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // On cancel or error the games client is dropped, so the next sign-in builds a new
                // client. The listener is notified and cleared.
                _playGameApiClient = null;
                if (_playGameListener != null)
                    _playGameListener.onResult(false,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));
                _playGameListener = null;
            } else {
                // Any result other than OK or CANCELED also drops the client, but reports
                // GOOGLE_PLAY_ERROR instead of USER_LOGIN_CANCELED.
                _playGameApiClient = null;
                if (_playGameListener != null)
                    _playGameListener.onResult(false,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
                _playGameListener = null;
            }
        }
    }


    public boolean isGooglePlayServicesAvailableState(Activity activity) {
        // True only for ConnectionResult.SUCCESS. Missing, outdated, disabled and other states all
        // give false.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    public void checkPlayServicesInstalled(Activity activity,
        final JoypleSession.JoypleStatusCallback joypleStatusCallback) {

        // When services are available this returns silently without calling the callback.
        // Otherwise it shows a short toast and, if a callback was given, reports ACCESS_FAILED
        // with GOOGLE_ERROR.
        if (isGooglePlayServicesAvailableState(activity)) {
            JoypleLogger.d("[JoypleGPGHelper] Google Play Services installed.!!!!!!!!!!!!!!!!!!!!!!");
            return;
        } else {
            JoypleLogger.d("[JoypleGPGHelper] Google Play Services must be installed.!!!!!!!!!!!!!!!!!!!!!!!!");
            Toast.makeText(activity, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();

            if (joypleStatusCallback != null) {
                joypleStatusCallback.callback(JoypleSession.getActiveSession(),
                    JoypleSession.State.ACCESS_FAILED,
                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
            }
        }
    }


    public void checkGooglePlayServicesAvailable(final Activity activity,
        final JoypleSession.JoypleStatusCallback joypleStatusCallback) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // SUCCESS returns at once. A user-resolvable problem shows Google's error dialog. Any
        // other problem toasts and finishes the activity.
        final int result = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return;
        } else {
            if (apiAvailability.isUserResolvableError(result)) {
                // The dialog's fix-up flow reports back under 3001 through onActivityResult.
                // Dismissing the dialog itself runs the cancel listener, which toasts and reports
                // ACCESS_FAILED.
                apiAvailability
                    .getErrorDialog(activity, result, REQUEST_CODE_RECOVER_PLAY_SERVICES,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                JoypleLogger.d(
                                    "[JoypleGPGHelper] isGooglePlayServicesAvailable false getErrorDialog!!!!!!!!!!!!!!!!!!!!!!"
                                        + REQUEST_CODE_RECOVER_PLAY_SERVICES);
                                Toast.makeText(activity, "Google Play Services must be installed.",
                                    Toast.LENGTH_SHORT).show();

                                if (joypleStatusCallback != null) {
                                    joypleStatusCallback
                                        .callback(JoypleSession.getActiveSession(),
                                            JoypleSession.State.ACCESS_FAILED,
                                            JoypleException.getJoypleExceptionTemplate(
                                                JoypleExceptionType.GOOGLE_ERROR));
                                }
                            }
                        })
                    .show();
            } else {
                Toast.makeText(activity, "This device is not supported", Toast.LENGTH_LONG)
                    .show();
                // The calling activity is closed because the device cannot be brought to a usable
                // state.
                activity.finish();
            }
        }
    }


    public void showAchievements(final Activity activity,
        final JoypleGPGStatusListener joypleGPGStatusListener) {
        JoypleLogger.d("[JoypleGPGHelper] showAchievements()");

        // The achievements screen is opened only after the games client reports a connection.
        this.playGameSignIn(activity, new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                if (result == false) {
                    JoypleLogger.d("[JoypleGPGHelper] PGS sign failed");
                    return;
                }

                Intent intent = Games.Achievements.getAchievementsIntent(_playGameApiClient);
                ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GPGHELPER_ACHIEVEMENT,
                    intent, new ActivityResultHelper.ActivityResultListener() {

                        @Override
                        public void onActivityResult(int resultCode, Intent intent) {
                            if (resultCode == Activity.RESULT_OK) {
                                if (joypleGPGStatusListener != null) {
                                    joypleGPGStatusListener.onResult(true);
                                }
                            } else {
                                // RESULT_RECONNECT_REQUIRED disconnects and drops the games
                                // client, so the next playGameSignIn builds and connects a new
                                // one. Any non-OK result reports false.
                                if ((resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) && _playGameApiClient != null) {
                                    _playGameApiClient.disconnect();
                                    _playGameApiClient = null;
                                }
                                if (joypleGPGStatusListener != null) {
                                    joypleGPGStatusListener.onResult(false);
                                }
                            }
                        }
                    }
                );
            }
        });
    }


    public void reportProgress(final Activity activity, final String achId, final double pValue,
        final JoypleGPGStatusListener joypleGPGStatusListener) {

        JoypleLogger.d("[JoypleGPGHelper] reportProgress() achId = %s, pValue = %.2f", achId, pValue);

        this.playGameSignIn(activity, new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                if (result == false) {
                    JoypleLogger.d("[JoypleGPGHelper] PGS sign failed");
                    return;
                }

                // The false argument lets the Games library answer from cached achievement data
                // instead of forcing a reload.
                PendingResult<Achievements.LoadAchievementsResult> lResult =
                    Games.Achievements.load(_playGameApiClient, false);
                lResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(@NonNull Achievements.LoadAchievementsResult loadAchievementsResult) {
                        Map<String, Achievement> aMap = new HashMap<>();
                        // A non-OK status or a null buffer falls through to the false answer
                        // below.
                        if (loadAchievementsResult.getStatus().getStatusCode()
                            == GamesStatusCodes.STATUS_OK
                            && loadAchievementsResult.getAchievements() != null) {
                            // Get the result
                            AchievementBuffer aBuffer = loadAchievementsResult.getAchievements();

                            // Build up a Map of locally stored achievements for quick
                            // reference
                            for (Achievement a : aBuffer) {
                                // Keying by achievement ID lets setAchievementValue look one up.
                                // Its entries are read before aBuffer.close(), which is why the
                                // close follows setAchievementValue.
                                aMap.put(a.getAchievementId(), a);
                            }

                            // Set the progress
                            boolean isReportProgress = setAchievementValue(achId, pValue, aMap);

                            // Clean up the result to prevent memory leaks
                            aBuffer.close();

                            if (joypleGPGStatusListener != null) {
                                joypleGPGStatusListener.onResult(isReportProgress);
                            }

                            return;
                        }
                        if (joypleGPGStatusListener != null) {
                            joypleGPGStatusListener.onResult(false);
                        }
                    }
                });
            }
        });
    }

    public void incrementEvent(final Activity activity, final String eventId, final int step) {
        JoypleLogger.d("[JoypleGPGHelper] incrementalEvent()  eventId = %s, step = %d ", eventId, step);

        this.playGameSignIn(activity, new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                if (result == false) {
                    JoypleLogger.d("[JoypleGPGHelper] PGS sign failed");
                    return;
                }

                // Fire-and-forget: the step is passed as given, and neither success nor failure is
                // reported to the caller.
                Games.Events.increment(_playGameApiClient, eventId, step);
            }
        });
    }


    public void showAllQuestsUI(final Activity activity,
        final JoypleGPGResponseListener joypleGPGResponseListener) {

        JoypleLogger.d("[JoypleGPGHelper] showAllQuestsUI()!!!!!!!!!!!!!!");
        this.playGameSignIn(activity, new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                if (result == false) {
                    JoypleLogger.d("[JoypleGPGHelper] PGS sign failed");
                    return;
                }

                // Opens the quest list with every quest selected; the picked quest comes back in
                // the result intent.
                Intent questsIntent = Games.Quests
                    .getQuestsIntent(_playGameApiClient, Quests.SELECT_ALL_QUESTS);
                ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GPGHELPER_QUEST,
                    questsIntent, new ActivityResultHelper.ActivityResultListener() {

                        @Override
                        public void onActivityResult(int resultCode, Intent intent) {
                            if (resultCode == Activity.RESULT_OK) {
                                // On RESULT_OK the "quest" extra is converted with status 0, so
                                // convertQuestToJSONObject fills in every field, with the quest's
                                // current milestone.
                                Quest quest = intent.getParcelableExtra("quest");
                                if (joypleGPGResponseListener != null) {
                                    joypleGPGResponseListener.onResponse(
                                        convertQuestToJSONObject(0, quest, null));
                                }
                            } else {
                                // Same handling as showAchievements: RESULT_RECONNECT_REQUIRED
                                // drops the client so that it is rebuilt on the next sign-in.
                                if ((resultCode ==  GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
                                    && _playGameApiClient != null) {

                                    _playGameApiClient.disconnect();
                                    _playGameApiClient = null;
                                }

                                if (joypleGPGResponseListener != null) {
                                    // -2 : 취소
                                    joypleGPGResponseListener.onResponse(
                                        convertQuestToJSONObject(-2, null, null));
                                }
                            }
                        }
                    }
                );
            }
        });
    }


    public void fetchQuestById(final Activity activity, final String questId,
        final JoypleGPGResponseListener joypleGPGResponseListener) {
        JoypleLogger.d("[JoypleGPGHelper] fetchQuestById()  questID : %s", questId);
        this.playGameSignIn(activity, new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                if (result == false) {
                    JoypleLogger.d("[JoypleGPGHelper] PGS sign failed");
                    return;
                }

                // The true argument forces fresh quest data from the server rather than a cached
                // copy.
                PendingResult<Quests.LoadQuestsResult> qResult = Games.Quests
                    .loadByIds(_playGameApiClient, true, questId);
                qResult.setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {
                    @Override
                    public void onResult(
                        @NonNull Quests.LoadQuestsResult loadQuestsResult) {
                        int sCode = loadQuestsResult.getStatus().getStatusCode();

                        boolean isSuccess = false;
                        if (sCode == GamesStatusCodes.STATUS_OK) {
                            QuestBuffer qb = loadQuestsResult.getQuests();
                            int count = qb.getCount();

                            JoypleLogger.d("[JoypleGPGHelper] count ...%d", count);

                            // Only the first quest is used, because a single ID was requested.
                            if (count > 0) {
                                Quest q = qb.get(0);
                                JSONObject questObject = convertQuestToJSONObject(
                                    0, q,
                                    null);
                                if (joypleGPGResponseListener != null) {
                                    joypleGPGResponseListener.onResponse(questObject);
                                }
                                isSuccess = true;
                            }
                            // The buffer is closed after the quest has been copied into JSON, so
                            // the response object does not depend on it.
                            qb.close();

                            if (isSuccess) {
                                return;
                            }
                        }

                        // Reached for a non-OK status or an empty buffer; the response then holds
                        // only {"status":-2}.
                        JSONObject questObject = convertQuestToJSONObject(
                            -2,
                            null, null);
                        if (joypleGPGResponseListener != null) {
                            joypleGPGResponseListener.onResponse(questObject);
                        }
                    }
                });
            }
        });


    }

    public void claimMilestone(final Activity activity, final String questId,
        final String milestoneId, final JoypleGPGResponseListener joypleGPGResponseListener) {
        JoypleLogger.d(
            "[JoypleGPGHelper] claimMilestone()  questID : %s, milestoneID : %s",
            questId, milestoneId);

        this.playGameSignIn(activity, new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                if (result == false) {
                    JoypleLogger.d("[JoypleGPGHelper] PGS sign failed");
                    return;
                }

                // Claims the given milestone; the callback reports either the updated quest or a
                // mapped error status.
                PendingResult<Quests.ClaimMilestoneResult> qResult = Games.Quests
                    .claim(_playGameApiClient, questId, milestoneId);

                qResult.setResultCallback(new ResultCallback<Quests.ClaimMilestoneResult>() {
                    @Override
                    public void onResult(
                        @NonNull Quests.ClaimMilestoneResult claimMilestoneResult) {
                        int sCode = claimMilestoneResult.getStatus().getStatusCode();
                        JSONObject questObject;

                        if (sCode == GamesStatusCodes.STATUS_OK) {

                            // Here sCode equals STATUS_OK, which is 0, so convertQuestToJSONObject
                            // takes its full branch. Passing the claimed milestone makes the
                            // nested object describe it instead of the quest's current milestone.
                            Quest q = claimMilestoneResult.getQuest();
                            Milestone m = claimMilestoneResult.getMilestone();
                            // json에 해당 milestone으로 수정
                            questObject = convertQuestToJSONObject(sCode, q,
                                m);
                            if (joypleGPGResponseListener != null) {
                                joypleGPGResponseListener.onResponse(questObject);
                            }
                        } else {
                            // Games 상태 코드를 Joyple 상태 코드로 변환
                            if (sCode == 8001) {
                                // Example: a Games status of 8000 becomes 5, giving {"status":5}.
                                // 8001 becomes 6, 6 becomes 4, and any other non-OK code becomes
                                // 2.
                                sCode = 6;
                            } else if (sCode == 8000) {
                                sCode = 5;
                            } else if (sCode == 6) {
                                sCode = 4;
                            } else {
                                sCode = 2;
                            }

                            questObject = convertQuestToJSONObject(sCode, null, null);
                            if (joypleGPGResponseListener != null) {
                                joypleGPGResponseListener.onResponse(questObject);
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     *
     * @param activity
     * @param ldId We propose to use ldid as an empty string.
     * "" = show all leaderboard ui
     * !"" = Show specific leaderboard UI
     * @param joypleGPGStatusListener
     */
    public void showLeaderBoardById(final Activity activity, final String ldId,
        final JoypleGPGStatusListener joypleGPGStatusListener) {
        JoypleLogger.d("[JoypleGPGHelper] showLeaderBoardById()  leaderboard ID : %s", ldId);
        this.playGameSignIn(activity, new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                if (result == false) {
                    JoypleLogger.d("[JoypleGPGHelper] PGS sign failed");
                    return;
                }

                ActivityResultHelper.ActivityResultListener activityResultListener = new ActivityResultHelper.ActivityResultListener() {

                    @Override
                    public void onActivityResult(int resultCode, Intent intent) {
                        if (resultCode == Activity.RESULT_OK) {
                            if (joypleGPGStatusListener != null) {
                                joypleGPGStatusListener.onResult(true);
                            }
                        } else {
                            if ((resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
                                && _playGameApiClient != null) {
                                _playGameApiClient.disconnect();
                                _playGameApiClient = null;
                            }
                            if (joypleGPGStatusListener != null) {
                                joypleGPGStatusListener.onResult(false);
                            }
                        }
                    }
                };

                // TextUtils.isEmpty is also true for null, so a null ID opens the all-leaderboards
                // screen as well. Both screens share the same result listener and request code.
                if (TextUtils.isEmpty(ldId)) {
                    Intent leaderIntent = Games.Leaderboards.getAllLeaderboardsIntent(_playGameApiClient);
                    ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GPGHELPER_LEADERBOARD,
                        leaderIntent, activityResultListener);

                } else {
                    Intent leaderIntent = Games.Leaderboards
                        .getLeaderboardIntent(_playGameApiClient, ldId);
                    ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GPGHELPER_LEADERBOARD,
                        leaderIntent, activityResultListener);
                }
            }
        });
    }

    public void submitScore(final Activity activity, final long score, final String leaderBoardId) {
        JoypleLogger.d("[JoypleGPGHelper] submitScore()  score : %d, leaderBoardID : %s",
            score, leaderBoardId);
        this.playGameSignIn(activity, new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                if (result == false) {
                    JoypleLogger.d("[JoypleGPGHelper] PGS sign failed");
                    return;
                }

                // Fire-and-forget: the score goes to the given leaderboard, and no result is
                // reported.
                Games.Leaderboards.submitScore(_playGameApiClient, leaderBoardId, score);
            }
        });
    }

    public void checkVideoRecordingSupport(final Activity activity, final JoypleGPGResponseListener joypleGPGResponseListener) {
        JoypleLogger.d("[JoypleGPGHelper] CheckVideoRecordingSupport()");
        this.playGameSignIn(activity, new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                if (result == false) {
                    JoypleLogger.d("[JoypleGPGHelper] PGS sign failed");
                    return;
                }

                // Loads the capture capabilities; on a non-OK status only a log line is written.
                PendingResult<Videos.CaptureCapabilitiesResult> captureResult = Games.Videos.getCaptureCapabilities(_playGameApiClient);
                captureResult.setResultCallback(new ResultCallback<Videos.CaptureCapabilitiesResult>() {
                    @Override
                    public void onResult(@NonNull Videos.CaptureCapabilitiesResult videoResult) {
                        if (videoResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
                            JoypleLogger.d("[JoypleGPGHelper] videoRecording() failed");
                            return;
                        }

                        // The response has four boolean keys: overall capture support, plus
                        // camera, microphone and write-storage support. A JSONException is
                        // swallowed, so the object sent may be only partly filled.
                        boolean isVideoRecordingSupported = Games.Videos.isCaptureSupported(_playGameApiClient);
                        JSONObject data = new JSONObject();
                        try {
                            VideoCapabilities status = videoResult.getCapabilities();
                            data.put("is_video_recording_supported", isVideoRecordingSupported);
                            data.put("is_camera_supported", status.isCameraSupported());
                            data.put("is_mic_supported", status.isMicSupported());
                            data.put("is_write_storage_supported", status.isWriteStorageSupported());
                        } catch (JSONException e) { // ignore
                        }
                        joypleGPGResponseListener.onResponse(data);
                    }
                });
            }
        });
    }

    public void videoRecording(final Activity activity, final JoypleGPGVideoListener joypleGPGVideoListener) {
        JoypleLogger.d("[JoypleGPGHelper] videoRecording()");
        this.playGameSignIn(activity, new JoypleGPGSignListener() {
            @Override
            public void onResult(boolean result, JoypleException error) {
                if (result == false) {
                    JoypleLogger.d("[JoypleGPGHelper] PGS sign failed");
                    // Unlike the other games features, a failed sign-in is reported back here, as
                    // GOOGLE_PLAY_ERROR.
                    joypleGPGVideoListener.onResult(false, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
                    return;
                }

                // If the device cannot capture, the caller gets GOOGLE_PLAY_VIDEO_RECORDING_ERROR
                // and no overlay is opened.
                if (!Games.Videos.isCaptureSupported(_playGameApiClient)) {
                    JoypleLogger.d("[JoypleGPGHelper] videoRecording not supported");
                    joypleGPGVideoListener.onResult(false, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_VIDEO_RECORDING_ERROR));
                    return;
                }

                // Opens the capture overlay under 9006; when that activity returns, the listener
                // receives true.
                Intent intent = Games.Videos.getCaptureOverlayIntent(_playGameApiClient);
                ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GPGHELPER_GAME_RECORDING,
                    intent, new ActivityResultHelper.ActivityResultListener() {

                        @Override
                        public void onActivityResult(int resultCode, Intent intent) {
                            if (joypleGPGVideoListener != null) {
                                joypleGPGVideoListener.onResult(true, null);
                            }
                        }
                    }
                );
            }
        });
    }

    /**
     * Takes progress as a percentage and turns it into a Games update. Incremental achievements
     * get an absolute step count, and standard ones are unlocked only at 100 or more. Returns true
     * only when an update call was made.
     */
    private boolean setAchievementValue(String achievementId, double progress,
        Map<String, Achievement> aMap) {
        JoypleLogger.d("[JoypleGPGHelper] Achievement id = %s, progress = %.2f", achievementId,
            progress);
        Achievement a = aMap.get(achievementId);

        if (a != null) {
            JoypleLogger.d("[JoypleGPGHelper] Achievement state " + a.getState());

            try {
                int aType = a.getType();

                if (aType == Achievement.TYPE_INCREMENTAL) {
                    int curSteps = a.getCurrentSteps();
                    int totalSteps = a.getTotalSteps();
                    // Example: with totalSteps 10, progress 37 gives round(3.7) = 4 steps, and
                    // progress 100 gives 10. curSteps is only logged and does not affect the value
                    // sent.
                    int result = (int) Math.round(progress / 100.0 * totalSteps);

                    // Rounding up to the total below 100 percent would complete the achievement
                    // early, so one step is taken off. Example: totalSteps 10 and progress 96
                    // round to 10, which becomes 9. totalSteps 3 and progress 90 round to 3, which
                    // becomes 2.
                    if (progress < 100 && totalSteps == result) {
                        JoypleLogger.d(
                            "[JoypleGPGHelper] Achievement progress = %.2f, totalSteps = %d, result = %d",
                            progress, totalSteps, result);
                        result -= 1;
                    }

                    JoypleLogger.d(
                        "[JoypleGPGHelper] Achievement curSteps = %d, totalSteps = %d, result = %d",
                        curSteps,
                        totalSteps, result);
                    // setSteps sends an absolute count, not an increment, so repeating the same
                    // progress value does not add steps.
                    Games.Achievements.setSteps(_playGameApiClient, achievementId, result);

                    return true;
                } else {
                    // Standard achievements have no partial state. Example: progress 99.5 only
                    // logs, while 100 or more unlocks.
                    if (progress >= 100) {
                        JoypleLogger
                            .d("[JoypleGPGHelper] progress " + progress + "interpreted as UNLOCK");
                        Games.Achievements.unlock(_playGameApiClient, achievementId);

                        return true;
                    } else {
                        JoypleLogger
                            .d("[JoypleGPGHelper] Progress " + progress + "not enough to unlock");
                    }
                }

            } catch (Exception ex) {
            }
        }
        // Also reached when the ID is absent from the loaded map, and after any exception in the
        // branches above.
        return false;
    }

    /**
     * Status 0 builds the full quest object with a nested "milestone" object. Any other status
     * gives only {"status": result}. JSON errors are logged, and whatever was built so far is
     * returned.
     */
    private JSONObject convertQuestToJSONObject(int result, Quest q, Milestone m) {
        JSONObject questObject = new JSONObject();
        JSONObject milestoneObject = new JSONObject();
        try {

            if (result == 0) {
                questObject.put("status", 0);
                questObject.put("id", q.getQuestId());
                questObject.put("name", q.getName());
                questObject.put("description", q.getDescription());
                questObject.put("bannerurl", q.getBannerImageUri().toString());
                questObject.put("iconurl", q.getIconImageUri().toString());
                questObject.put("starttime", q.getStartTimestamp());
                questObject.put("expirationtime", q.getEndTimestamp());
                questObject.put("acceptedtime", q.getAcceptedTimestamp());
                questObject.put("state", q.getState());

                // A claimed milestone passed in takes priority. Otherwise the quest's current
                // milestone describes its progress.
                Milestone milestone = (m != null) ? m : q.getCurrentMilestone();
                milestoneObject.put("id", milestone.getMilestoneId());
                milestoneObject.put("eventid", milestone.getEventId());
                milestoneObject.put("questid", q.getQuestId());
                milestoneObject.put("currentcount", milestone.getCurrentProgress());
                milestoneObject.put("targetcount", milestone.getTargetProgress());
                // The reward bytes become a string using the platform's default charset.
                String decodingdata = new String(milestone.getCompletionRewardData());
                milestoneObject.put("completionrewarddata", decodingdata);
                milestoneObject.put("milestonestatus", milestone.getState());
                questObject.put("milestone", milestoneObject);
            } else {
                // Used for the -2 paths of the quest calls and the mapped claim codes. The quest
                // and milestone arguments are ignored here.
                questObject.put("status", result);
            }
        } catch (JSONException e) {
            JoypleLogger.d("[JoypleGPGHelper] JSONException =" + e.getMessage());
        }
        return questObject;
    }
}

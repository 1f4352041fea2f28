/*
 * Static entry point that sets up the SDK and fetches server configuration.
 * configureWithGlobalGameInfo stores the application context and fills GameInfoManager,
 * DeviceUtilsManager and the language; requestGlobalServerInfo then asks the branch URL for server
 * addresses, writes them into GalvanoConfig and chains requestKeyInfo, which stores web view
 * rotation settings and CryptUtil values. requestKeyInfo, getCommunityUrl and getPolicyURL build
 * their URLs from the common server stored by that step, so they need it to have run first. A
 * lazily created singleton holds per-process session values such as the logged-in user key and the
 * language.
 */
package com.galvano.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.http.RequestRunner;
import com.galvano.android.utils.CryptUtil;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.webview.JoypleWebViewListener;

import org.json.JSONObject;

public class Galvano {
    private static final String TAG = "[Galvano]";
    /**
     * Process-wide context, written once by initializeContext and read through getStaticContext;
     * volatile so a value written on one thread is seen by others.
     */
    public volatile static Context sContext;


    /**
     * Fully qualified class name that showWebview loads by reflection, so if that class is renamed
     * or removed, each call with a URL ends in a caught ClassNotFoundException.
     */
    public static final String JOYPLE_WEBVIEW_ACTIVITY = "com.galvano.platform.webview.JoypleWebViewActivity";
    /**
     * Bundle keys under which showWebview passes the loading-bar flag, URL and title to the
     * launched activity.
     */
    public static final String JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY = "joyple_webview_enable_loading_bar";
    public static final String JOYPLE_WEBVIEW_URL_PARAM_KEY = "joyple_webview_url";
    public static final String JOYPLE_WEBVIEW_TITLE_PARAM_KEY = "joyple_webview_title";


    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialization gives thread-safe one-time creation without locking.
     */
    private static final class GalvanoHolder {
        public static final Galvano instance = new Galvano();
    }

    public static Galvano getInstance() {
        return GalvanoHolder.instance;
    }

    /**
     * Call this before the request methods: until it runs, GameInfoManager returns game code -1
     * and an empty game version, and the branch request would send those. The context is stored
     * before the managers are initialized, and the device language is looked up only after
     * LanguageDataAdapter is ready.
     */
    public static void configureWithGlobalGameInfo(final Context context, final String clientSecretKey, final int gameCode, final GameInfoManager.Market market, LogLevel logLevel) {
        Log.i(TAG, "JOYPLE AOS SDK VERSION : " + GalvanoConfig.JOYPLE_SDK_VERSION);
        Galvano.setLogLevel(logLevel);
        Galvano.getInstance().initializeContext(context);
        GameInfoManager.getInstance().initialize(gameCode, GameInfoManager.Publisher.GALVANO, market, clientSecretKey, context);
        DeviceUtilsManager.getInstance().initialize(context);
        LanguageDataAdapter.getInstance().initialize();

        // isEmpty also covers null, so a language set earlier through setJoypleLanguage survives
        // this call; only a missing one is replaced by the device language.
        if(TextUtils.isEmpty(Galvano.getInstance().getJoypleLanguage())) {
            Galvano.getInstance().setJoypleLanguage(DeviceUtilsManager.getDeviceLanguage(context));
        }
    }

    /**
     * Fetches server addresses from branchURL and stores them in GalvanoConfig before the caller
     * is told, so the caller may use them at once.
     */
    public static void requestGlobalServerInfo(
            final String branchURL, final GalvanoEventReceiver receiver) {

        // Wraps the caller's receiver so the addresses are stored first. optString yields an empty
        // string for any missing key, so an absent address reaches its GalvanoConfig setter as an
        // empty string.
        final GalvanoEventReceiver wrappedCallback = new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject jsonObject) {
                String account_server = jsonObject.optString("account");
                String content_server = jsonObject.optString("content");
                String sys_server = jsonObject.optString("sys");
                String bill_server = jsonObject.optString("bill");
                String push_server = jsonObject.optString("push");

                String game_server = jsonObject.optString("game_server");
                String game_cdn = jsonObject.optString("game_cdn");

                GalvanoConfig.setAccountServer(account_server);
                GalvanoConfig.setContentsServer(content_server);
                GalvanoConfig.setCommonServer(sys_server);
                GalvanoConfig.setBillingServer(bill_server);
                GalvanoConfig.setPushServer(push_server);

                GalvanoConfig.setGameServer(game_server);
                GalvanoConfig.setGameCdn(game_cdn);

                // requestKeyInfo reads getCommonServer, so the setters above have to come before
                // it. It is started only after receiver.onSuccessEvent returns, so the caller's
                // callback runs before the CryptUtil values and web view orientations from the key
                // response are set.
                receiver.onSuccessEvent(event, jsonObject);

                // Key info is requested only when a client secret was configured; the results are
                // stored by the wrapper inside requestKeyInfo, and the receiver given here ignores
                // both outcomes.
                String clientSecret = Galvano.getClientSecret();
                if(!ObjectUtils.isEmpty(clientSecret)) {
                    Galvano.requestKeyInfo(clientSecret, new GalvanoEventReceiver() {
                        @Override
                        public void onSuccessEvent(GalvanoEvent event, JSONObject jsonObject) {
                        }

                        @Override
                        public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {

                        }
                    });
                }
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                JoypleLogger.d(TAG + "requestGlobalServerInfo onFailedEvent = %s, response = %s", event.name(), errorMessage);
                receiver.onFailedEvent(event, errorCode, errorMessage);
            }
        };


        JoypleLogger.d(TAG + "Request to branch server");
        JoypleLogger.d(TAG + "gcode : %d, udid : %s, mcc : %s, lan : %s, game_ver : %s",
                GameInfoManager.getInstance().getGameCode(), DeviceUtilsManager.getInstance().getDeviceId(),
                DeviceUtilsManager.getInstance().getMcc(), Galvano.getInstance().getJoypleLanguage(), GameInfoManager.getInstance().getGameVer());

        // Sends gcode, udid, mcc, lan and game_ver as GET parameters, all taken from state that
        // configureWithGlobalGameInfo sets up.
        final AbstractRequest.Builder builder =
                new AbstractRequest.Builder(branchURL)
                        .method(HttpMethod.GET)
                        .addParameters("gcode", GameInfoManager.getInstance().getGameCode())
                        .addParameters("udid", DeviceUtilsManager.getInstance().getDeviceId())
                        .addParameters("mcc", DeviceUtilsManager.getInstance().getMcc())
                        .addParameters("lan", Galvano.getInstance().getJoypleLanguage())
                        .addParameters("game_ver", GameInfoManager.getInstance().getGameVer());

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.GLOBAL_ACCESS_BRANCH,
                GalvanoEvent.GLOBAL_ACCESS_BRANCH_FAILED}, wrappedCallback));
    }

    /**
     * Posts the client secret as parameter c to the common server's /key/info path; the URL is
     * built at call time from whatever getCommonServer returns, so requestGlobalServerInfo must
     * have stored it.
     */
    public static void requestKeyInfo(final String clientSecret, GalvanoEventReceiver receiver) {

        GalvanoEventReceiver wrappedCallback = new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject jsonObject) {
                // Values are read with optString and optInt, so a missing i or k becomes an empty
                // string and a missing t or rotation key becomes 0, which is then passed on as-is.
                String i = jsonObject.optString("i");
                String k = jsonObject.optString("k");
                int t = jsonObject.optInt("t");
                int webviewOrientation = jsonObject.optInt("webview_rotation");
                int helpdeskWebviewOrientationInt = jsonObject.optInt("helpdesk_webview_rotation");

                GalvanoConfig.setWebviewOrientation(JoypleScreenOrientation.findByJoypleScreenValue(webviewOrientation));
                GalvanoConfig.setHelpdeskWebviewOrientation(JoypleScreenOrientation.findByJoypleScreenValue(helpdeskWebviewOrientationInt));


                // CryptUtil.gKey is a static field, so these values are shared process-wide and
                // replaced by each key response; they are set before the receiver runs so it can
                // rely on them.
                CryptUtil.setIvkey(i);
                CryptUtil.useEncryptType(t);
                CryptUtil.gKey = k;

                receiver.onSuccessEvent(event, jsonObject);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                JoypleLogger.d(TAG + "requestKeyInfo onFailedEvent = %s, response = %s", event.name(), errorMessage);
                receiver.onFailedEvent(event, errorCode, errorMessage);
            }
        };

        JoypleLogger.d(TAG + "Request to requestKeyInfo");
        String requestKeyURL = GalvanoConfig.getCommonServer() + "/key/info";

        final AbstractRequest.Builder builder =
                new AbstractRequest.Builder(requestKeyURL)
                        .method(HttpMethod.POST)
                        .addParameters("c", clientSecret);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.KEY_INFO_SUCCESS,
                GalvanoEvent.KEY_INFO_FAILED}, wrappedCallback));

    }

    /**
     * Builds a GET URL by appending the game code and the currently stored language to the common
     * server address; the parsed response is passed to the receiver unchanged after logging.
     */
    public static void getCommunityUrl(final GalvanoEventReceiver receiver) {
        String requestCommunityUrl = GalvanoConfig.getCommonServer() + "/community/url?gcode=" + Galvano.getGameCode() + "&lan=" + Galvano.getInstance().getJoypleLanguage();
        final AbstractRequest.Builder builder =
                new AbstractRequest.Builder(requestCommunityUrl)
                        .method(HttpMethod.GET);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);

        runner.call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.GET_COMMUNITY_URL,
                GalvanoEvent.GET_COMMUNITY_URL_FAILED}, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject jsonObject) {
                // The null check only guards the log line; the receiver still gets the null
                // object.
                JoypleLogger.d(TAG + "getCommunityUrl onSuccessEvent : " + (jsonObject == null ? "" : jsonObject.toString()));
                receiver.onSuccessEvent(event, jsonObject);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                JoypleLogger.d(TAG + "getCommunityUrl onFailedEvent  errorCode = %d, errorMessage = %s",
                        errorCode, errorMessage);
                receiver.onFailedEvent(event, errorCode, errorMessage);
            }
        }));
    }

    /**
     * Unlike getCommunityUrl, the language comes from the lang argument rather than the stored
     * language, and the device mcc is added as a third query parameter.
     */
    public static void getPolicyURL(String lang, final GalvanoEventReceiver receiver) {

        String requestPolicyUrl = GalvanoConfig.getCommonServer() + "/policy/info?gcode=" + Galvano.getGameCode() + "&lan=" + lang + "&mcc=" + DeviceUtilsManager.getInstance().getMcc();
        final AbstractRequest.Builder builder =
                new AbstractRequest.Builder(requestPolicyUrl)
                        .method(HttpMethod.GET);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);

        runner.call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.GET_POLICY_URL,
                GalvanoEvent.GET_POLICY_URL_FAILED}, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject jsonObject) {
                JoypleLogger.d(TAG + "getPolicyUrl onSuccessEvent : " + (jsonObject == null ? "" : jsonObject.toString()));
                receiver.onSuccessEvent(event, jsonObject);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                JoypleLogger.d(TAG + "getPolicyUrl onFailedEvent  errorCode = %d, errorMessage = %s",
                        errorCode, errorMessage);

                receiver.onFailedEvent(event, errorCode, errorMessage);
            }
        }));
    }

    /**
     * Shorthand that shows the loading bar.
     */
    public static void showWebview(final Activity activity, String webViewUrl, final JoypleWebViewListener listener){
        Galvano.showWebview(activity, true, webViewUrl, listener);
    }

    /**
     * Shorthand that passes an empty title.
     */
    public static void showWebview(final Activity activity, boolean enableLoadingBar, String webViewUrl, final JoypleWebViewListener listener){
        Galvano.showWebview(activity, enableLoadingBar, webViewUrl, "", listener);
    }

    /**
     * Does nothing when the URL is null or empty, and in that case the listener is never called.
     */
    public static void showWebview(final Activity activity, boolean enableLoadingBar, String webViewUrl, String title, final JoypleWebViewListener listener){

        if(!TextUtils.isEmpty(webViewUrl)){
            try {
                Intent intent = new Intent(activity,
                        Class.forName(Galvano.JOYPLE_WEBVIEW_ACTIVITY));

                Bundle data = new Bundle();
                data.putBoolean(Galvano.JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY, enableLoadingBar);
                data.putString(Galvano.JOYPLE_WEBVIEW_URL_PARAM_KEY, webViewUrl);
                data.putString(Galvano.JOYPLE_WEBVIEW_TITLE_PARAM_KEY, title);

                intent.putExtras(data);

                // 15013 is the request code handed to ActivityResultHelper together with the
                // listener that reacts to the result.
                ActivityResultHelper.startActivityForResult(activity,  15013, intent,
                        new ActivityResultHelper.ActivityResultListener() {
                            @Override
                            public void onActivityResult(int resultCode, Intent data) {
                                // CLOSE_VIEW is sent whatever the result code, so the listener
                                // cannot tell a cancelled activity from a normal close.
                                if(listener != null) {
                                    listener.onReceiveEvent(JoypleWebViewListener.WebViewEvent.CLOSE_VIEW);
                                }
                            }
                        });

            } catch (ClassNotFoundException e) {
                // If the activity class cannot be loaded, the error is only printed: nothing is
                // launched and the listener never hears back.
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns null until configureWithGlobalGameInfo has been called with a non-null context.
     */
    public static Context getStaticContext() {
        return sContext;
    }

    public static void setLogLevel(LogLevel logLevel) {
        GalvanoLogger.setLogLevel(logLevel);
    }

    public static String getClientSecret() {
        return GameInfoManager.getInstance().getClientSecret();
    }

    public static int getGameCode() {
        return GameInfoManager.getInstance().getGameCode();
    }

    /**
     * These static wrappers delegate to GameInfoManager; the market getters go through its
     * marketInfo object, which stays null until configuration, so calling them earlier throws
     * NullPointerException.
     */
    public static int getMarketCode() {
        return GameInfoManager.getInstance().getMarketCode();
    }


    public static GameInfoManager.Market getMarket() {
        return GameInfoManager.getInstance().getMarket();
    }

    public static boolean getMarketConsumable() {
        return GameInfoManager.getInstance().getMarketConsumable();
    }

    public static IMarketInfo.BillingType getBillingType() {
        return GameInfoManager.getInstance().getBillingType();
    }

    /**
     * Per-instance settings on the singleton, with defaults that apply until their setters run:
     * release mode on, empty user key and language, _isChina false and an empty player id.
     */
    private boolean _isOneStoreIapReleaseMode = true;
    private String _loginedUserKey = "";
    private String _joypleLanguage = "";
    private boolean _isChina = false;

    private String _kakaoPlayerId = "";

    public void setIsOneStoreIapReleaseMode(boolean isRelease){
        _isOneStoreIapReleaseMode = isRelease;
    }

    public void setChinaBuild(boolean isChina) {
        this._isChina = isChina;
    }

    public boolean isChinaBuild() { return this._isChina; }


    public boolean isOneStoreIapReleaseMode(){
        return _isOneStoreIapReleaseMode;
    }

    /**
     * Null is stored as an empty string, so getLoginedUserKey never returns null.
     */
    public void setLoginedUserKey(String userKey){
        _loginedUserKey = userKey == null ? "" : userKey;
    }

    public String getLoginedUserKey(){
        return _loginedUserKey;
    }

    /**
     * Unlike setLoginedUserKey, null is stored as-is; configureWithGlobalGameInfo treats null and
     * empty alike when deciding whether to fill in the device language.
     */
    public void setJoypleLanguage(String joypleLanguage){
        this._joypleLanguage = joypleLanguage;
    }

    public String getJoypleLanguage() {
        return this._joypleLanguage;
    }

    public void setKakaoPlayerId(String kakaoPlayerId) {
        this._kakaoPlayerId = kakaoPlayerId;
    }

    public String getKakaoPlayerId() {
        return this._kakaoPlayerId;
    }

    /**
     * Initialize internal variables using specified application context.
     */
    private void initializeContext(Context appContext) {
        JoypleLogger.d(TAG + "applicationContext start");


        // Only the first non-null context is kept; later calls leave sContext unchanged even when
        // given a different context.
        if (appContext != null && Galvano.sContext == null){
            // The application context is preferred so the static field does not keep an Activity
            // alive; the passed context is used only if getApplicationContext returns null.
            Context ctx = appContext.getApplicationContext();
            if(ctx != null) {
                JoypleLogger.d(TAG + "applicationContext not null");
            } else {
                JoypleLogger.d(TAG + "applicationContext is null");
                ctx = appContext;
            }


            Galvano.sContext = ctx;
        }

    }
}

/*
 * Exposes static entry points that Unity calls to configure the SDK, ask the platform for server
 * and policy data, open a webview, and read or set language and device values. Asynchronous
 * answers go back to Unity through UnitySendObject, keyed by the caller's callback ID, with 1
 * passed on success paths and 0 plus the error code and message on failure paths. Init registers a
 * purchases-updated broadcast receiver that raises a promotion status on JoypleStatusManager.
 * SetNativeEventReceiver subscribes once to that manager and turns each status into a named event
 * for Unity. The instance lifecycle overrides forward activity events to the account and billing
 * helpers, and onDestroy unregisters the receiver so that a later Init can register it again.
 */
package com.galvano.platform.unity.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleStatusManager;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.push.JoyplePushService;
import com.galvano.platform.unity.UnityCommon;
import com.galvano.platform.unity.UnitySendObject;
import com.galvano.platform.webview.JoypleWebViewListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CommonPlugin extends UnityCommon {
    private static final String PROMOTION_INTENT_FILTER = "com.android.vending.billing.PURCHASES_UPDATED";
    /**
     * Set by Init and unregistered by onDestroy; it is not cleared afterwards, so it keeps
     * pointing at the last receiver that was registered.
     */
    static BroadcastReceiver gBroadcastReceiver = null;

    /**
     * Guards receiver registration in Init. It is reset only when onDestroy manages to unregister
     * the receiver, so a failed unregister leaves it true and no new receiver is registered.
     */
    static boolean gInitialized = false;
    private static final String TAG = "[JoypleUnitPlugin]";
    /**
     * Flips to true on the first SetNativeEventReceiver call and is never reset. Later calls add
     * no callback, so status events keep going to the first callback ID for the life of the
     * process.
     */
    private static AtomicBoolean _addJoypleStatus = new AtomicBoolean();

    /**
     * Lets IabPromotionBroadcastReceiver hand a received broadcast back to code supplied by Init,
     * without the receiver knowing about the status manager.
     */
    public interface IabPromotionListener {
        void onPromotionEvent();
    }

    /**
     * The holder class is initialised on the first call, so the single instance is built lazily;
     * JVM class-initialisation rules make this thread-safe.
     */
    public static CommonPlugin getInstance() {
        return JoypleUnityPluginHolder.instance;
    }

    private static final class JoypleUnityPluginHolder {
        public static final CommonPlugin instance = new CommonPlugin();
    }


    /**
     * Throws before touching the SDK when the secret is empty. Configuration runs on every call,
     * but the receiver is registered only while gInitialized is false. The global game info is
     * configured before Joyple is initialised, and both use the activity that is current at call
     * time.
     */
    public static void Init(String clientSecretKey, int gameCode, int marketCode, int log) {
        if (ObjectUtils.isEmpty(clientSecretKey)) {
            throw new JoypleRuntimeException("Joyple Init Error! Confirm Galvano SDK client secret.");
        }

        // The integer log level and market codes that Unity passes are turned into enums through
        // their valueOf(int) methods before configuration.
        LogLevel level = LogLevel.valueOf(log);
        GameInfoManager.Market market = GameInfoManager.Market.valueOf(marketCode);
        Galvano.configureWithGlobalGameInfo(UnityPlayer.currentActivity, clientSecretKey, gameCode, market, level);
        Joyple.getInstance().initialize(UnityPlayer.currentActivity);
        JoypleLogger.v("[JoypleUnitPlugin]Init ( gameCode : %d, market : %s, log : %s )", gameCode, market.toString(), level.toString());

        // Google Play promotion purchases arrive as a broadcast; register the receiver only once
        if (!gInitialized) {
            IntentFilter filter = new IntentFilter(PROMOTION_INTENT_FILTER);
            // A promotion broadcast becomes the BILLING_GOOGLE_PROMOTION status. If
            // SetNativeEventReceiver has registered its callback, that status reaches Unity as
            // "OnPromotionEvent".
            gBroadcastReceiver = new IabPromotionBroadcastReceiver(new IabPromotionListener() {
                @Override
                public void onPromotionEvent() {
                    JoypleLogger.d("Promotioncall SetNativeEventReceiver!!!");
                    JoypleStatusManager.getInstance().notifyStatus(JoypleStatusManager.Status.BILLING_GOOGLE_PROMOTION);
                }
            });
            // onDestroy unregisters through UnityPlayer.currentActivity. If that is a different
            // activity from the one registered here, the unregister throws and is caught there.
            UnityPlayer.currentActivity.registerReceiver(gBroadcastReceiver, filter);
            gInitialized = true;
        }
    }

    public static void SetNativeEventReceiver(String callbackID) {
        JoypleLogger.v("[JoypleUnitPlugin]SetNativeEventReceiver ( callbackID : %s )", callbackID);
        // The compare-and-set makes exactly one caller add the status callback, even when several
        // calls race.
        if (_addJoypleStatus.compareAndSet(false, true)) {
            JoypleStatusManager.getInstance().addStatusCallback(new JoypleStatusManager.StatusCallback() {

                @Override
                public void notifyStatus(JoypleStatusManager.Status status) {
                    // A status not listed in the switch leaves the map empty, but a message is
                    // still sent with no eventName.
                    Map<String, Object> data = new HashMap<>();
                    switch (status) {
                        case JOYPLE_POLICY_START:
                            data.put("eventName", "OnPolicyStart");
                            break;

                        case JOYPLE_POLICY_SHOW:
                            data.put("eventName", "OnPolicyShow");
                            break;

                        case JOYPLE_POLICY_END:
                            data.put("eventName", "OnPolicyEnd");
                            break;

                        case JOYPLE_AUTH_SHOW:
                            data.put("eventName", "OnAuthShow");
                            break;

                        case BILLING_GOOGLE_PROMOTION:
                            data.put("eventName", "OnPromotionEvent");
                            break;
                    }


                    // One message is sent per status notification, always with result code 1, to
                    // the callback ID captured by the first call.
                    UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 1, true)
                            .methodName("SetNativeEventReceiver(callbackId)")
                            .responseData(data)
                            .logTag(TAG)
                            .build();
                    sendObj.SendUnityMessage();
                }
            });
        }
    }

    public static void RequestJoypleServiceURL(final String callbackID, final String branchURL) {
        JoypleLogger.v("[JoypleUnitPlugin]RequestJoypleServiceURL ( callbackID : %s, branchURL : %s )", callbackID, branchURL);
        // The success path forwards the server's JSON unchanged. The failure path logs the event
        // name and sends code 0 with the response code and message, and no data.
        Galvano.requestGlobalServerInfo(branchURL, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent galvanoEvent, JSONObject data) {
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 1)
                        .methodName("requestGlobalServerInfo(callbackId, branchURL)")
                        .responseData(data)
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }

            @Override
            public void onFailedEvent(GalvanoEvent galvanoEvent, int responseCode, String responseMessage) {
                JoypleLogger.d("[JoypleUnitPlugin]onFailedEvent =%s, code = %d, response = %s", galvanoEvent.name(), responseCode, responseMessage);
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 0)
                        .methodName("requestGlobalServerInfo(callbackId, branchURL)")
                        .errorCode(responseCode)
                        .errorMessage(responseMessage)
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }
        });
    }

    public static void RequestPolicyURL(final String callbackID, final String language) {
        JoypleLogger.v("[JoypleUnitPlugin]RequestPolicyURL ( callbackID : %s, language : %s )", callbackID, language);
        // Same success and failure shape as RequestJoypleServiceURL, with the policy lookup keyed
        // by the language string.
        Galvano.getPolicyURL(language, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent galvanoEvent, JSONObject responseObject) {
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 1)
                        .methodName("GetPolicyURL(callbackId, language)")
                        .responseData(responseObject)
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }

            @Override
            public void onFailedEvent(GalvanoEvent galvanoEvent, int responseCode, String responseMessage) {
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 0)
                        .methodName("GetPolicyURL(callbackId, language)")
                        .errorCode(responseCode)
                        .errorMessage(responseMessage)
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }
        });
    }

    public static void ShowWebviewByUI(final String callbackID, final boolean isEnableLoadingBar, final String url) {
        JoypleLogger.v("[JoypleUnitPlugin]ShowWebviewByUI ( callbackID : %s, isEnableLoadingBar : %s, url : %s )", callbackID, isEnableLoadingBar, url);
        // The listener sends a code 1 message for every WebViewEvent it receives, with no data.
        // Unity therefore gets one identical callback per event and cannot tell which event it
        // was.
        Galvano.showWebview(UnityPlayer.currentActivity, isEnableLoadingBar, url, new JoypleWebViewListener() {
            @Override
            public void onReceiveEvent(WebViewEvent event) {
                UnitySendObject sendObj = new UnitySendObject.Builder(callbackID, 1)
                        .methodName("ShowWebview")
                        .logTag(TAG)
                        .build();
                sendObj.SendUnityMessage();
            }
        });
    }

    public static void SetJoypleLanguage(String languageCode) {
        JoypleLogger.v("[JoypleUnitPlugin]SetJoypleLanguage ( languageCode : %s )", languageCode);
        Galvano.getInstance().setJoypleLanguage(languageCode);
    }

    public static String GetJoypleLanguage() {
        JoypleLogger.v("[JoypleUnitPlugin]GetJoypleLanguage ( )");
        return Galvano.getInstance().getJoypleLanguage();
    }

    public static void SetIsOneStoreIapReleaseMode(boolean isRelease) {
        JoypleLogger.v("[JoypleUnitPlugin]SetIsOneStoreIapReleaseMode ( isRelease : %s )", isRelease);
        Galvano.getInstance().setIsOneStoreIapReleaseMode(isRelease);
    }

    /**
     * The static entry point goes through the singleton because showDialog is an instance method.
     */
    public static void ShowToast(final String message) {
        JoypleLogger.v("[JoypleUnitPlugin]ShowToast ( message : %s )", message);
        getInstance().showDialog(message);
    }

    public static String GetDeviceMCC() {
        JoypleLogger.v("[JoypleUnitPlugin]GetDeviceMCC ( )");
        return DeviceUtilsManager.getMcc(UnityPlayer.currentActivity);
    }

    public static String GetDeviceLanguage() {
        JoypleLogger.v("[JoypleUnitPlugin]GetDeviceLanguage ( )");
        return DeviceUtilsManager.getDeviceLanguage(UnityPlayer.currentActivity);
    }

    public static String GetDeviceId() {
        JoypleLogger.v("[JoypleUnitPlugin]GetDeviceId ( )");
        return DeviceUtilsManager.getJoypleDeviceId(UnityPlayer.currentActivity);
    }

    public static String GetDeviceModel() {
        JoypleLogger.v("[JoypleUnitPlugin]GetDeviceModel ( )");
        // Returns a static field of DeviceUtilsManager rather than querying the activity, unlike
        // the other device getters.
        return DeviceUtilsManager.DEVICE_MODEL;
    }

    public static void SetChinaBuild(boolean enable) {
        JoypleLogger.v("[JoypleUnitPlugin]SetChinaBuild ( enable : %s )", enable);
        Galvano.getInstance().setChinaBuild(enable);
    }

    private void showDialog(final String message) {
        // Unity calls from its own thread; the toast is made on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // LENGTH_SHORT is fixed here; Unity cannot choose the toast duration.
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Push service set-up starts when the plugin is created. The empty callback means a failed
        // initialisation is neither logged nor reported to Unity.
        JoyplePushService.getInstance().initialize(UnityPlayer.currentActivity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to the helper with Unity's current activity.
        JoypleActivityHelper.getInstance().onActivityResult(UnityPlayer.currentActivity, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are routed like activity results, with the current Unity activity
        // supplied to the helper.
        JoypleActivityHelper.getInstance().onRequestPermissionsResult(UnityPlayer.currentActivity, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume(Activity activity) {
        // The account helper is resumed before the billing service; onPause keeps the same order.
        JoypleActivityHelper.getInstance().onResume(activity);
        GalvanoIabService.getInstance().onResume();
    }

    @Override
    public void onPause() {
        JoypleActivityHelper.getInstance().onPause();
        GalvanoIabService.getInstance().onPause();
    }

    @Override
    public void onDestroy() {
        // The billing service is stopped before the receiver is unregistered. The catch handles a
        // receiver that was never registered or was already unregistered on this activity, and in
        // that case gInitialized stays true.
        BillingPlugin.stopService();
        if (gBroadcastReceiver != null) {
            try {
                UnityPlayer.currentActivity.unregisterReceiver(gBroadcastReceiver);
                gInitialized = false;
            } catch (IllegalArgumentException e) {
                JoypleLogger.d("[JoypleUnitPlugin], %s", e.getMessage());
            }
        }
    }


    /**
     * Reacts to every broadcast that matches the filter given at registration and ignores the
     * intent's contents.
     */
    static class IabPromotionBroadcastReceiver extends BroadcastReceiver {
        private final IabPromotionListener mListener;

        public IabPromotionBroadcastReceiver(IabPromotionListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            JoypleLogger.d("onReceive !!!");
            mListener.onPromotionEvent();
        }
    }

}

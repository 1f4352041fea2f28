/*
 * Keeps one shared push service that registers the device with a messaging provider and then
 * manages push settings on a server over HTTP. initialize records a lifecycle tracker once, stores
 * the app context, the init callback and a result receiver, then uses Build.MANUFACTURER to choose
 * Amazon ADM or Google GCM. GCM registration runs in a job intent service and comes back through
 * the receiver to onReceiveResult, which stores the id and reports to the init callback on the
 * main thread. requestRegisterPushToken sets the flag that status updates and message sends check,
 * and each server call turns its response into a success or failure event for the caller's
 * callback.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.http.RequestRunner;
import com.galvano.android.utils.ApplicationUtils;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.push.gcm.JoypleGCMRegistrationJobIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the receiver interface so the RegistrationResultReceiver created in initialize can
 * hand registration outcomes to onReceiveResult.
 */
public class JoyplePushService implements RegistrationResultReceiver.IRegistrationReceiver {
    private static final String TAG = "[JoyplePushService] ";

    /**
     * requestUpdatePushStatus accepts only PUSH_OFF and PUSH_ON; any other int fails with -500
     * before a request is sent.
     */
    public static final int PUSH_OFF = 0;
    public static final int PUSH_ON = 1;

    public static final String PROPERTY_SERVICE_TAG = "service_tag";
    /**
     * Bundle key that onReceiveResult reads the registration id from.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Intent extra key that carries the sender id to the registration job service.
     */
    public static final String PROPERTY_GCM_ID = "com.galvano.platform.push.gcm_id";

    /**
     * Static and set with compareAndSet, so lifecycle callbacks are registered with the
     * Application at most once, even across repeated or concurrent initialize calls.
     */
    private static AtomicBoolean REGISTER_ACTIVITY_LIFECYCLED = new AtomicBoolean(false);

    /**
     * Replaced only when initialize gets past the _receiverRegistered guard; never cleared, so
     * each later registration result invokes the same callback again.
     */
    JoypleResultCallback<Void> _initCallback;
    /**
     * Guards initialize against running twice; the GCM failure paths set it back to false so a
     * later initialize can retry, while the ADM path leaves it true.
     */
    private boolean _receiverRegistered = false;
    /**
     * Set by either requestRegisterPushToken form and checked by requestUpdatePushStatus and
     * requestSendMessage; the one-argument form resets it if no id is known.
     */
    private boolean _pushAvailable = false;
    Context _context;
    private RegistrationResultReceiver _receiver;
    private String _gcmSenderId = "";
    /**
     * Empty until a provider id arrives; while empty, getRegistrationID returns null and the
     * one-id requestRegisterPushToken fails.
     */
    private String _registrationId = "";
    private ADM _amazonDeviceMessaging;
    /**
     * Stays null until the first initialize, so isForeground reports false before then.
     */
    private JoypleAppStatus _appStatus = null;

    /**
     * The holder class is initialized on first access, which builds the single instance lazily and
     * thread-safely through JVM class initialization.
     */
    public static JoyplePushService getInstance() {
        return JoyplePushServiceHolder.instance;
    }

    /**
     * @brief Generate registration instance
     */
    public void initialize(Activity activity, JoypleResultCallback<Void> initCallback) {
        if (REGISTER_ACTIVITY_LIFECYCLED.compareAndSet(false, true)) {
            _appStatus = new JoypleAppStatus();
            activity.getApplication().registerActivityLifecycleCallbacks(_appStatus);
        }

        // If already registered, the call does nothing and its initCallback is never invoked.
        if (!_receiverRegistered) {
            _initCallback = initCallback;
            // Keeps the application context so stored state does not depend on the activity's
            // lifetime.
            _context = activity.getApplicationContext();
            // new Handler() binds to the calling thread's Looper, so initialize must run on a
            // thread that has one, and receiver results are delivered there.
            _receiver = new RegistrationResultReceiver(new Handler());
            _receiver.setReceiver(this);
            _receiverRegistered = true;

            // ADM service
            if (Build.MANUFACTURER.equals("Amazon")) {
                // The ADM path calls initCallback only when it has to register: JoyplePushReceiver
                // hands the new id back to onReceiveResult.
                startADMService();
            }
            // GCM Service
            else {
                // startGCMService reads _gcmSenderId, so the sender id must be set before this
                // point; setGcmSenderId does that.
                startGCMService();
            }
        }
    }

    /**
     * @brief push설정시 BigImage로 표시되는 radio버튼 이미지와 타이틀 앞에 표시되는 smallIcon을 변경할때 설정
     */
    public void setNotificationIconStyle(Context context, String smallIcon, String largeIcon) {
        JoypleSharedPreferenceManager.setNotificationIconName(context, smallIcon, largeIcon);
    }

    /**
     * Ignores results until initialize has created _receiver; result codes other than the three
     * handled below do nothing.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (_receiver != null) {
            if (resultCode == Activity.RESULT_OK) {
                JoypleLogger.d(TAG + "Registration is RESULT_OK");
                _registrationId = resultData.getString(JoyplePushService.PROPERTY_REG_ID);
                doSuccessCallback();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                JoypleLogger.d(TAG + "Registration from GCM RESULT_CANCELED.");
                doErrorCallback("Registration from GCM RESULT_CANCELED.");
            }

            // This is a separate if, but RESULT_FIRST_USER differs from RESULT_OK and
            // RESULT_CANCELED, so at most one branch runs per result.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                JoypleLogger.d(TAG + "Registration from GCM was null or empty.");
                doErrorCallback("Registration from GCM was null or empty.");
            }
        }
    }

    /**
     * @brief Set the GCM sender id and initialize the push service
     */
    public void setGcmSenderId(Activity activity, String gcmSenderId) {
        // Stored before initialize so startGCMService can read it; if initialize already succeeded
        // earlier, the call only updates the field and no new registration starts.
        _gcmSenderId = gcmSenderId;

        // This callback only logs the outcome, so callers of setGcmSenderId get no success or
        // failure signal.
        initialize(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (result.isSuccess()) {
                    JoypleLogger.d(TAG + "Joyple Push initialize Success");
                } else {
                    JoypleLogger.d(TAG + "Joyple Push initialize Fail.. Message : %s", result.getErrorMessage());
                }
            }
        });
    }

    public boolean isForeground() {
        boolean isForeground = false;

        if (_appStatus != null) {
            isForeground = _appStatus.isForeground();
        } else {
            JoypleLogger.d(TAG + "AppStatus is null");
        }

        return isForeground;
    }

    /**
     * Returns true only if the Google library exists, Play services report SUCCESS, the three
     * permissions pass, and some receiver handles the C2DM RECEIVE intent for this package.
     */
    private boolean isGCMAvailableServices(Context context) {
        boolean result = false;
        if (ApplicationUtils.existsGoogleLib()) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            
            // Check google play service version
            int serviceStatus = googleAPI.isGooglePlayServicesAvailable(_context);
            if (serviceStatus == ConnectionResult.SUCCESS) {
                PackageManager packageManager = context.getPackageManager();

                // Check Permissions
                List<String> validPermissions = new ArrayList<String>();
                validPermissions.add("android.permission.VIBRATE");
                // Per-app permission name built from the package, e.g. "com.example.game" gives
                // "com.example.game.permission.C2D_MESSAGE".
                validPermissions.add(context.getPackageName() + ".permission.C2D_MESSAGE");
                validPermissions.add("com.google.android.c2dm.permission.RECEIVE");
                boolean checkPermissionsResult = DeviceUtilsManager.isValidPermissions(context, validPermissions);
                JoypleLogger.d(TAG + "CheckPermissionsResult : " + checkPermissionsResult);

                if(checkPermissionsResult) {
                    Intent regIntent = new Intent("com.google.android.c2dm.intent.RECEIVE");
                    // Adding the package name as the category limits the query to receivers that
                    // declare this app's category.
                    regIntent.addCategory(context.getPackageName());

                    JoypleLogger.d(TAG + "Check Receiver : " + regIntent);
                    // At least one matching broadcast receiver must be declared; an empty list
                    // leaves result false.
                    List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(regIntent, 0);
                    if (!receivers.isEmpty()) {
                        JoypleLogger.d(TAG + "Push BroadcastReceiver: " + receivers.get(0).activityInfo.toString());
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private void startGCMService() {
        if (!isGCMAvailableServices(_context)) {
            JoypleLogger.d(TAG + "GCM service is not available!");
            doErrorCallback("GCM service unavailable.");
            // Reset so a later initialize call can try registration again.
            _receiverRegistered = false;
        } else {
            if (TextUtils.isEmpty(_gcmSenderId)) {
                // An empty or null sender id fails here, after the availability check has already
                // passed.
                doErrorCallback("GCM SenderId is null");
                _receiverRegistered = false;
                return;
            }

            Class<? extends Service> intentService = JoypleGCMRegistrationJobIntentService.class;

            Intent intent = new Intent(_context, intentService);
            // The job service gets the receiver itself and reports the outcome through it, which
            // arrives in onReceiveResult on the Handler's thread.
            intent.putExtra(RegistrationResultReceiver.TAG, _receiver);
            intent.putExtra(JoyplePushService.PROPERTY_GCM_ID, _gcmSenderId);
            JoypleGCMRegistrationJobIntentService.enqueueWork(_context, intent);
        }
    }

    /**
     * Copies the callback to a final local for the Runnable and posts to the main looper, so the
     * init result always arrives on the main thread whichever thread produced it.
     */
    private void doSuccessCallback() {
        if (_initCallback != null) {
            final JoypleResultCallback<Void> callback = _initCallback;

            Handler handler = new Handler(_context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(JoypleResult.getSuccessResult());
                }
            });
        }
    }

    private void doErrorCallback(final String errorMessage) {
        if (_initCallback != null) {
            final JoypleResultCallback<Void> callback = _initCallback;

            Handler handler = new Handler(_context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Every failure this class creates itself uses code -500; server failures pass
                    // through the server's own code.
                    callback.onResult(JoypleResult.getFailResult(-500, errorMessage));
                }
            });
        }
    }

    /**
     * Lighter variant with no context parameter: checks only the Google library and Play services
     * status, not permissions or receivers.
     */
    private boolean isGCMAvailableServices() {
        // Check Google library
        boolean checkGoogleLibrary = ApplicationUtils.existsGoogleLib();
        if (checkGoogleLibrary) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            // Check google play service version
            int serviceStatus = googleAPI.isGooglePlayServicesAvailable(_context);
            if (serviceStatus == ConnectionResult.SUCCESS) {
                return true;
            }
        }

        return false;
    }

    /**
     * Probes for the ADM class by reflection, so a build without the Amazon library gets false
     * instead of failing when ADM is constructed.
     */
    private boolean isADMAvailableServices() {
        boolean result = false;
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            result = true;
        } catch (ClassNotFoundException e) {
            JoypleLogger.e(e, TAG + ", ADM Not Found %s", e.getMessage());
        }

        return result;
    }

    // ADM 서비스를 시작
    private void startADMService() {
        if (isADMAvailableServices()) {
            // Built once and reused on later calls.
            if (_amazonDeviceMessaging == null) {
                _amazonDeviceMessaging = new ADM(_context);
            }

            // On unsupported devices nothing is registered and _registrationId keeps its earlier
            // value.
            if (_amazonDeviceMessaging.isSupported()) {
                _registrationId = _amazonDeviceMessaging.getRegistrationId();
                // An empty id starts asynchronous registration. Its outcome comes back through
                // JoyplePushReceiver to onReceiveResult, which sets _registrationId.
                if (TextUtils.isEmpty(_registrationId)) {
                    _amazonDeviceMessaging.startRegister();
                }
            }
        }
    }

    /**
     * @brief Get RegistrationResultReceiver
     * @return RegistrationResultReceiver instance
     */
    public RegistrationResultReceiver getReceiver() {
        return _receiver;
    }

    public String getGcmSenderId() {
        return _gcmSenderId;
    }

    /**
     * @brief Get RegistrationID instance
     * @return RegistrationID instance(Notification reg instance)
     */
    public RegistrationID getRegistrationID() {
        // Returns null for a null or empty id; the type is chosen by manufacturer again, not by
        // which path stored the id.
        if (ObjectUtils.isEmpty(_registrationId)) {
            return null;
        }

        if (Build.MANUFACTURER.equals("Amazon")) {
            return new RegistrationID(RegistrationID.TYPE.ADM, _registrationId);
        }

        return new RegistrationID(RegistrationID.TYPE.GCM, _registrationId);
    }

    /**
     * @brief Registered to push, generate PushToken
     * @param id     User's unique id
     * @param result Generates instance of event and listener to be called when push token is generated
     */
    public void requestRegisterPushToken(String id, JoypleResultCallback<Void> result) {
        // Set first and then reset if there is no id, so a failed call leaves push unavailable;
        // the failure is reported synchronously on the caller's thread.
        _pushAvailable = true;

        if (TextUtils.isEmpty(_registrationId)) {
            JoypleLogger.d(TAG + "%s", "GCM RegId is NULL!");
            result.onResult(JoypleResult.getFailResult(-500, "GCM regId is NULL."));
            _pushAvailable = false;
            return;
        }

        // Passes the stored provider id as the token to the general form.
        requestRegisterPushToken(id, _registrationId, result);
    }

    /**
     * @brief Registered in push, create push setting
     * @param id      User's unique id
     * @param token   gcm reg key
     */
    public void requestRegisterPushToken(String id, String token, JoypleResultCallback<Void> result) {
        // Unity registers through this form: it too allows push on/off and send.
        _pushAvailable = true;
        JSONObject params = null;

        try {
            params = new JSONObject();
            params.put("uid", id);
            params.put("gcode", Galvano.getGameCode());

            // The device code follows the same manufacturer test used in initialize: 22 for
            // Amazon, 1 for all others.
            if (Build.MANUFACTURER.equals("Amazon")) {
                params.put("device", 22);
            } else {
                params.put("device", 1);
            }

            params.put("token", token);
            // Reads _context, which only initialize sets, so this form expects initialize to have
            // run.
            params.put("mcc", DeviceUtilsManager.getMcc(_context));
            params.put("lan", Galvano.getInstance().getJoypleLanguage());
        } catch (JSONException exception) {
            // no-op
        }

        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_SETTING_API).method(HttpMethod.POST).params(params);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        // The handler maps the server response to the first event on success and the second on
        // failure, and the receiver turns each into the caller's result.
        runner.call(new JoypleNotificationResponseHandler(new GalvanoEvent[] {
            GalvanoEvent.REGISTER_PUSH_TOKEN,
            GalvanoEvent.REGISTER_PUSH_TOKEN_FAILED,
        }, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject extra) {
                result.onResult(JoypleResult.getSuccessResult());
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                result.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
            }
        }));
    }

    /**
     * @brief Unset push setting
     * @param id User's unique id
     */
    public void requestUnregisterPushToken(String id, JoypleResultCallback<Void> result) {
        // Does not check or clear _pushAvailable, so status updates and sends stay allowed after
        // unregistering.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_LOGOUT_API).method(HttpMethod.POST).addParameters("uid", id).addParameters("gcode", Galvano.getGameCode());

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new JoypleNotificationResponseHandler(new GalvanoEvent[] {
            GalvanoEvent.UNREGISTER_PUSH_TOKEN,
            GalvanoEvent.UNREGISTER_PUSH_TOKEN_FAILED,
        }, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject extra) {
                result.onResult(JoypleResult.getSuccessResult());
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                result.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
            }
        }));
    }

    /**
     * @brief Update push on/off status
     * @param id User's unique id
     */
    public void requestUpdatePushStatus(String id, int status, JoypleResultCallback<Void> result) {
        // Requires an earlier requestRegisterPushToken.
        if (!_pushAvailable) {
            JoypleLogger.d(TAG + "Push Serivce is not ready!!!");
            result.onResult(JoypleResult.getFailResult(-500, "Push Serivce is not ready!!!"));
            return;
        }

        // For example, status 2 fails with the message "2 status values is not valid." and no
        // request is made.
        if (status != PUSH_ON && status != PUSH_OFF) {
            result.onResult(JoypleResult.getFailResult(-500, status + " status values is not valid."));
            return;
        }

        // The status picks the on or off endpoint; the token sent is the stored _registrationId,
        // not a token passed to the three-argument register form.
        AbstractRequest.Builder builder = new AbstractRequest.Builder((status == PUSH_ON) ? JoyplePushAPI.GALVANO_PUSH_ON_API : JoyplePushAPI.GALVANO_PUSH_OFF_API).method(HttpMethod.POST).addParameters("uid", id).addParameters("gcode", Galvano.getGameCode()).addParameters("token", _registrationId);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new JoypleNotificationResponseHandler(new GalvanoEvent[] {
            GalvanoEvent.UPDATE_PUSH_STATUS,
            GalvanoEvent.UPDATE_PUSH_STATUS_FAILED,
        }, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject extra) {
                result.onResult(JoypleResult.getSuccessResult());
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                result.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
            }
        }));
    }

    /**
     * @brief send push message
     * @param id   User's unique id
     * @param title    Message title
     * @param message  Message content
     */
    public void requestSendMessage(String id, String title, String message, JoypleResultCallback<Void> result) {
        // Same readiness gate as requestUpdatePushStatus: requestRegisterPushToken must have been
        // called first.
        if (!_pushAvailable) {
            JoypleLogger.d(TAG + "Push Serivce is not ready!!!");
            result.onResult(JoypleResult.getFailResult(-500, "Push Serivce is not ready!!!"));
            return;
        }

        // Sends uid, game code, title and message as POST parameters; no token is included.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.GALVANO_PUSH_EACH_SEND_API).method(HttpMethod.POST).addParameters("uid", id).addParameters("gcode", Galvano.getGameCode()).addParameters("title", title).addParameters("msg", message);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new JoypleNotificationResponseHandler(new GalvanoEvent[] {
            GalvanoEvent.SEND_PUSH_MESSAGE,
            GalvanoEvent.SEND_PUSH_MESSAGE_FAILED,
        }, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject extra) {
                result.onResult(JoypleResult.getSuccessResult());
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                result.onResult(JoypleResult.getFailResult(errorCode, errorMessage));
            }
        }));
    }

    /**
     * Holder idiom: instance is created the first time getInstance touches this class.
     */
    private static final class JoyplePushServiceHolder {
        public static final JoyplePushService instance = new JoyplePushService();
    }

} // end class

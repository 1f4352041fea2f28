package com.galvano.platform.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.Currency;

/**
 * Facade over a Facebook helper that is loaded by reflection. Every public call except init, login,
 * autoLogin and the app events is a silent no-op, or returns an empty string, until init has
 * succeeded; the app events need no sign-in (see activateApp).
 */
public class JoypleFacebookService {

    private static final String TAG = "[JoypleFacebookService] ";
    private static final String FACEBOOK_HELPER_PATH = "com.galvano.platform.idp.facebook.FacebookImpl";

    /**
     *  JoypleFacebookService 인스턴스를 보관하는 Singleton Holder 정의
     */
    private static final  class JoypleFacebookHolder {
        /**
         * The holder idiom creates the instance lazily on the first getInstance call, and class
         * initialization makes that creation thread-safe without locking.
         */
        public static final JoypleFacebookService instance = new JoypleFacebookService();
    }

    /**
     * A non-null value means init succeeded. It is reset to null on every failure path, so
     * checkFacebookInit stays accurate.
     */
    private IFacebookHelper _facebookHelper;

    /**
     * The helper activateApp loads for a game that does not sign in with Facebook: its activateApp
     * sets the app id and starts the SDK itself, so app events work without init.
     */
    private IFacebookHelper _appEventsHelper;

    /**
     * 싱글톤을 얻는다.
     * @return
     */
    public static JoypleFacebookService getInstance() {
        return JoypleFacebookHolder.instance;
    }

    /**
     * 생성자
     */
    private JoypleFacebookService() {
    }

    /**
     * 페이스북 SDK를 초기화 한다.
     */
    public void init(final Activity activity, final JoypleResultCallback<Void> callback) {

        // A repeated init reports success without touching the helper again. The callback always
        // fires exactly once, either synchronously here or from the helper.
        if(checkFacebookInit()) {
            callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        try {
            // Reflection throws here when the Facebook implementation class is not packaged with
            // the app. The catch below turns that into error -515 instead of a crash.
            // The helper is kept only once its init succeeds, so a call made while init is still
            // running does not take it as ready.
            final IFacebookHelper helper = getFacebookHelper();
            helper.init(activity, new JoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {
                    if(!result.isSuccess()) {
                        // Clearing the helper on an asynchronous failure lets a later init retry
                        // from scratch rather than treating a half-initialized helper as ready.
                        _facebookHelper = null;
                        callback.onResult(result);
                        return;
                    }

                    _facebookHelper = helper;
                    callback.onResult(JoypleResult.getSuccessResult());
                }
            });
        } catch (Exception e) {
            // This also catches exceptions thrown synchronously by the helper's own init, which
            // are reported with the same -515 message.
            _facebookHelper = null;
            String errorMsg = "Not Found JoypleFacebook.jar!";
            JoypleLogger.d(TAG + errorMsg);
            callback.onResult(JoypleResult.getFailResult(-515, errorMsg));
        }
    }

    /**
     * 자동 로그인
     * @param activity
     * @param callback
     */
    public void autoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);
                    return;
                }

                // Reached only after init succeeded, so _facebookHelper is non-null here.
                _facebookHelper.autoLogin(activity, callback);
            }
        });
    }

    /**
     * 사용자 로그인을 처리한다.
     * @param activity
     * @param callback
     */
    public void login(final Activity activity, final JoypleResultCallback<Void> callback) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);
                    return;
                }

                _facebookHelper.login(activity, callback);
            }
        });
    }

    /**
     * 사용자의 세션을 만료 시킨다.
     */
    public void expires() {
        // Before a successful init there is no session, so expiring is skipped.
        if(!checkFacebookInit()) { return; }

        _facebookHelper.expires();
    }

    /**
     * 액티비티 결과에 따라 페이스북 onActivityResult 처리를 진행한다.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult (Activity activity,int requestCode, int resultCode, Intent data)
    {
        // Results are forwarded only when a helper exists. Otherwise they are dropped.
        if(!checkFacebookInit()) { return; }

        _facebookHelper.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * 로그인한 사용자의 Facebook userid 를 얻어온다.
     * @return Facebook User ID for the user associated with the current access token
     */
    public String getFacebookUserID() {
        if(!checkFacebookInit()) {
            // An empty string, never null, means the helper is not initialized. Callers cannot
            // tell this apart from a helper that returns empty.
            return "";
        }

        return _facebookHelper.getFacebookUserID();
    }

    /**
     * 로그인한 사용자의 Facebook access token 를 얻어온다.
     * @return Facebook Access Token for the user associated with the current access token
     */
    public String getFacebookAccessToken() {
        if(!checkFacebookInit()) {
            return "";
        }

        return _facebookHelper.getFacebookAccessToken();
    }

    /**
     * 로그인한 사용자의 Facebook Email 를 얻어온다.
     * @return Email of facebook galvano login.
     */
    public String getFacebookEmail() {
        if(!checkFacebookInit()) {
            return "";
        }

        return _facebookHelper.getFacebookEmail();
    }

    public void setIsDebugEnabled(boolean status){
        // The debug switch needs no started SDK, so a helper is loaded for it when none is held.
        IFacebookHelper helper = appEventsHelper() != null ? appEventsHelper() : loadHelper();
        if(helper == null) { return; }

        helper.setIsDebugEnabled(status);
    }

    public void activateApp(Activity activity, String appId){
        if(appEventsHelper() == null) { _appEventsHelper = loadHelper(); }
        if(appEventsHelper() == null) { return; }

        appEventsHelper().activateApp(activity, appId);
    }

    public void logEventWithType(Activity activity, String eventName) {
        // All public overloads funnel into the private boxed variant. A null valueToSum or null
        // parameters means the value was omitted.
        logEventWithType(activity, eventName, null, null);
    }
    public void logEventWithType(Activity activity, String eventName, double valueToSum) {
        // Boxing the primitive lets the shared private method tell "no value" (null) apart from an
        // explicit 0.0.
        logEventWithType(activity, eventName, Double.valueOf(valueToSum), null);
    }
    public void logEventWithType(Activity activity, String eventName, Bundle parameters) {
        logEventWithType(activity, eventName, null, parameters);
    }
    public void logEventWithType(Activity activity, String eventName, double valueToSum, Bundle parameters) {
        logEventWithType(activity, eventName, Double.valueOf(valueToSum), parameters);
    }

    private void logEventWithType(Activity activity, String eventName, Double valueToSum, Bundle parameters) {
        if(appEventsHelper() == null) { return; }

        appEventsHelper().logEventWithType(activity, eventName, valueToSum, parameters);
    }

    public void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency) {
        // A null parameters bundle is passed through to the helper as-is.
        logPurchaseWithType(activity, purchaseAmount, currency,  null);
    }

    public void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        if(appEventsHelper() == null) { return; }

        appEventsHelper().logPurchaseWithType(activity, purchaseAmount, currency, parameters);
    }

    /** The signed-in helper, else the one activateApp loaded, else null. */
    private IFacebookHelper appEventsHelper() {
        return checkFacebookInit() ? _facebookHelper : _appEventsHelper;
    }

    private IFacebookHelper loadHelper() {
        try {
            return getFacebookHelper();
        } catch (Exception e) {
            JoypleLogger.d(TAG + "Not Found JoypleFacebook.jar!");
            return null;
        }
    }

    private boolean checkFacebookInit()
    {
        return (_facebookHelper != null);
    }

    private IFacebookHelper getFacebookHelper() throws Exception {
        // The class is named by a string so this SDK compiles and runs without the Facebook
        // module. The class must have a public no-arg constructor and must implement
        // IFacebookHelper, or a cast exception follows.
        Class<?> facebookClass = Class.forName(FACEBOOK_HELPER_PATH);
        Constructor<?> constructor = facebookClass.getConstructor();
        return (IFacebookHelper)constructor.newInstance();
    }
}

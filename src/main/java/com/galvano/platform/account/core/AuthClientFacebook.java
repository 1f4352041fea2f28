/*
 * A singleton auth client that signs in through the Facebook service and then passes control to
 * the base class's joypleAuthorize or thirdPartyAccountLink. authorize branches on serviceType: 2
 * authorizes with a stored token, 4 links with it, and any other value runs init, a Facebook
 * login, and then either an account check with EULA handling (1) or an account link (3). The token
 * is held in _facebookAccessToken. setExtraData sets it, init clears it, and a successful login
 * refreshes it from the service. getToken prefers the service's current token and falls back to
 * the field. For types 2 and 4, setExtraData has to be called before authorize, because those
 * branches never fetch a token themselves.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.AuthType;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.idp.facebook.JoypleFacebookService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientFacebook extends AuthClient {

    private static final String TAG = "[AuthClientFacebook] ";

    /**
     * Starts as an empty string rather than null, so the TextUtils.isEmpty check in authorize and
     * the fallback in getToken work before any token is set.
     */
    private String _facebookAccessToken = "";

    /**
     * Holder singleton instance
     */
    private static final class AuthClientHolder {
        /**
         * The holder idiom creates the instance on the first getInstance call, and JVM class
         * initialisation makes that creation happen once.
         */
        public static final AuthClientFacebook instance = new AuthClientFacebook();
    }

    /**
     * Returns the singleton instance
     */
    public static AuthClientFacebook getInstance() {
        return AuthClientHolder.instance;
    }
    

    @Override
    public void init(Activity activity, final JoypleResultCallback<AuthClient> callback) {

        // Clearing the token here means a token given through setExtraData is discarded by any
        // authorize path that goes through init.
        _facebookAccessToken = "";

        JoypleFacebookService.getInstance().init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {

                // The success flag is mapped to 1 or 0, the error code and message are copied on
                // both outcomes, and the singleton travels as the result value.
                JoypleResult<AuthClient> ret = new JoypleResult<AuthClient>(result.isSuccess() ? 1 : 0, AuthClientFacebook.getInstance());
                ret.setError(result.getErrorCode(), result.getErrorMessage());

                callback.onResult(ret);
            }
        });
    }
    
    public void setExtraData(Bundle bundle) {
    	// A missing "sns_access_token" key yields an empty string; the bundle itself must not be
    	// null, or getString throws.
    	_facebookAccessToken = bundle.getString("sns_access_token", "");
    }

    @Override
    public void authorize(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {

        // This is checked before showProgress, so a missing callback never leaves a progress
        // indicator on screen.
        if (authorizationCallback == null) {
        	throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
        }

        JoypleLogger.d(TAG + "thidPartyLogin!!");
        
        // The nested callbacks below read this inherited field rather than the parameter, so they
        // see whatever value the most recent authorize call stored.
        _serviceType = serviceType;

        Joyple.getInstance().showProgress(activity);

        // Type 2 authorizes with a token already supplied; an empty token hides the progress and
        // fails.
        if (serviceType == 2) {

			if (!TextUtils.isEmpty(_facebookAccessToken)) {

				joypleAuthorize(activity, authorizationCallback);
			} else {
				Joyple.getInstance().hideProgress();
				authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, new JoypleException("EMPTY_ACCESS_TOKEN"));
			}

		} else if (serviceType == 4) {


            // This branch links with the stored token without init or a Facebook login, and passes
            // the token as it is even when empty.
            thirdPartyAccountLink(activity, _facebookAccessToken);


        } else {

             // idpLink 같으 경우 토큰을 보내줌.

            init(activity, new JoypleResultCallback<AuthClient>() {
                @Override
                public void onResult(JoypleResult<AuthClient> result) {
                    // A failed service init hides the progress and reports ACCESS_FAILED, wrapping
                    // the result's code and message as the API error.
                    if (!result.isSuccess()) {
                        Joyple.getInstance().hideProgress();

                        JoypleException exception = new JoypleException(result.getErrorMessage());
                        exception.setAPIError(JoypleException.getApiErrorJoypleObject(result.getErrorCode(), result.getErrorMessage()));

                        authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                        return;
                    }

                    idpLogin(activity, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            Joyple.getInstance().hideProgress();

                            if (!result.isSuccess()) {

                                // For a type 1 login, a failed Facebook sign-in also expires the
                                // current session before the failure is reported.
                                if (_serviceType == 1) {
                                    doExpiresSession();
                                }

                                JoypleException exception = new JoypleException(result.getErrorMessage());
                                exception.setAPIError(JoypleException.getApiErrorJoypleObject(result.getErrorCode(), result.getErrorMessage()));

                                authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                                return;
                            }

                            // The token is cached so that getToken can still return it if the
                            // service later reports an empty token.
                            _facebookAccessToken = JoypleFacebookService.getInstance().getFacebookAccessToken();

                            if (_serviceType == 1) {

                                final Map<String, Object> parameters = new HashMap<String, Object>();
                                // The account check sends the login type together with the
                                // Facebook email and user id taken from the service after the
                                // login.
                                parameters.put("login_type", getAuthType().getLoginType());
                                parameters.put("email", JoypleFacebookService.getInstance().getFacebookEmail());
                                parameters.put("id", JoypleFacebookService.getInstance().getFacebookUserID());

                                checkAccount(activity, Request.RequestType.COMMON, parameters, new CheckAccountCallback() {
                                    @Override
                                    public void success(JSONObject jsonObject) throws JSONException {
                                        
                                        // getInt throws JSONException when "policy" is missing,
                                        // which is why success declares it; only the value 1 marks
                                        // the EULA as allowed.
                                        if (jsonObject.getInt("policy") == 1) {

                                            Joyple.getInstance().setAllowedEULA(true);
                                        } else {

                                            Joyple.getInstance().setAllowedEULA(false);
                                        }

                                        // When the EULA is ignored, authorization goes ahead
                                        // directly; otherwise it waits for the click-wrap, and any
                                        // event other than SUCCESS_AGREEMENT leaves the callback
                                        // uncalled.
                                        if (Joyple.getInstance().isIgnoreEULA()) {

                                            joypleAuthorize(activity, authorizationCallback);

                                        } else {

                                            Joyple.getInstance().showClickWrap(activity, new GalvanoViewEventListener() {
                                                @Override
                                                public void onReceiveEvent(GalvanoViewEvent event) {

                                                    if (event.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {

                                                        joypleAuthorize(activity, authorizationCallback);
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    // A failed account check is passed to the base class's
                                    // handleException with the same callback.
                                    @Override
                                    public void failed(Response response) {
                                        handleException(response, authorizationCallback);
                                    }
                                });

                            } else if (_serviceType == 3) {

                                // Type 3 links using the token just read from the service. A
                                // serviceType other than 1, 2, 3 or 4 reaches no branch after a
                                // successful login, so only the progress is hidden.
                                thirdPartyAccountLink(activity, JoypleFacebookService.getInstance().getFacebookAccessToken());
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        // Auto login is delegated to the Facebook service without touching the cached token.
        JoypleFacebookService.getInstance().autoLogin(activity, callback);
    }

    @Override
    public void idpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        JoypleFacebookService.getInstance().login(activity, callback);
    }

    @Override
    Map<String, Object> getAccountInfo() {
    	
		Map<String, Object> accountInfoParams = new HashMap<String, Object>();
		// getToken is used here, so the request carries the service's token or, failing that, the
		// cached one.
		accountInfoParams.put("sns_access_token", getToken());
		return accountInfoParams;
    }

    @Override
    AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    @Override
    final void notifySessionStatus() {

        // Records this client's auth type (FACEBOOK) on the Joyple instance; the method is final,
        // so subclasses cannot change it.
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    public void authExpires() {
        // Base-class expiry runs first, then the Facebook service's own state is expired.
        super.authExpires();
        JoypleLogger.d(TAG + "authExpires()");
        JoypleFacebookService.getInstance().expires();
    }

    @Override
    public String getToken() {

        // For example, if the service returns "abc", that is returned; if the service returns ""
        // and the field holds "xyz", "xyz" is returned; if both are empty, "" is returned.
        String facebookToken = JoypleFacebookService.getInstance().getFacebookAccessToken();

        if(TextUtils.isEmpty(facebookToken))
            {facebookToken = _facebookAccessToken;}

        return facebookToken;
    }

    @Override
    String getEmail() {
        // Facebook sign-in carries no email or password here, so both getters return empty
        // strings.
        return "";
    }

    @Override
    String getPwd() {
        return "";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Activity results go to the base class first and are then forwarded to the Facebook
        // service, which needs them to finish its login flow.
        super.onActivityResult(activity, requestCode, resultCode, data);
        JoypleFacebookService.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

}

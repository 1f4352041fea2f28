/*
 * A singleton auth client that signs in through the Google service and then hands off to the base
 * class's joypleAuthorize or thirdPartyAccountLink. Types 2 and 4 act at once on the token stored
 * by setExtraData. Every other type runs init and then idpLogin. After that, type 1 runs an
 * account check with EULA handling, and any other type links the account. idpLogin wraps the
 * Google login so that a successful sign-in caches the id token in _googleAccessToken. getToken
 * prefers the service's id token and falls back to that cache.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.AuthType;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.idp.google.JoypleGoogleService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientGoogle extends AuthClient {

	private final String TAG = "[AuthClientGoogle] ";

	/**
	 * Holds the token from setExtraData or the last successful login; init resets it to empty.
	 */
	private String _googleAccessToken = "";
	
	/**
	 * Holder singleton instance
	 */
	private static final class AuthClientHolder {
		public static final AuthClientGoogle instance = new AuthClientGoogle();
	}

	/**
	 * Returns the singleton instance
	 */
	public static AuthClientGoogle getInstance() {
		return AuthClientHolder.instance;
	}

	@Override
	public void init(Activity activity, final JoypleResultCallback<AuthClient> callback) {

		// Because init clears the field, only types 2 and 4, which skip init, keep a token
		// supplied through setExtraData.
		_googleAccessToken = "";
		
		JoypleGoogleService.getInstance().init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				
				// The success flag becomes 1 or 0, and the error code and message are copied on
				// both outcomes.
				JoypleResult<AuthClient> res = new JoypleResult<AuthClient>(result.isSuccess() ? 1 : 0, AuthClientGoogle.getInstance());
				res.setError(result.getErrorCode(), result.getErrorMessage());
				
				callback.onResult(res);
			}
		});
	}
	
	public void setExtraData(Bundle bundle) {
		// A missing key yields an empty string; the bundle must not be null.
		_googleAccessToken = bundle.getString("sns_access_token", "");
	}

	@Override
	public void authorize(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
		
		if (authorizationCallback == null) {
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
		}

		JoypleLogger.d(TAG + "thidPartyLogin!!");
		
		// As for Facebook, types 2 and 4 use the token supplied through setExtraData, which init
		// would clear; the other types go through init and a Google login.
		_serviceType = serviceType;
		
		Joyple.getInstance().showProgress(activity);

		// Type 2 authorizes without checking that a token was supplied.
		if (serviceType == 2) {
			joypleAuthorize(activity, authorizationCallback);
			return;
		} else if (serviceType == 4) {
			thirdPartyAccountLink(activity, _googleAccessToken);
			return;
		}
		
		init(activity, new JoypleResultCallback<AuthClient>() {
			
			@Override
			public void onResult(JoypleResult<AuthClient> result) {
				// The progress is hidden as soon as init answers and shown again just before the
				// Google login, so each failure path below hides it once.
				Joyple.getInstance().hideProgress();
				
				if (result.isSuccess() == false) {
					JoypleException exception = new JoypleException(result.getErrorMessage());
					exception.setAPIError(JoypleException.getApiErrorJoypleObject(result.getErrorCode(), result.getErrorMessage()));
					
					authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
					return;
				}
				
				Joyple.getInstance().showProgress(activity);
				idpLogin(activity, new JoypleResultCallback<Void>() {
					

					@Override
					public void onResult(JoypleResult<Void> result) {
						Joyple.getInstance().hideProgress();
						
						if (result.isSuccess() == false) {
							JoypleException exception = new JoypleException(result.getErrorMessage());
							exception.setAPIError(JoypleException.getApiErrorJoypleObject(result.getErrorCode(), result.getErrorMessage()));
							
							authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
							return;
						}
						
						// This repeats the caching that the idpLogin wrapper already performs on
						// success.
						_googleAccessToken = JoypleGoogleService.getInstance().getIdToken();
						
						if (_serviceType == 1) {
							
							final Map<String, Object> parameters = new HashMap<String, Object>();
							parameters.put("login_type", getAuthType().getLoginType());
							// Unlike the email sent in the Facebook check, only the login type and
							// the Google user id are sent here.
							parameters.put("id", JoypleGoogleService.getInstance().getUserId());
							
							checkAccount(activity, Request.RequestType.COMMON, parameters, new CheckAccountCallback() {
								
								@Override
								public void success(JSONObject jsonObject) throws JSONException {
									
									// getInt throws JSONException if "policy" is absent; only 1
									// sets the EULA as allowed.
									if (jsonObject.getInt("policy") == 1) {
										
										Joyple.getInstance().setAllowedEULA(true);
									} else {
										
										Joyple.getInstance().setAllowedEULA(false);
									}
									
									// Without the EULA bypass, authorization waits for
									// SUCCESS_AGREEMENT from the click-wrap, and other events
									// leave the callback uncalled.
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
								
								@Override
								public void failed(Response response) {
									handleException(response, authorizationCallback);
								}
							});
							
						} else {
							// Every serviceType other than 1 that reaches this point (3, and any
							// value but 2 or 4) links using getToken, so it uses the fresh id
							// token.
							thirdPartyAccountLink(activity, getToken());
						}
					}
				});
			}
		});
	}
	
	@Override
	public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback) {
		JoypleGoogleService.getInstance().googleAutoLogin(activity, callback);
	}

	@Override
	public void idpLogin(Activity activity, final JoypleResultCallback<Void> callback) {
		// The wrapper caches the id token only on success and then passes the result on unchanged,
		// so callers see the same success or failure.
		JoypleGoogleService.getInstance().googleLogin(activity, new JoypleResultCallback<Void>() {
			
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (result.isSuccess()) {
					_googleAccessToken = JoypleGoogleService.getInstance().getIdToken();
				}
				
				callback.onResult(result);
			}
		});
	}
	
	

	@Override
	Map<String, Object> getAccountInfo() {
		Map<String, Object> accountInfoParams = new HashMap<String, Object>();
		accountInfoParams.put("sns_access_token", getToken());
		return accountInfoParams;
	}
	

	@Override
	AuthType getAuthType() {
		return AuthType.GOOGLE;
	}
	
	@Override
	final void notifySessionStatus() {
		JoypleLogger.d(TAG + "notify Session status");
		Joyple.getInstance().setAuthType(getAuthType());
	}
	
	@Override
	public void authExpires() {
		JoypleLogger.d(TAG
				+ "authExpires()");
		// Only the Google service state is expired here.
		JoypleGoogleService.getInstance().expires();

	}

	@Override
	public String getToken() {

		// When the service's id token is empty by ObjectUtils.isEmpty, the cached token is
		// returned instead; for example, an empty service token with "t1" cached yields "t1".
		String googleToken = JoypleGoogleService.getInstance().getIdToken();
		
		if(ObjectUtils.isEmpty(googleToken))
			googleToken = _googleAccessToken;

		return googleToken;
	}

	@Override
	String getEmail() {
		return "";
	}

	@Override
	String getPwd() {
		return "";
	}
}

/*
 * Runs a Facebook login for the platform and reports a single outcome through
 * AuthClientFacebookListener.onResult. init stores the listener and clears the cached token, user
 * ID, token string and email. login takes the provider ID, initializes the SDK, then either starts
 * a read-permission login or, when the current token already holds all three permissions, goes
 * straight to the Graph "me" request. The login callback and the Graph callback both write the
 * shared _accessToken, _facebookUserID, _facebookToken and _facebookEmail fields. The host
 * activity has to forward onActivityResult so that the CallbackManager created in login can
 * deliver the login outcome.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.AuthType;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientFacebookHelper implements IAuthClientFacebookHelper {
	private static String TAG = "[AuthClientFacebookHelper] ";
	/**
	 * Filled once by the static block with three permissions; the same list is both requested at
	 * login and checked against an existing token's grants.
	 */
	private static List<String> PERMISSIONS = new ArrayList<>();
	private static final String PERMISSIONS_PUBLIC_PROFILE = "public_profile";
	private static final String PERMISSIONS_EMAIL = "email";
	private static final String PERMISSIONS_USER_FRIENDS = "user_friends";

	static {
		PERMISSIONS.add(PERMISSIONS_PUBLIC_PROFILE);
		PERMISSIONS.add(PERMISSIONS_EMAIL);
		PERMISSIONS.add(PERMISSIONS_USER_FRIENDS);
	}

	private AuthClientFacebookListener _authClientFacebookListener;
	private AccessToken _accessToken;
	private CallbackManager _callbackManager;

	private String _facebookUserID;		// App Scope 페이스북 ID
    private String _facebookToken;		// Facebook AccessToken.getToken();
	private String _facebookEmail;	// Facebook email

	/**
	 * Set on each login call; the login callback branches only on 1 and 3.
	 */
	private int _serviceType;

	@Override
	public void init(AuthClientFacebookListener authClientFacebookListener) {
		_authClientFacebookListener = authClientFacebookListener;
		_accessToken = null;
		_facebookUserID = "";
		_facebookToken = "";
		_facebookEmail = "";
	}

	@Override
	public void login(Activity activity, int serviceType) {
		this._serviceType = serviceType;

		// With no Facebook provider configured, a FACEBOOK_ERROR failure is reported and the SDK
		// is never touched.
		AuthProvider authProvider = Joyple.getInstance().getAuthProvider(AuthType.FACEBOOK);
		if (authProvider == null) {
			if (_authClientFacebookListener != null) {
				_authClientFacebookListener.onResult(false, "", JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.FACEBOOK_ERROR));
			}
			return;
		}

		// The application ID is set before sdkInitialize, so the SDK runs under the provider's ID
		// rather than any other configured one.
		FacebookSdk.setApplicationId(authProvider.getAuthProviderId());
		FacebookSdk.sdkInitialize(activity);

		// 페이스북 로그인 콜백매니저 생성
		_callbackManager = CallbackManager.Factory.create();

		// Defaults to true, so with no stored token the interactive login always runs.
		boolean requestPermissions = true;
		_accessToken = AccessToken.getCurrentAccessToken();
		if (_accessToken != null) {
			Set<String> permissions = _accessToken.getPermissions();
			requestPermissions = isNeedPermission(permissions);
		}

		JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + requestPermissions);

		// 권한 요청이 필요할때
		if (requestPermissions) {
			// Clearing the cached token makes the getters fall back to the stored strings until
			// onSuccess sets a new token.
			_accessToken = null;
			LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
			// The callback is registered on the manager that onActivityResult feeds, which is how
			// the login outcome reaches facebookCallback.
			LoginManager.getInstance().registerCallback(_callbackManager, facebookCallback);
			return;
		}

		// Reuse path: the existing token already has every permission, so its values are cached
		// and the email is fetched without a login screen.
		_facebookUserID = _accessToken.getUserId();
		_facebookToken = _accessToken.getToken();

		getUserInfo();
	}

	@Override
	public void expires() {
		LoginManager.getInstance().logOut();
	}

	@Override
	public String getfacebookUserID() {
		// Prefers the live token's value and falls back to the cached string, which init sets to
		// empty.
		return _accessToken != null ? _accessToken.getUserId() : _facebookUserID;
	}

	@Override
	public String getFacebookToken() {
		return _accessToken != null ? _accessToken.getToken() : _facebookToken;
	}

    @Override
    public String getFacebookEmail() { return _facebookEmail; }

	@Override
	public boolean isFacebookLogin() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Calls before login have no CallbackManager yet and are ignored.
		if (activity != null && _callbackManager != null) {
			_callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Counts down from the list size for each granted permission that matches one in PERMISSIONS;
	 * only a count of zero means nothing more is needed. Example: granted {public_profile, email}
	 * leaves 1, so true; granted {public_profile, email, user_friends, extra} leaves 0, so false.
	 */
	private boolean isNeedPermission(Set<String> permissions) {
		boolean isNeedPermission = true;

		int count = PERMISSIONS.size();

		for (String grantedPermission : permissions) {
			for (String permission : PERMISSIONS) {
				if (grantedPermission.equals(permission)) {
					count--;
					break;
				}
			}
		}

		if (count == 0) {
			isNeedPermission = false;
		}

		return isNeedPermission;
	}

	private void getUserInfo() {
		// User info 요청
		GraphRequest request = GraphRequest.newMeRequest(_accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				if (object != null) {
					JoypleLogger.d("facebook object : %s", object.toString());
				}

				FacebookRequestError error = response.getError();

				// On a Graph error the login still counts as successful when a non-empty token
				// exists, but _facebookEmail is left unchanged.
				if (error != null) {
					JoypleLogger.e(error.getException(), TAG + "Facebook error : %s", error.getErrorMessage());

					if (_accessToken != null && !TextUtils.isEmpty(_accessToken.getToken())) {
						if (_authClientFacebookListener != null) {
							_authClientFacebookListener.onResult(true, _accessToken.getToken(), null);
						}
					} else {
						if (_authClientFacebookListener != null) {
							_authClientFacebookListener.onResult(false, "", JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.FACEBOOK_ERROR));
						}
					}
				} else {
                    // A response without an "email" field (for example when that permission was
                    // declined) throws JSONException and leaves the email empty; the finally block
                    // reports success either way.
                    _facebookEmail = "";
                    try {
                        _facebookEmail = object.getString("email");
                    } catch (JSONException e) {
                        _facebookEmail = "";
                    } finally {
						if (_authClientFacebookListener != null) {
							_authClientFacebookListener.onResult(true, _accessToken.getToken(), null);
						}
                    }
                }
			}
		});

		Bundle parameters = new Bundle();
		// Only the ID and email are requested from the "me" endpoint.
		parameters.putString("fields", "id, email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	private final FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			JoypleLogger.d(TAG + "Facebook login success.");

			_accessToken = loginResult.getAccessToken();
			_facebookUserID = _accessToken.getUserId();
			_facebookToken = _accessToken.getToken();

			// Type 1 fetches the email before reporting; type 3 reports the token at once without
			// a Graph request.
			if (_serviceType == 1) {
				getUserInfo();
			} else if (_serviceType == 3) {
				if (_authClientFacebookListener != null) {
					_authClientFacebookListener.onResult(true, _facebookToken, null);
				}
			}
		}

		@Override
		public void onError(FacebookException exception) {
			JoypleLogger.e(exception, TAG + "Facebook error : %s", exception.getMessage());
			if (_authClientFacebookListener != null) {
				_authClientFacebookListener.onResult(false, "", JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.FACEBOOK_ERROR));
			}
		}

		@Override
		public void onCancel() {
			JoypleLogger.e(TAG + "Facebook User Cancel");
			if (_authClientFacebookListener != null) {
				_authClientFacebookListener.onResult(false, "", JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.FACEBOOK_USER_CANCELED));
			}
		}
	};
}

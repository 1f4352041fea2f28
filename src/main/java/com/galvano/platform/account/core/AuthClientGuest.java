/*
 * A guest auth client that needs no identity provider. init, autoIdpLogin and idpLogin report
 * success at once. Token, email and password are empty, and the account info map is empty.
 * authorize requires a non-empty device id, then authorizes through the base class either directly
 * or after the user agrees to the click-wrap. The class is final and package-private and is
 * reached through its lazily created singleton.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.AuthType;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;

import java.util.HashMap;
import java.util.Map;

/** @hide */
final class AuthClientGuest extends AuthClient {
	private static final String TAG = "[AuthClientGuest]";

	/**
	 * Holder singleton instance
	 */
	private static final class AuthClientHolder {
		public static final AuthClientGuest instance = new AuthClientGuest();
	}

	/**
	 * Returns the singleton instance
	 */
	public static AuthClientGuest getInstance() {
		return AuthClientHolder.instance;
	}

	@Override
	public void init(Activity activity,
			JoypleResultCallback<AuthClient> callback) {
		// Reports success at once with the singleton, because a guest needs no setup.
		callback.onResult(JoypleResult.getSuccessResult(getInstance()));
	}
	
	public void setExtraData(Bundle bundle) {
		// 아무런 조치를 취할 필요없음.
	}

	@Override
	public void authorize(final Activity activity, int serviceType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
		
		if (authorizationCallback == null) {
			throw new JoypleRuntimeException("Unable authorize: authorizationCallback is NULL.");
		}
		
		// Without a device id the callback gets ACCESS_FAILED with PERMISSION_USER_DENIED and an
		// explanatory API error, and no progress or authorization is started.
		if (TextUtils.isEmpty(DeviceUtilsManager.getInstance().getJoypleDeviceId()) ) {
			JoypleException exception = new JoypleException(JoypleExceptionType.PERMISSION_USER_DENIED);
			
			JoypleAPIError externalErrorObject = JoypleException.getApiErrorJoypleObject(JoypleExceptionType.PERMISSION_USER_DENIED.getErrorCode(), "Unable to get device unique id. (Guest login requires device unique id.)");
			
			exception.setAPIError(externalErrorObject);
			
			authorizationCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
		}
		else if(Joyple.getInstance().isIgnoreEULA()) {
			
			joypleAuthorize(activity, authorizationCallback);

		} else {

			// The EULA flag is set false before the click-wrap with no server policy check, and
			// any event other than SUCCESS_AGREEMENT leaves the callback uncalled.
			Joyple.getInstance().setAllowedEULA(false);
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
	public void autoIdpLogin(Activity activity, JoypleResultCallback<Void> callback) {
		callback.onResult(JoypleResult.getSuccessResult());
	}

	@Override
    public void idpLogin(Activity activity, JoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.getSuccessResult());
    }


	@Override
	Map<String, Object> getAccountInfo() {
		// A new empty map is returned on each call, so guest requests carry no credentials.
		return new HashMap<String, Object>();
    }
	
	@Override
	final AuthType getAuthType() {
		return AuthType.GUEST;
	}
	
	@Override
	void notifySessionStatus() {
		Joyple.getInstance().setAuthType(getAuthType());
	}

	@Override
	String getToken() {
		// A guest has no provider token, so an empty string is returned.
		return "";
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

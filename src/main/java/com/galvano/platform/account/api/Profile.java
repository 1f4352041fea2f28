/*
 * Wraps the account and profile server calls as static helpers, and reads the locally held
 * profile. Each request method shows a progress indicator on the given activity and builds a
 * request with its parameters before sending it. In both the success and error callbacks it hides
 * the progress first, then reports to the optional receiver through a success or failure event.
 * When a failure carries no parsed API error, the reported code is -500 with a fixed type string.
 * Profile loading also stores the guest flag, sets the logged-in user key, may collect the
 * advertising id, and registers the push token. The static getters read whatever profile
 * JoypleData holds at the moment they are called.
 */
package com.galvano.platform.account.api;

import android.app.Activity;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.AuthType;
import com.galvano.platform.Galvano;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.core.GalvanoAsyncResultListener;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleDevice;
import com.galvano.platform.account.model.JoypleGame;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.JoypleMultipartRequest;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.push.JoyplePushService;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loading batched profiles from the server.
 */
public class Profile {
	/***
	 * Log Tag
	 */
	private static final String TAG = "[Profile] ";

	/**
	 * API Param : User identification.
	 */
	private static final String LOGIN_ID_PARAM_KEY = "id";
	/**
	 * API Param : Authorization identification.
	 */
	private static final String LOGIN_TYPE_PARAM_KEY = "login_type";
	/**
	 * API Param : User UID.
	 */
	private static final String LOGIN_UID_PARAM_KEY = "uid";
	/**
	 * API Param : SNS key.
	 */
	private static final String LOGIN_SNS_KEY = "sns_key";

	/**
	 * Request user profile information.
	 * 
	 * @param activity
	 *            Current activity
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestProfile(final Activity activity, final JoypleEventReceiver receiver) {
		// Asks for all four profile areas in one call against the currently active session, so the
		// response can fill user info, services, devices and games together.
		requestProfileWithScope(activity, JoypleSession.getActiveSession(), "user_info,services,devices,games", receiver);
	}
	
	/**
	 * Same call with a narrower scope: only user info and services are requested, so devices and
	 * games are not asked of the server.
	 */
	public static void requestProfileUserInfoServices(final Activity activity, final JoypleEventReceiver receiver) {
		requestProfileWithScope(activity, JoypleSession.getActiveSession(), "user_info,services", receiver);
	}

	/**
	 * Request profile information with scope (specific area).
	 * 
	 * @param activity
	 *            Current activity
	 * @param session
	 *            JoypleSession
	 * @param scope
	 *            Comma-separated list of profile areas to request.
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	private static void requestProfileWithScope(final Activity activity, JoypleSession session, String scope,
			final JoypleEventReceiver receiver) {

		// Progress is shown before the request is even built; every callback path below calls
		// hideProgress, so the indicator does not outlive the request.
		Joyple.getInstance().showProgress(activity);

		// A GET on the profile URI under the given session; the final class argument tells the
		// request to parse the body into a JoypleProfile before onComplete runs.
		Request request = JoypleAPI.getAbstractRequest(Request.Method.GET,
				session, JoypleAPI.PROFILE_URI,
				new ObjectCallback<JoypleProfile>() {

					@Override
					public void onComplete(JoypleProfile profile,
										   Response response) {
						// Hiding progress comes first, so the indicator is cleared even if a later
						// step in this callback throws.
						Joyple.getInstance().hideProgress();
						
						// The guest flag is written from the locally held services before the
						// receiver hears of success, so a receiver that reads the flag sees the
						// value computed here.
						saveIsGuest();

						// The receiver is optional; when present it gets the profile's underlying
						// JSON object rather than the parsed model.
						if (receiver != null) {
							receiver.onSuccessEvent(JoypleEvent.PROFILE,
									profile.getInnerJSONObject());
						}
						 
						// Profile을 불러온 후 여기서 저장
						JoypleUser loginUser = Profile.getLocalUser();
						// The local user can be null when no profile is stored, and then the
						// logged-in user key is left unchanged.
						if(loginUser != null) {
							Galvano.getInstance().setLoginedUserKey(loginUser.getUserKey());
						}
						
						/*
						 * Collect data
						 */
						Joyple.getInstance().isUpdatedAdvertisingId(new GalvanoAsyncResultListener() {

							@Override
							public void onReceiveEvent(
									GalvanoAsyncResultEvent event) 
									{
								// Only the UPDATED_ADVERTISING_INFO_YES event triggers collection;
								// any other event from the check is ignored.
								if(event.equals(GalvanoAsyncResultEvent.UPDATED_ADVERTISING_INFO_YES)) 
								{
									Joyple.getInstance().collectAdvertisingId();
								}
							}
						});
						
						// Push registration runs only when a non-empty local user exists; the user
						// key comes from the same stored profile read again.
						if(!ObjectUtils.isEmpty(Profile.getLocalUser())) {
							JoyplePushService.getInstance().requestRegisterPushToken(Profile.getLocalUser().getUserKey(), new JoypleResultCallback<Void>() { // 푸시 등록
								@Override
							    public void onResult(JoypleResult<Void> result) {
									// The push result is only logged; success or failure here
									// never reaches the receiver, which has already been told the
									// profile succeeded.
									if (result.isSuccess())
									{
										JoypleLogger
												.d(TAG+"requestRegisterPushToken success.");
									} else
									{
										JoypleLogger
												.d(TAG+"requestRegisterPushToken Error : %d, %s",
														result.getErrorCode(), result.getErrorMessage());
									}
								}
							});
						}
					}

					@Override
					public void onError(Response response) {
						// Progress is cleared on failure as well, then the API error's code and
						// type are forwarded unchanged with PROFILE_FAILED.
						Joyple.getInstance().hideProgress();
						JoypleAPIError error = response.getAPIError();

						int errorCode = error.getErrorCode();
						String errorType = error.getErrorType();

						if (receiver != null) {
							receiver.onFailedEvent(JoypleEvent.PROFILE_FAILED,
									errorCode, errorType);
						}
					}
				}, JoypleProfile.class);
		
		// Parameters are appended after the callback is attached; nothing is sent until requestAPI
		// is called at the end.
		request.appendParam("scope", scope);
		
		// The device id travels as the udid parameter next to the scope on every profile request.
		String deviceId = DeviceUtilsManager.getInstance().getDeviceId();
		request.appendParam("udid", deviceId);
		
		// Dispatches the prepared request; the result arrives later through the callback above, so
		// this method returns before any event fires.
		JoypleAPI.requestAPI(request);
	}

	/**
	 * Request find password.
	 * 
	 * @param activity
	 *            Current activity
	 * @param account
	 *            For temporary password notification.(Type as an E-mail)
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestFindPassword(final Activity activity, String account,
			final JoypleEventReceiver receiver) {
		// Sends the email with the device mcc and the platform language, so the server can word
		// the temporary password notice; the request is typed GUEST, unlike the edit calls, which
		// are typed API.
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.FIND_PW_URI);
		request.addParameter("email", account);
		// mcc
		request.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());
		// language (string)
		request.addParameter("lan", Galvano.getInstance().getJoypleLanguage());
		request.setRequestType(Request.RequestType.GUEST);
		
		// Progress is shown only after the request is fully prepared, just before it is sent.
		Joyple.getInstance().showProgress(activity);
		
		request.get(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				// Clears progress first on success as well; the success event carries no payload.
				Joyple.getInstance().hideProgress();
				
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.FIND_PASSWORD, null);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError error = response.getAPIError();
				
				// With no parsed API error, the failure falls back to code -500 and the type
				// "FIND_PASSWORD_FAILED"; otherwise the server's code and type pass through.
				if (error == null) {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.FIND_PASSWORD_FAILED, -500, "FIND_PASSWORD_FAILED");
					}
				} else {
					int errorCode = error.getErrorCode();
					String errorType = error.getErrorType();
					
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.FIND_PASSWORD_FAILED, errorCode, errorType);
					}
				}
			}
		});
	}

	/**
	 * Request unique account of E-mail.
	 * 
	 * @param activity
	 *            Current activity
	 * @param email
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestCheckExistAccount(final Activity activity, String email,
			final JoypleEventReceiver receiver) {
		// Checks whether the email is already in use: login_type is fixed at 3 and the request is
		// typed COMMON.
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.ACCOUNT_CHECK_URI);
		request.addParameter("login_type", 3);
		request.addParameter("email", email);
		request.setRequestType(Request.RequestType.COMMON);
		
		Joyple.getInstance().showProgress(activity);
		
		request.get(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				// Clears progress before reading the result; when the receiver is null the
				// response body is not examined at all.
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					// A game_exists of 0 means the email is free and reports UNIQUE_ACCOUNT. Any
					// other value, for example 1, reports UNIQUE_ACCOUNT_FAILED with -113 and
					// "DUPLICATED_EMAIL". A missing key makes getInt throw JSONException out of
					// this callback.
					if (result.getInt("game_exists") == 0) {
						receiver.onSuccessEvent(
								JoypleEvent.UNIQUE_ACCOUNT, null);
					} else {
						receiver.onFailedEvent(
								JoypleEvent.UNIQUE_ACCOUNT_FAILED, -113,
								"DUPLICATED_EMAIL");
					}
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError error = response.getAPIError();
				
				// A failure without an API error reports -500 and "UNIQUE_ACCOUNT_FAILED"; a
				// failure with one forwards its code and type.
				if (error == null) {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, -500, "UNIQUE_ACCOUNT_FAILED");
					}
				} else {
					int errorCode = error.getErrorCode();
					String errorType = error.getErrorType();
					
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.UNIQUE_ACCOUNT_FAILED, errorCode, errorType);
					}
				}
			}
		});
	}
	

	
	/**
	 * Change joyple email address.
	 * 
	 * @param activity
	 *            Current activity
	 * @param account
	 *            User E-mail address.
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestEditAccount(final Activity activity, String account,
			final JoypleEventReceiver receiver) {
		// Changes the account email with a POST typed API; the new address is the only parameter
		// added here.
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.EMAIL_CHANGE_URI);
		request.addParameter("email", account);
		request.setRequestType(Request.RequestType.API);
		Joyple.getInstance().showProgress(activity);
		
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				// The success event carries no data, so a caller that needs the new address must
				// keep its own copy.
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.EDIT_ACCOUNT, null);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError error = response.getAPIError();
				
				// Same fallback rule as the other calls: -500 with "EDIT_ACCOUNT_FAILED" when no
				// API error was parsed.
				if (error == null) {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.EDIT_ACCOUNT_FAILED, -500, "EDIT_ACCOUNT_FAILED");
					}
				} else {
					int errorCode = error.getErrorCode();
					String errorType = error.getErrorType();
					
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.EDIT_ACCOUNT_FAILED, errorCode, errorType);
					}
				}
			}
		});
	}

	/**
	 * Check user password.
	 * 
	 * @param activity
	 *            Current activity
	 * @param password
	 *            User-entered password
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestCheckPassword(final Activity activity, String password,
			final JoypleEventReceiver receiver) {
		// Verifies the entered password by POSTing it as "pw"; success is reported with a null
		// payload.
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.PASSWORD_CHECK_URI);
		request.addParameter("pw", password);
		request.setRequestType(Request.RequestType.API);
		Joyple.getInstance().showProgress(activity);
		
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.CHECK_PASSWORD, null);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError error = response.getAPIError();
				
				// With no parsed API error the result is -500 and "CHECK_PASSWORD_FAILED";
				// otherwise the server's values are used.
				if (error == null) {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.CHECK_PASSWORD_FAILED, -500, "CHECK_PASSWORD_FAILED");
					}
				} else {
					int errorCode = error.getErrorCode();
					String errorType = error.getErrorType();
					
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.CHECK_PASSWORD_FAILED, errorCode, errorType);
					}
				}
			}
		});
	}

	/**
	 * Change user password.
	 * 
	 * @param activity
	 *            Current activity
	 * @param password
	 *            New password
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestEditPassword(final Activity activity, String password,
			final JoypleEventReceiver receiver) {
		// Sets a new password with the same "pw" parameter name as the check call, but against the
		// change URI.
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.PASSWORD_CHANGE_URI);
		request.addParameter("pw", password);
		request.setRequestType(Request.RequestType.API);
		Joyple.getInstance().showProgress(activity);
		
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.EDIT_PASSWORD, null);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError error = response.getAPIError();
				
				// Unlike the other methods, this fallback reports -500 with an empty type string
				// rather than an event name.
				if (error == null) {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.EDIT_PASSWORD_FAILED, -500, "");
					}
				} else {
					int errorCode = error.getErrorCode();
					String errorType = error.getErrorType();
					
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.EDIT_PASSWORD_FAILED, errorCode, errorType);
					}
				}
			}
		});
	}

	/**
	 * Send authentication e-mail.
	 * 
	 * @param activity
	 *            Current activity
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestSendAuthEmail(final Activity activity,
			final JoypleEventReceiver receiver) {
		// Requests an authentication email, passing mcc and language just as the find-password
		// call does; it is sent as a GET typed API.
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.AUTH_EMAIL_SEND_URI);
		// mcc
		request.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());
		// language code (string)
		request.addParameter("lan", Galvano.getInstance().getJoypleLanguage());
		request.setRequestType(Request.RequestType.API);
		Joyple.getInstance().showProgress(activity);
		
		request.get(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.SEND_AUTH_EMAIL, null);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError error = response.getAPIError();
				
				// No API error gives -500 and "SEND_AUTH_EMAIL_FAILED"; otherwise the code and
				// type are forwarded.
				if (error == null) {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.SEND_AUTH_EMAIL_FAILED, -500, "SEND_AUTH_EMAIL_FAILED");
					}
				} else {
					int errorCode = error.getErrorCode();
					String errorType = error.getErrorType();
					
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.SEND_AUTH_EMAIL_FAILED, errorCode, errorType);
					}
				}
			}
		});
	}

	/**
	 * Link the current account to a Joyple account.
	 * 
	 * @param activity
	 *            Current activity
	 * @param email
	 * @param password
	 *            User-entered password
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestEnrollAccount(final Activity activity, String email, String password,
			final JoypleEventReceiver receiver) {
		// Links the current account using the login type of AuthType.JOYPLE, taken from the enum
		// rather than written as a literal.
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.THIRD_PARTY_ACCOUNT_LINK_URI);
		request.addParameter("login_type", AuthType.JOYPLE.getLoginType());

		// The password goes as sns_key and the email as uid, and each is added only when
		// non-empty; with both empty, only login_type is sent.
		if(!ObjectUtils.isEmpty(password)) {
			request.addParameter("sns_key", password);
		}
		
		if(!ObjectUtils.isEmpty(email)) {
			request.addParameter("uid", email);
		}
		request.setRequestType(Request.RequestType.API);
		Joyple.getInstance().showProgress(activity);
		
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				Joyple.getInstance().hideProgress();
				// The auth type switches to JOYPLE only after the server accepts the link, and
				// before the receiver is told, so the receiver already sees the new type.
				Joyple.getInstance().setAuthType(AuthType.JOYPLE);
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.ENROLL_ACCOUNT, result);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError error = response.getAPIError();
				
				// When linking fails without an API error, the result is -500 and
				// "ENROLL_ACCOUNT_FAILED", and the auth type is left unchanged.
				if (error == null) {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.ENROLL_ACCOUNT_FAILED, -500, "ENROLL_ACCOUNT_FAILED");
					}
				} else {
					int errorCode = error.getErrorCode();
					String errorType = error.getErrorType();
					
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.ENROLL_ACCOUNT_FAILED, errorCode, errorType);
					}
				}
			}
		});
	}

	/**
	 * Renewal of user profile image and transmission request.
	 * 
	 * @param activity
	 *            Current activity
	 * @param file
	 *            File for upload.
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestUpdateProfileImage(final Activity activity, File file,
			final JoypleEventReceiver receiver) {
		// The file is referenced by absolute path for the multipart upload; a null file throws
		// before any progress is shown.
		JoypleMultipartRequest request = new JoypleMultipartRequest(JoypleApp.PROFILE_IMG_CHANGE_URI, file.getAbsolutePath());
		// The multipart request carries the file itself, so no request type or extra parameters
		// are set here; the server's JSON result is passed on to the receiver.
		Joyple.getInstance().showProgress(activity);
		
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.UPDATE_PROFILE_IMAGE,
							result);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError error = response.getAPIError();
				
				// No API error gives -500 and "UPDATE_PROFILE_IMAGE_FAILED"; otherwise the code
				// and type are forwarded.
				if (error == null) {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.UPDATE_PROFILE_IMAGE_FAILED, -500, "UPDATE_PROFILE_IMAGE_FAILED");
					}
				} else {
					int errorCode = error.getErrorCode();
					String errorType = error.getErrorType();
					
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.UPDATE_PROFILE_IMAGE_FAILED, errorCode, errorType);
					}
				}
			}
		});
	}

	/**
	 * Change nickname.
	 * 
	 * @param activity
	 *            Current activity
	 * @param nickName
	 *            New nickname.
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestNicknameChange(final Activity activity, String nickName,
			final JoypleEventReceiver receiver) {
		// Sends the new nickname as "nickname" in a POST typed API; the server's response JSON
		// goes to the receiver on success.
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.NICKNAME_CHANGE_URI);
		request.addParameter("nickname", nickName);
		request.setRequestType(Request.RequestType.API);
		Joyple.getInstance().showProgress(activity);
		
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.NICK_NAME_CHANGE,
							result);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError error = response.getAPIError();
				
				// No API error gives -500 and "NICK_NAME_CHANGE_FAILED"; otherwise the code and
				// type are forwarded.
				if (error == null) {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.NICK_NAME_CHANGE_FAILED, -500, "NICK_NAME_CHANGE_FAILED");
					}
				} else {
					int errorCode = error.getErrorCode();
					String errorType = error.getErrorType();
					
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.NICK_NAME_CHANGE_FAILED, errorCode, errorType);
					}
				}
			}
		});
	}
	
	/**
	 * Change greetings.
	 * 
	 * @param activity
	 *            Current activity
	 * @param greeting
	 *            New greeting message.
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestGreetingChange(final Activity activity, String greeting,
			final JoypleEventReceiver receiver) {
		// The greeting is sent under the parameter name "msg"; the response JSON is handed to the
		// receiver unchanged.
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.GREETING_CHANGE_URI);
		request.addParameter("msg", greeting);
		request.setRequestType(Request.RequestType.API);
		Joyple.getInstance().showProgress(activity);
		
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.GREETING_CHANGE, result);
				}
			}

			@Override
			public void onError(Response response) {
				Joyple.getInstance().hideProgress();
				JoypleAPIError error = response.getAPIError();
				
				// No API error gives -500 and "GREETING_CHANGE_FAILED"; otherwise the code and
				// type are forwarded.
				if (error == null) {
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.GREETING_CHANGE_FAILED, -500, "GREETING_CHANGE_FAILED");
					}
				} else {
					int errorCode = error.getErrorCode();
					String errorType = error.getErrorType();
					
					if (receiver != null) {
						receiver.onFailedEvent(JoypleEvent.GREETING_CHANGE_FAILED, errorCode, errorType);
					}
				}
			}
		});
	}

	/**
	 * Change user age / sex information.
	 * 
	 * @param activity
	 *            Current activity
	 * @param gender
	 *            Not sent when 0.
	 * @param birthday
	 *            Not sent when 0.
	 * 
	 * @param receiver
	 *            JoypleEventReceiver that receives progress information for
	 *            request.
	 */
	public static void requestAdditionalChange(final Activity activity, int gender, int birthday,
			final JoypleEventReceiver receiver) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.ADDITIONAL_INFO_CHANGE_URI);
		// A zero value means leave the field out. For example, gender 1 with birthday 0 sends only
		// gender, and both zero posts with no fields. Unlike the other methods, no request type is
		// set here.
		if (gender != 0)
			request.addParameter("gender", gender);
		if (birthday != 0)
			request.addParameter("birthday", birthday);
		Joyple.getInstance().showProgress(activity);
		
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject result, Response response)
					throws JSONException {
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onSuccessEvent(JoypleEvent.ADDITIONAL_CHANGE,
							result);
				}
			}

			@Override
			public void onError(Response response) {
				// This failure path never reads the API error: every error reports -500 and
				// "ADDITIONAL_CHANGE_FAILED", whatever the server said.
				Joyple.getInstance().hideProgress();
				if (receiver != null) {
					receiver.onFailedEvent(JoypleEvent.ADDITIONAL_CHANGE_FAILED, -500, "ADDITIONAL_CHANGE_FAILED");
				}
			}
		});
	}

	/**
	 * load local data (get profile)
	 * 
	 * @return JoypleProfile item
	 */
	private static JoypleProfile getProfile() {
		// All the local getters below go through this single read of JoypleData's stored profile.
		return JoypleData.getInstance().getProfile();
	}

	/**
	 * Load local data (get user)
	 * 
	 * @return JoypleUser item
	 */
	public static JoypleUser getLocalUser() {
		// Returns null when the stored profile is empty; otherwise the profile is read a second
		// time to get the user info.
		return ObjectUtils.isEmpty(getProfile()) ? null : getProfile()
				.getUserInfo();
	}

	/**
	 * Load local data (get services)
	 * 
	 * @return JoypleService items
	 */
	public static List<JoypleService> getServices() {
		// Null when there is no profile, which callers such as getService and saveIsGuest treat as
		// "no services known".
		return ObjectUtils.isEmpty(getProfile()) ? null : getProfile()
				.getServices();
	}

	/**
	 * Load local data (get service)
	 * 
	 * @return JoypleService item
	 */
	public static JoypleService getService(String serviceType) {
		// Scans the cached services in list order and returns the first one whose type equals the
		// argument, for example "guest".
		List<JoypleService> services = Profile.getServices();
		
		if(services != null) {
			for(int idx = 0; idx < services.size(); idx++)
			{
				JoypleService service = services.get(idx);
				
				// The stored service type is the receiver of equals, so a null serviceType simply
				// never matches; a service whose own type is null would throw here. The first
				// match in list order wins if types repeat.
				if(service.getServiceType().equals(serviceType)) {
					return service;
				}
			}
		} else {
			// No service list at all, because no profile is stored, gives null, the same result as
			// finding no match.
			return null;
		}

		// The list was present but no type matched, including the case of an empty list.
		return null;
	}

	/**
	 * Load local data (get device)
	 * 
	 * @return JoypleDevice item
	 */
	public static List<JoypleDevice> getDevices() {
		// Null without a stored profile; otherwise it is whatever device list the profile holds,
		// which stays as stored when the narrower scope was last requested.
		return ObjectUtils.isEmpty(getProfile()) ? null : getProfile()
				.getDevices();
	}

	/**
	 * Load local data (get game)
	 * 
	 * @return JoypleGame item
	 */
	public static List<JoypleGame> getGames() {
		// Null without a stored profile; otherwise it returns the games list the profile holds.
		return ObjectUtils.isEmpty(getProfile()) ? null : getProfile()
				.getGames();
	}
	
	/**
	 * Derives the guest flag from the cached services and writes it to shared preferences; it is
	 * called from the profile success callback before the receiver is notified.
	 */
	private static void saveIsGuest () {
		List<JoypleService> services = Profile.getServices();
		
		if(services != null) {
			// The flag starts as guest and turns false at the first service that is connected
			// (isConnected of 1) and not of type "guest". An empty list therefore stays guest.
			boolean isGuest = true;
			
			for(int idx = 0; idx < services.size(); idx++)
			{
				// For example, a connected "guest" plus an unconnected "facebook" stays guest. A
				// connected "google" ends the loop with false, and break skips the remaining
				// entries.
				if(services.get(idx).isConnected() == 1 && 
						services.get(idx).getServiceType().equals("guest") == false)
				{
					isGuest = false;
					break;
				}
			}
			
			JoypleSharedPreferenceManager.setIsGuest(Joyple.getInstance().getContext(), isGuest);
		} else {
			// With no service list, which means no stored profile, the flag is written as false,
			// the opposite of the empty-list case above.
			JoypleSharedPreferenceManager.setIsGuest(Joyple.getInstance().getContext(), false);
		}
	}
}

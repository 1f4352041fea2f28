/*
 * Builds a settings screen that shows the local user's key and, for email, Google and Facebook,
 * either a linked row with the account id or an add row. onCreateView looks up every view and
 * calls init, which underlines two labels, fills the rows and attaches the shared touch and click
 * listeners. In the account-setting mode, setAccountsInfo walks SERVICE_LIST through
 * setAddAccountInfo, which passes each service's profile status to a per-provider layout helper;
 * in guest-link mode only the add section is shown. An add button starts a provider link: success
 * reloads the profile and then redraws the screen or closes it, and failure may offer a
 * duplicate-account dialog that returns data to the host activity.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.platform.AuthType;
import com.galvano.platform.JR;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JoypleDialog;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.internal.MessageUtils;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.LockableScrollView;

import org.json.JSONObject;

/**
 * Joyple 유져의 보유 계정과 계정 확장 등록 관리 및 계정 변경을 관리합니다.
 */
public class JoypleAccountSettingFragment extends BaseFragment {

	/**
	 * Fragment View 상태 관리를 위한 Custom enum
	 */
	enum ConnectServiceState {
		/**
		 * Result of setAddAccountInfo for one service: NOT_SUPPORTED means the provider is
		 * disabled and both of its rows are hidden, so setAccountsInfo sets neither section flag;
		 * CONNECTED reveals the linked section and ADD reveals the add section.
		 */
		NOT_SUPPORTED,
		CONNECTED,
		ADD;
	}
	
	/**
	 * Section containers that setAccountsInfo shows only when at least one service ended up in the
	 * matching state.
	 */
	private RelativeLayout _layoutConnect;
	private RelativeLayout _layoutAdd;
	
	/**
	 * Per-provider linked (Connect) and unlinked (Add) rows; when a layout helper updates a pair,
	 * it shows one row and hides the other.
	 */
	private RelativeLayout _layoutConnectGoogle;
	private RelativeLayout _layoutConnectFacebook;
	private RelativeLayout _layoutConnectEmail;
	private RelativeLayout _layoutAddGoogle;
	private RelativeLayout _layoutAddFacebook;
	private RelativeLayout _layoutAddEmail;
	
	/**
	 * Connect buttons lead to requestDisconnectService, Google and Facebook add buttons lead to
	 * requestThirdPartyConnect, and the email add button opens the enrollment screen.
	 */
	private RelativeLayout _btnConnectGoogle;
	private RelativeLayout _btnConnectFacebook;
	private RelativeLayout _btnConnectEmail;
	private RelativeLayout _btnAddGoogle;
	private RelativeLayout _btnAddFacebook;
	private RelativeLayout _btnAddEmail;
	
	/**
	 * Filled with the service id of a linked account.
	 */
	private TextView _txtConnectGoogleAccount;
	private TextView _txtConnectFacebookAccount;
	private TextView _txtConnectEmailAccount;
	
	private TextView _txtUserKey;
	
	private TextView _txtAccountSettingNumLab;
	private TextView _txtAccountSettingAddLab;
	private TextView _txtAccountSettingConnectLab;
	/**
	 * Label inside the copy button; init underlines it and onTouchListener recolours it while it
	 * is pressed.
	 */
	private TextView _txtUserKeyCopy;
	private RelativeLayout _btnUserkeyCopy;
	
	private TextView _txtChangePassword;
	
	private LockableScrollView _mainScroll;
	
	/**
	 * Keys passed to Profile.getService; the three Facebook keys all share the single Facebook
	 * row.
	 */
	private static final String SERVICE_TYPE_GOOGLE    	      = "google";
	private static final String SERVICE_TYPE_FACEBOOK          = "facebook";
	private static final String SERVICE_TYPE_FACEBOOK_CANVAS   = "facebook_canvas";
	private static final String SERVICE_TYPE_FACEBOOK_ARCADE   = "facebook_arcade";
	
	
	/**
	 * 서비스 별 타입 선언
	 */
	private static final String SERVICE_TYPE_EMAIL             = "joyple";
	// servicelist Sequence > email,google,facebook_facebook_canvas,facebbook_arcade 
	private static final String[] SERVICE_LIST                  = {SERVICE_TYPE_EMAIL
																, SERVICE_TYPE_GOOGLE
																, SERVICE_TYPE_FACEBOOK
																, SERVICE_TYPE_FACEBOOK_CANVAS
																, SERVICE_TYPE_FACEBOOK_ARCADE
																};
	
	/**
	 * Compared with JoypleService.isConnected(); 1 means the service is linked.
	 */
	private static final int SERVICE_ON                     = 1;
	private static final int SERVICE_OFF                    = 0;
	
	/**
	 * Shown instead of an id when a linked Facebook service reports an empty id.
	 */
	private static final String NO_INFORMATION			    = "No info to show up"; 	
	
	/**
	 * Holds the email service id (empty when unlinked) set by layoutEmailAccounts and passed to
	 * the password-change screen; in guest mode it is never assigned and stays null.
	 */
	private String _emailAccount;
	
	/**
	 * Set once a linked Facebook-family service has claimed the Facebook row, so that later
	 * Facebook keys leave the row alone.
	 */
	private boolean _isSettingFacebook                      = false;
	
	
	/**
	 * 계정 관리에서 사용되는 Touch Listener 
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only _btnUserkeyCopy and _txtChangePassword get this listener, so the id is checked
			// against just those two.
			int id = v.getId();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (id == _btnUserkeyCopy.getId()) {
						_txtUserKeyCopy.setTextColor(JR.colorData("JoypleOrangeText"));
					} else if (id == _txtChangePassword.getId()) {
						_txtChangePassword.setTextColor(JR.colorData("JoypleOrangeText"));
					}
					break;
	
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (id == _btnUserkeyCopy.getId()) {
						_txtUserKeyCopy.setTextColor(JR.colorData("JoypleWhiteText"));
					} else if (id == _txtChangePassword.getId()) {
						_txtChangePassword.setTextColor(JR.colorData("JoypleWhiteText"));
					}
					break;
			}
			// Returning false leaves the event unconsumed, so the click listener still fires after
			// the recolouring.
			return false;
		}
	};
	
	/**
	 * 계정 관리에서 사용되는 Click Listener 
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// One listener serves every button, and dispatch is done by comparing the clicked
			// view's id with each field's id.
			int id = v.getId();
			
			if (id == _btnUserkeyCopy.getId()) {
				
				// UserKey Copy
				if (Profile.getLocalUser() != null) {
					String userKey = Profile.getLocalUser().getUserKey();
						
					//클립 보드 접근을 위한 ClipboardManager 얻음
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					//clip data
					ClipData clip = ClipData.newPlainText("Joyple UserKey Copy", userKey); 
					// Nothing is copied and no toast appears when there is no local user.
					clipboard.setPrimaryClip(clip);
					
					// Toast
					MessageUtils.toast(getActivity(), "COPYED");
				}
			} else if (id == _btnConnectGoogle.getId()) {
				
				// Google Disconnect
				requestDisconnectService(AuthType.GOOGLE);
			} else if (id == _btnConnectFacebook.getId()) {
			
				// Facebook Disconnect
				requestDisconnectService(AuthType.FACEBOOK);
			} else if (id == _btnConnectEmail.getId()) {
				requestDisconnectService(AuthType.JOYPLE);
			
			} else if (id == _btnAddGoogle.getId()) {
				
				// In guest-link mode, the session is restored from stored token info before the
				// provider link starts.
				if(fragmentType == FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI) {
					JoypleSession.restoreSessionByTokenInfo();
				}
			
				// Google Connect
				requestThirdPartyConnect(AuthType.GOOGLE);
			} else if (id == _btnAddFacebook.getId()) {
				
				if(fragmentType == FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI) {
					JoypleSession.restoreSessionByTokenInfo();
				}
		
				// Facebook Connect
				requestThirdPartyConnect(AuthType.FACEBOOK);
				
				
			} else if (id == _btnAddEmail.getId()) {

				// The enrollment screen receives this screen's type as its main type so that it
				// knows which mode it came from.
				JoypleRegisterNEnrollFragment fragment = new JoypleRegisterNEnrollFragment();
				fragment.setFragmentType(FragmentType.JOYPLE_ENROLL);
				fragment.setMainFragmentType(fragmentType);

				fragmentAware.fragmentSwitch(fragment);
			
			} else if (id == _txtChangePassword.getId()) {
				JoypleChangePasswordFragment fragment = new JoypleChangePasswordFragment();
				Bundle data = new Bundle();
				// Passes the email id captured while the rows were laid out.
				data.putString(JoypleChangePasswordFragment.EMAIL_ACCOUNT, _emailAccount);
				fragment.setArguments(data);
				fragmentAware.fragmentSwitch(fragment);
			}
		}
	};
	
	
	public JoypleAccountSettingFragment() {
		super();		
		// fragmentType defaults to the account-setting mode, which init uses to choose
		// setAccountsInfo over the guest path; layoutId names the layout resource.
		fragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;
		layoutId = JR.layout("fragment_joyple_account_settings");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// rootView comes from the base class; when it is null the fragment finishes and this
		// method returns null.
		if(rootView == null) {
			finish();
		} else {
			_txtAccountSettingNumLab = (TextView) rootView.findViewById(JR.id("joyple_account_setting_number_label"));
			_txtAccountSettingNumLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_profile_userkey_label_title"));
			
			_txtAccountSettingAddLab = (TextView) rootView.findViewById(JR.id("joyple_account_setting_add_label"));
			_txtAccountSettingAddLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_link_link_now"));
			
			_txtAccountSettingConnectLab = (TextView) rootView.findViewById(JR.id("joyple_account_setting_connect_label"));
			_txtAccountSettingConnectLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_link_already_linked"));
			
			_txtChangePassword = (TextView) rootView.findViewById(JR.id("joyple_account_connect_email_change_pwd"));
			_txtChangePassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_change_password"));
			 
			_mainScroll = (LockableScrollView) rootView.findViewById(JR.id("joyple_account_setting_scroll"));
			_txtUserKey = (TextView) rootView.findViewById(JR.id("joyple_account_setting_userkey"));
			
			_btnUserkeyCopy = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_setting_userkey_copy_btn"));
			
			_layoutConnect = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_setting_connect_layout"));
			_layoutAdd = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_setting_add_layout"));
			
			_layoutConnectGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_google_layout"));
			_layoutConnectFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_facebook_layout"));
			_layoutConnectEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_email_layout"));
			_layoutAddGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_google_layout"));
			_layoutAddFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_facebook_layout"));
			_layoutAddEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_email_layout"));
			
			_btnConnectGoogle =  (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_google_btn"));
			_btnConnectFacebook =  (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_facebook_btn"));
			_btnConnectEmail =  (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_email_btn"));
			_btnAddGoogle =  (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_google_btn"));
			_btnAddFacebook =  (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_facebook_btn"));
			_btnAddEmail =  (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_email_btn"));
			
			_txtUserKeyCopy = (TextView) rootView.findViewById(JR.id("joyple_account_setting_userkey_text"));
			_txtConnectGoogleAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_google_account"));
			_txtConnectFacebookAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_facebook_account"));
			_txtConnectEmailAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_email_account"));
			
			// init dereferences every field looked up above, so it has to run after all of the
			// findViewById calls.
			init();
		}
		
		
		return rootView;
	}
	
	/**
	 * Resource 값 및 TextView 초기화
	 */
	private void init() {
		// Reset before the rows are filled so that a Facebook-family service can claim the
		// Facebook row again.
		_isSettingFacebook = false;
		
		_mainScroll.setScrollingEnabled(true);
		
		
		// Wraps the current label text and underlines the whole span, from 0 to its length.
		SpannableString content = new SpannableString(_txtUserKeyCopy.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		_txtUserKeyCopy.setText(content);
		
		SpannableString content2 = new SpannableString(_txtChangePassword.getText());
		content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
		_txtChangePassword.setText(content2);
		
		// Any type other than account setting, such as the guest link type, gets the restricted
		// guest layout.
		if (fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
			setAccountsInfo();
		} else {
			setAccountsInfoWithGuest();
		}
		
		_btnUserkeyCopy.setOnTouchListener(onTouchListener);
		
		_txtChangePassword.setOnTouchListener(onTouchListener);
		
		_btnUserkeyCopy.setOnClickListener(onClickListener);
				
		_btnConnectGoogle.setOnClickListener(onClickListener);
		
		_btnConnectFacebook.setOnClickListener(onClickListener);
		
		_btnConnectEmail.setOnClickListener(onClickListener);
		
		_btnAddGoogle.setOnClickListener(onClickListener);
		
		_btnAddFacebook.setOnClickListener(onClickListener);
		
		_btnAddEmail.setOnClickListener(onClickListener);
		
		_txtChangePassword.setOnClickListener(onClickListener);
	}
	
	/**
	 * 계정 확장 등록 상태(등록/삭제)및 정보를 View에 셋팅 
	 */
	private void setAccountsInfo() {
		
		JoypleUser user = Profile.getLocalUser();
		
		// Falls back to an empty key when there is no local user.
		String userkey = "";
		
		if(user != null) {
			userkey = user.getUserKey();
		}
		
		_txtUserKey.setText(userkey);
		
		boolean isConnect = false;
		boolean isAdd = false;
		
		// SERVICE_LIST order matters: the first Facebook-family entry that reports connected claims
		// the single Facebook row, and later facebook_canvas or facebook_arcade entries are then
		// counted as connected without touching the views.
		for (int i = 0; i < SERVICE_LIST.length; i++) {
			
			String service = SERVICE_LIST[i];
			
			if (setAddAccountInfo(service) == ConnectServiceState.CONNECTED) {
				isConnect = true;
			} else if(setAddAccountInfo(service) == ConnectServiceState.ADD) {
				isAdd = true;
			}
		}
		
		// The linked section stays visible if any single service returned CONNECTED; for example,
		// a linked Google account with nothing else linked still shows it.
		if (isConnect) {
			_layoutConnect.setVisibility(View.VISIBLE);
		} else {
			_layoutConnect.setVisibility(View.GONE);
		}
		
		if (isAdd) {
			_layoutAdd.setVisibility(View.VISIBLE);
		} else {
			_layoutAdd.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 계정 확장 등록/삭제 상태에 따라 View에 Layout 를 보이게나 감춥니다. 
	 * @param service
	 * @return Connect 상태
	 */
	private ConnectServiceState setAddAccountInfo(String service) {
		// A null service keeps status 0 and an empty id, so it is laid out as unlinked.
		JoypleService joypleService = Profile.getService(service);
		
		int status = 0;
		String serviceId = "";
		
		if (joypleService != null) {
			status = joypleService.isConnected();
			
			// The id is read only for a linked service; any other status leaves it empty.
			if(status == 1) {
				serviceId = joypleService.getServiceId();
			} else {
				serviceId = "";
			}
		}


		// Example: for the email key with status 0, layoutEmailAccounts shows the add row and
		// returns false, the key matches neither later branch, and the method returns ADD.
		if (service.equals(SERVICE_TYPE_EMAIL) && layoutEmailAccounts(status, serviceId)) {
			return ConnectServiceState.CONNECTED;
		} else if (service.equals(SERVICE_TYPE_GOOGLE)) {
			// Example: Google enabled, with status 1 and id "a@b" puts "a@b" in the linked row and
			// returns CONNECTED; status 0 shows the add row and reaches ADD below.
			if (!Joyple.getInstance().enableAuthProvider(AuthType.GOOGLE)) {
				_layoutConnectGoogle.setVisibility(View.GONE);
				_layoutAddGoogle.setVisibility(View.GONE);
				return ConnectServiceState.NOT_SUPPORTED;
			} else if(layoutGoogleAccounts(status, serviceId)) {
				return ConnectServiceState.CONNECTED;
			}

		} else if(service.equals(SERVICE_TYPE_FACEBOOK)
				|| service.equals(SERVICE_TYPE_FACEBOOK_CANVAS)
				|| service.equals(SERVICE_TYPE_FACEBOOK_ARCADE)
				) {
			
			// All three Facebook keys pass through the same provider check and the same row
			// helper.
			if (!Joyple.getInstance().enableAuthProvider(AuthType.FACEBOOK)) {
				_layoutConnectFacebook.setVisibility(View.GONE);
				_layoutAddFacebook.setVisibility(View.GONE);
				return ConnectServiceState.NOT_SUPPORTED;
			} else if(layoutFacebookAccounts(status, serviceId)) {
				return ConnectServiceState.CONNECTED;
			}
		}
		
		// Reached by every service that is enabled but not linked.
		return ConnectServiceState.ADD;
	}

	/**
	 * 게스트 가입에서 넘어온경우 
	 * 계정 인증 및 UI 제한 적용
	 */
	private void setAccountsInfoWithGuest() {
		// Guest mode never shows the linked section, and the provider rows keep their layout
		// defaults unless the provider is disabled.
		_layoutConnect.setVisibility(View.GONE);
		_layoutAdd.setVisibility(View.VISIBLE);
		
		JoypleUser user = Profile.getLocalUser();
		
		String userkey = "";
		
		if(user != null) {
			userkey = user.getUserKey();
		}
		
		_txtUserKey.setText(userkey);
		
		// A disabled provider hides both of its rows in guest mode as well.
		if (!Joyple.getInstance().enableAuthProvider(AuthType.GOOGLE)) {
			_layoutConnectGoogle.setVisibility(View.GONE);
			_layoutAddGoogle.setVisibility(View.GONE);
		}
		
		if (!Joyple.getInstance().enableAuthProvider(AuthType.FACEBOOK)) {
			_layoutConnectFacebook.setVisibility(View.GONE);
			_layoutAddFacebook.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Google 계정 계정 확장 등록 상태(등록/삭제) 및 정보를 View에 셋팅
	 * @param status
	 * @param serviceId
	 * @return Google Connect 상태
	 */
	private boolean layoutGoogleAccounts(int status, String serviceId) {
		
		boolean isConnect = false;
		
		// Any status other than 1 is treated as unlinked.
		if (status == SERVICE_ON) {
			isConnect = true;
			_layoutConnectGoogle.setVisibility(View.VISIBLE);
			_layoutAddGoogle.setVisibility(View.GONE);
			_txtConnectGoogleAccount.setText(serviceId);
		} else {
			isConnect = false;
			_layoutConnectGoogle.setVisibility(View.GONE);
			_layoutAddGoogle.setVisibility(View.VISIBLE);
		}
		
		return isConnect;
	}
	
	/**
	 * Facebook 계정 확장 등록 상태(등록/삭제) 및 정보를 View에 셋팅
	 * Facebook 계정은 하나의 계정만 보여준다.
	 * 
	 * @param status
	 * @param serviceId
	 * @return Facebook Connect 상태
	 */
	private boolean layoutFacebookAccounts(int status, String serviceId) {
		
		// 이미 Facebook 계정이 셋팅된 경우 연결 상태로 간주
		boolean isConnect = true;
		
		// Facebook Account는 하나만 가져옵니다.
		if (!_isSettingFacebook) {
			// Example: facebook at status 0 shows the add row and returns false; facebook_canvas
			// at status 1 then claims the row and sets the flag; facebook_arcade skips this block
			// and returns true.
			if (status == SERVICE_ON) {
				isConnect = true;
				_isSettingFacebook = true;
				_layoutConnectFacebook.setVisibility(View.VISIBLE);
				_layoutAddFacebook.setVisibility(View.GONE);
				
				// A linked account with an empty id shows NO_INFORMATION.
				if (serviceId.length() > 0) {
					_txtConnectFacebookAccount.setText(serviceId);
				} else {
					_txtConnectFacebookAccount.setText(NO_INFORMATION);
				}
			} else {
				isConnect = false;
				_layoutConnectFacebook.setVisibility(View.GONE);
				_layoutAddFacebook.setVisibility(View.VISIBLE);
			}
		}
		
		return isConnect;
	}
	
	/**
	 * Email 계정 확장 등록 상태(등록/삭제) 및 정보를 View에 셋팅
	 * 
	 * @param status
	 * @param serviceId
	 * @return Email Connect 상태
	 */
	private boolean layoutEmailAccounts(int status, String serviceId) {
		boolean isConnect = false;
		
		// Stored before the status check, so an unlinked email leaves an empty string here.
		_emailAccount = serviceId;
		
		if (status == SERVICE_ON) {
			isConnect = true;
			_layoutConnectEmail.setVisibility(View.VISIBLE);
			_layoutAddEmail.setVisibility(View.GONE);
			_txtConnectEmailAccount.setText(serviceId);
		} else {
			isConnect = false;
			_layoutConnectEmail.setVisibility(View.GONE);
			_layoutAddEmail.setVisibility(View.VISIBLE);
		}
		
		return isConnect;
	}
	
	/**
	 * 계정 확장 등록
	 * @param authType
	 */
	private void requestThirdPartyConnect(final AuthType authType) {
		
		// Turns off that client's own link-error dialog; link failures are handled in the failed
		// callback below.
		AuthClient authClient = AuthClient.getInstance(authType.getLoginType());
		authClient.setShowThirdPartyLinkErrorDialog(false);
		// activity is inherited from BaseFragment; the callback runs after the provider flow
		// finishes.
		Joyple.getInstance().linkServiceWithAuthType(activity, authType, new AuthClient.ThirdConnectServiceCallback() {
			
			@Override
			public void success(JSONObject result) {
				
				// Reloads the user's service list so that the redraw below reads the newly linked
				// service.
				Profile.requestProfileUserInfoServices(getActivity(), new JoypleEventReceiver() {
					
					@Override
					public void onSuccessEvent(JoypleEvent event, JSONObject result) {
						
						// In account-setting mode the rows are rebuilt in place; other modes close
						// this screen instead.
						if(fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
							setAccountsInfo();
						}
						else {
							// Result code 15010 tells the host activity that a link was made from
							// the guest flow.
							activity.setResult(15010);
							finish();
						}
					}
					
					@Override
					public void onFailedEvent(JoypleEvent event, int status, String message) {
						
					}
				});
				
			}
			
			@Override
			public void failed(int code, String reason) {
				
				// Code -501 ends the flow silently, with no dialog.
				if(code == -501)
					return;
				
				// Codes -121 and -122 are handled here, and every other code falls through to the
				// generic server-status dialog.
				if(code == -121 || code == -122) {
					
					// Outside account-setting mode these codes only show the connected-account
					// error.
					if(fragmentType != FragmentType.JOYPLE_ACCOUNT_SETTING) {
						AsyncErrorDialog dialog = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("errorui_account_connected_label_title"));
						dialog.show();
					}
					else if (fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
						
						// In account-setting mode the server is asked about the account before the
						// user chooses what to do.
						Joyple.getInstance().requestVerifyAccount(getActivity(), new GalvanoEventReceiver() {
							
							@Override
							public void onSuccessEvent(GalvanoEvent event, JSONObject result) {

								// optString and optInt return "" and 0 for missing keys, so a
								// reply without dup_type takes the error-dialog branch.
								String userkey = result.optString("userkey");
								String accountId = result.optString("account_id");
								int dupType = result.optInt("dup_type");
								
								// Only dup_type 2 offers the switch dialog; any other value shows
								// the connected-account error.
								if (dupType == 2) {
									showLinkDialog(userkey, accountId, dupType);
								} else {
									AsyncErrorDialog dialog = new AsyncErrorDialog(activity, LanguageDataAdapter.getInstance().getLocalizeString("errorui_account_connected_label_title"));
									dialog.show();
								}
							}
							
							@Override
							public void onFailedEvent(GalvanoEvent event, int status, String message) {
								AsyncErrorDialog dialog = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status"));
								dialog.show();
							}
						});
					}
					
					return;
				}
				
				// Fallback dialog for every failure code not handled above.
				AsyncErrorDialog dialog = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status"));
				dialog.show();
			}
		});
	}
	
	/**
	 * Builds a two-button dialog from localized strings; the main text joins the guide and select
	 * texts with a newline. The positive button returns the conflicting account's data to the host
	 * activity and finishes it.
	 */
	private void showLinkDialog (final String userKey, final String accountId, final int dupType) {
		
		String content = LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_guide_label_text");
		String content2 = LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_select_label_text");
		
		JoypleDialog.Builder alert = new JoypleDialog.Builder(getActivity());
		alert
		.setTitle(LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_head_label_title"))
		.setMainContent(content + "\n" +content2)
		.setSubContent(LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_small_guide_label_text"))
		.setPositiveButton(null, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Packs status 1 together with the key, account id and dup type values from the
				// verify reply, then sends them with result code 15009.
				Intent intent = new Intent();
				intent.putExtra("status", 1);
				intent.putExtra("userkey", userKey);
				intent.putExtra("account_id", accountId);
				intent.putExtra("dup_type", dupType);
				getActivity().setResult(15009, intent);
				getActivity().finish();
			}
		})
		.setNegativeButton(null, new DialogInterface.OnClickListener() {
			
			// The negative button does not act on the account.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		// create() builds the dialog from the builder, and show() displays it.
		alert.create().show();
	}
	
	/**
	 * 계정 확장 해제
	 * @param authType
	 */
	private void requestDisconnectService(AuthType authType) {
	}
}

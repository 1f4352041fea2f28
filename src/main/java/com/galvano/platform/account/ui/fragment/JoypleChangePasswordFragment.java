/*
 * Runs a two-step password change on one screen, with each step held by a separate instance of
 * this fragment. In the first step the top field shows the account email read-only, and the
 * password typed below is checked by the server through Profile.requestCheckPassword. When that
 * check succeeds, a new instance is switched in with REQUEST_CHANGE_PWD set to true and the same
 * email. In that second step the top field takes a new password and the bottom field its
 * confirmation; after local checks, requestEditPassword saves the password, logs out, logs in
 * again with the email and new password, refreshes profile info and goes back. The fields
 * _isRequestChangePwd and _email are set in init from the arguments, and every listener uses them
 * to choose its branch.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.platform.JR;
import com.galvano.platform.JoypleUtil;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.account.ui.custom.LockableScrollView;

import org.json.JSONObject;

/**
 * Which step an instance runs is fixed by its arguments, which init reads once.
 */
public class JoypleChangePasswordFragment extends BaseFragment {
	/**
	 * Argument key; when it is true the instance runs the new-password step, and when it is absent
	 * or false it runs the current-password step.
	 */
	public static String REQUEST_CHANGE_PWD = "request_change_pwd";
	/**
	 * Argument key for the email that the first step forwards to the second, where it becomes the
	 * login id for the re-login.
	 */
	public static String EMAIL_ACCOUNT = "email_account";

	private boolean _isRequestChangePwd = false;
	private String _email;

	/**
	 * The EmailNPwd widgets hold the email in the first step and the new password in the second
	 * step.
	 */
	private TextView _txtEmailNPwd;
	private BackPressEditText _editEmailNPwd;
	private TextView _txtEmailNPwdErr;
	private View _lineEmailNPwd;

	private TextView _txtPassword;
	private BackPressEditText _editPassword;
	private TextView _txtPasswordErr;
	private View _linePassword;

	/**
	 * _btnDisableNext is an overlay that the text watchers show while _btnNext is disabled and
	 * hide while it is enabled.
	 */
	private RelativeLayout _btnNext;
	private RelativeLayout _btnDisableNext;
	private TextView _txtBtnNext;

	private LockableScrollView _scrollView;

	/**
	 * Both steps use this fragment type and layout; requestCheckPassword changes the type of the
	 * second instance after constructing it.
	 */
	public JoypleChangePasswordFragment() {
		super();
		this.fragmentType = FragmentType.JOYPLE_CHANGE_PASSWORD;
		this.layoutId = JR.layout("fragment_joyple_change_password");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Without a root view none of the lookups below could succeed, so the fragment finishes
		// instead.
		if (rootView == null) {
			finish();
			return null;
		}

		_scrollView = (LockableScrollView) rootView.findViewById(JR.id("joyple_change_email_scroll"));
		_txtEmailNPwd = (TextView) rootView.findViewById(JR.id("joyple_change_email_n_pwd_text"));
		_txtEmailNPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));
		_txtPassword = (TextView) rootView.findViewById(JR.id("joyple_change_password_password_text"));
		_txtPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_password"));

		_txtEmailNPwdErr = (TextView) rootView.findViewById(JR.id("joyple_change_email_n_pwd_error_text"));
		_txtPasswordErr = (TextView) rootView.findViewById(JR.id("joyple_change_password_error_text"));

		_editEmailNPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_change_email_n_pwd_edit"));
		_editEmailNPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));
		_editPassword = (BackPressEditText) rootView.findViewById(JR.id("joyple_change_password_edit"));
		_editPassword.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password"));
		_lineEmailNPwd = rootView.findViewById(JR.id("joyple_change_email_n_pwd_edit_focus_line"));
		_linePassword = rootView.findViewById(JR.id("joyple_change_password_edit_focus_line"));

		_btnNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_change_password_next_try_btn"));
		_btnDisableNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_change_password_next_try_disable_btn"));
		_txtBtnNext = (TextView) rootView.findViewById(JR.id("joyple_change_password_try_btn_text"));
		_txtBtnNext.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_button_title_next"));

		// init must run after every view is looked up, because it uses all of them; in the second
		// step it also replaces the labels and hints set above.
		init();

		return rootView;
	}

	/**
	 * Returning true consumes the IME action so focus stays put, while returning false lets the
	 * default action run, such as moving on or closing the keyboard.
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			int id = v.getId();
			if (id == _editEmailNPwd.getId()) {
				// An invalid entry returns true here so that focus stays on the field showing the
				// error.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					String emailNPwd = _editEmailNPwd.getText().toString();
					if (_isRequestChangePwd) {
						if (isValidatePassword(_txtEmailNPwdErr, _editEmailNPwd, emailNPwd)) {
							return false;
						}
					} else {
						if (isValidatePassword(_txtPasswordErr, _editPassword, emailNPwd)) {
							return false;
						}
					}
					return true;
				}
			} else if (id == _editPassword.getId()) {
				// DONE on the bottom field submits the form in the same way as the Next button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String emailNPwd = _editEmailNPwd.getText().toString();
					String password = _editPassword.getText().toString();
					if (_isRequestChangePwd) {
						// The && short-circuits, so only the first failing check shows its error
						// and clears its field.
						if (isValidatePassword(_txtEmailNPwdErr, _editEmailNPwd, emailNPwd) && isValidatePassword(_txtPasswordErr, _editPassword, password) && isValidatePwdConfirm(emailNPwd, password)) {
							requestEditPassword(password);
							return false;
						}
					} else {
						if (isValidatePassword(_txtPasswordErr, _editPassword, password)) {
							requestCheckPassword(password);
							return false;
						}
					}
					return true;
				}
			}

			return false;
		};
	};

	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Any focus change on either field turns scrolling back on for the scroll view.
			_scrollView.setScrollingEnabled(true);

			// The focus underline shows only while its field has focus.
			int visibility = hasFocus ? View.VISIBLE : View.GONE;

			int id = v.getId();
			if (id == _editEmailNPwd.getId()) {
				_lineEmailNPwd.setVisibility(visibility);
			} else if (id == _editPassword.getId()) {
				_linePassword.setVisibility(visibility);
			}
		}
	};

	/**
	 * Runs the same validation and request as the DONE action of the bottom field.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == _btnNext.getId()) {
				String emailNPwd = _editEmailNPwd.getText().toString();
				String password = _editPassword.getText().toString();
				if (_isRequestChangePwd) {
					if (isValidatePassword(_txtEmailNPwdErr, _editEmailNPwd, emailNPwd) && isValidatePassword(_txtPasswordErr, _editPassword, password) && isValidatePwdConfirm(emailNPwd, password)) {
						requestEditPassword(password);
					}
				} else {
					if (isValidatePassword(_txtPasswordErr, _editPassword, password)) {
						requestCheckPassword(password);
					}
				}
			}
		}
	};

	private void init() {

		_txtEmailNPwdErr.setText("");
		_txtPasswordErr.setText("");
		// Error labels start INVISIBLE, so their layout space is kept, while the focus lines start
		// GONE.
		_txtEmailNPwdErr.setVisibility(View.INVISIBLE);
		_txtPasswordErr.setVisibility(View.INVISIBLE);

		_lineEmailNPwd.setVisibility(View.GONE);
		_linePassword.setVisibility(View.GONE);

		_editEmailNPwd.setOnEditorActionListener(onEditorActionListener);
		_editPassword.setOnEditorActionListener(onEditorActionListener);

		_editEmailNPwd.setOnFocusChangeListener(onFocusChangeListener);
		_editPassword.setOnFocusChangeListener(onFocusChangeListener);

		// These defaults apply when no arguments were given, which puts the fragment in the first
		// step with an empty email.
		_email = "";
		_isRequestChangePwd = false;
		if (getArguments() != null) {
			_isRequestChangePwd = getArguments().getBoolean(REQUEST_CHANGE_PWD);
			_email = getArguments().getString(EMAIL_ACCOUNT);
		}

		if (_isRequestChangePwd) {
			_txtEmailNPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_new_password"));
			_txtPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_comfirm_password"));
			// In the second step the top field masks its input because it holds the new password.
			_editEmailNPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			_editEmailNPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_enter_your_new_password"));
			_editPassword.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_confirm_your_new_password"));
		} else {
			// In the first step the top field only displays the email in gray and cannot take
			// focus or input.
			_editEmailNPwd.setFocusable(false);
			_editEmailNPwd.setText(_email);
			_editEmailNPwd.setTextColor(JR.colorData("JoypleGrayText"));
		}

		// Enables Next whenever either field has text; for example, an empty top field with "abc"
		// below still enables it.
		_editEmailNPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String email = s.toString();
				if (TextUtils.isEmpty(email)) {
					if (_editPassword.getText().toString().length() == 0) {
						_btnNext.setEnabled(false);
						_btnDisableNext.setVisibility(View.VISIBLE);
					} else {
						_btnNext.setEnabled(true);
						_btnDisableNext.setVisibility(View.GONE);
					}
				} else {
					_btnNext.setEnabled(true);
					_btnDisableNext.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// In the first step Next depends only on this field, so an empty password disables it; in
		// the second step, as with the top field, either field having text enables it.
		_editPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String pwd = s.toString();
				if (TextUtils.isEmpty(pwd)) {
					if (_isRequestChangePwd) {
						if (_editEmailNPwd.getText().toString().length() == 0) {
							_btnNext.setEnabled(false);
							_btnDisableNext.setVisibility(View.VISIBLE);
						} else {
							_btnNext.setEnabled(true);
							_btnDisableNext.setVisibility(View.GONE);
						}
					} else {
						_btnNext.setEnabled(false);
						_btnDisableNext.setVisibility(View.VISIBLE);
					}
				} else {
					_btnNext.setEnabled(true);
					_btnDisableNext.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Next starts disabled, and the text watchers enable it once text is typed.
		_btnNext.setOnClickListener(onClickListener);
		_btnNext.setEnabled(false);
	}

	/**
	 * Validates one password field and updates its UI. An empty value shows the empty-password
	 * error and refocuses the field. A value rejected by JoypleUtil.isValidatePassword also clears
	 * the field. Only a valid value hides the error and returns true, so each call has visible
	 * side effects.
	 */
	private boolean isValidatePassword(TextView txtErr, EditText edit, String password) {
		boolean result = false;

		if (TextUtils.isEmpty(password)) {
			txtErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
			txtErr.setVisibility(View.VISIBLE);
			edit.requestFocus();
			hideSoftKeyboard(edit);
		} else if (JoypleUtil.isValidatePassword(password) == false) {
			txtErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
			txtErr.setVisibility(View.VISIBLE);
			edit.setText("");
			edit.requestFocus();
			hideSoftKeyboard(edit);
		} else {
			txtErr.setText("");
			txtErr.setVisibility(View.INVISIBLE);
			result = true;
		}
		return result;
	}

	/**
	 * The first argument is the new password and the second its confirmation. Every error goes to
	 * the bottom field's label, and a mismatch, for example "abc123" against "abc124", clears only
	 * the confirmation field.
	 */
	private boolean isValidatePwdConfirm(String password, String passwordConfirm) {
		boolean result = false;
		if (TextUtils.isEmpty(passwordConfirm)) {
			_txtPasswordErr.setVisibility(View.VISIBLE);
			_txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
			_editPassword.requestFocus();
			hideSoftKeyboard(_editPassword);
		} else if (password.equals(passwordConfirm) == false) {
			_txtPasswordErr.setVisibility(View.VISIBLE);
			_txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_login_differpw_label_title"));
			_editPassword.setText("");
			_editPassword.requestFocus();
			hideSoftKeyboard(_editPassword);
		} else {
			_txtPasswordErr.setText("");
			_txtPasswordErr.setVisibility(View.INVISIBLE);
			result = true;
		}
		return result;
	}

	/**
	 * Asks the server to verify the current password, and on success switches to a second instance
	 * of this fragment set up for the new-password step.
	 */
	private void requestCheckPassword(final String password) {
		Profile.requestCheckPassword(getActivity(), password, new JoypleEventReceiver() {

			@Override
			public void onSuccessEvent(JoypleEvent event, JSONObject jsonObject) {
				JoypleChangePasswordFragment changePasswordFragment = new JoypleChangePasswordFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean(JoypleChangePasswordFragment.REQUEST_CHANGE_PWD, true);
				// The email is forwarded because the second step uses it for loginWithEmail.
				bundle.putString(JoypleChangePasswordFragment.EMAIL_ACCOUNT, _email);
				changePasswordFragment.setArguments(bundle);
				changePasswordFragment.setFragmentType(FragmentType.JOYPLE_CHANGE_PASSWORD_CONFIRM);
				fragmentAware.fragmentSwitch(changePasswordFragment);
			}

			@Override
			public void onFailedEvent(JoypleEvent event, int errorCode, String message) {
				// On any failure the password field is cleared and refocused before the message is
				// chosen.
				_editPassword.setText("");
				_editPassword.requestFocus();
				// Error code -114 gets the different-password message, and every other code gets
				// the generic error.
				if (errorCode == -114) {
					_txtPasswordErr.setVisibility(View.VISIBLE);
					_txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_login_differpw_label_title"));
				} else {
					_txtPasswordErr.setVisibility(View.VISIBLE);
					_txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error"));
				}
			}
		});
	}

	/**
	 * After the server accepts the new password, the session is ended and reopened with the new
	 * credentials, so each step below runs inside the callback of the one before.
	 */
	private void requestEditPassword(final String password) {
		Profile.requestEditPassword(getActivity(), password, new JoypleEventReceiver() {

			@Override
			public void onSuccessEvent(JoypleEvent event, JSONObject jsonObject) {
				// The login starts from the logout callback whatever state or exception the logout
				// reports.
				Joyple.getInstance().logout(getActivity(), new JoypleSession.JoypleStatusCallback() {

					@Override
					public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
						Joyple.getInstance().loginWithEmail(getActivity(), _email, password, new JoypleSession.JoypleStatusCallback() {

							@Override
							public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
								// Only an OPEN session counts as a successful login; the profile
								// refresh then calls back() whether it succeeds or fails.
								if (state == JoypleSession.State.OPEN) {
									Profile.requestProfileUserInfoServices(getActivity(), new JoypleEventReceiver() {

										@Override
										public void onSuccessEvent(JoypleEvent event, JSONObject jsonObject) {
											back();
										}

										@Override
										public void onFailedEvent(JoypleEvent event, int errorCode, String message) {
											back();
										}
									});
								} else {
									// If the login does not open a session, a generic error dialog
									// is shown and the fragment stays on screen.
									AsyncErrorDialog alert = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error"));
									alert.show();
								}
							}
						});
					}
				});
			}

			@Override
			public void onFailedEvent(JoypleEvent event, int errorCode, String message) {
				// On failure both fields are cleared and focus returns to the new-password field;
				// code -124 shows the invalid-password error under that field, and any other code
				// shows a generic dialog.
				_editEmailNPwd.setText("");
				_editPassword.setText("");
				_editEmailNPwd.requestFocus();
				if (errorCode == -124) {
					_txtEmailNPwdErr.setVisibility(View.VISIBLE);
					_txtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
				} else {
					AsyncErrorDialog alert = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error"));
					alert.show();
				}
			}
		});
	}

}

/*
 * Drives an email-and-password sign-in panel. init binds the views from a root view, fills in
 * their localized texts and attaches the listeners; onClickEmail then reveals the panel and
 * focuses the email field. Text watchers keep the login button enabled while either field holds
 * text. The click and editor-action listeners validate both fields and hand them to the
 * JoypleEmailListener, and the register and forgot-password buttons only forward a click event to
 * it. The caller reports a failed sign-in back through setResultInfo, which shows a message,
 * clears fields and moves focus.
 */
package com.galvano.platform.account.ui.view;

import android.app.Activity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.platform.JR;
import com.galvano.platform.JoypleUtil;
import com.galvano.platform.account.ui.common.JoypleActivity;
import com.galvano.platform.account.ui.custom.BackPressEditText;

public class JoypleEmailLoginView {

	/**
	 * Forwarded through JoypleEmailListener.onClick: REGISTER_N_ENROLL comes from the register
	 * button and FIND_EMAIL from the forgot-password button.
	 */
	public static enum JoypleEmailClickEvent {
		REGISTER_N_ENROLL, 
		FIND_EMAIL
	};

	/**
	 * result receives an email and password only after both have passed validation in this class;
	 * onClick receives the two link-button events.
	 */
	public static interface JoypleEmailListener {
		public void result(String inputEmail, String inputPassword);

		public void onClick(JoypleEmailClickEvent clickEvent);
	};

	private JoypleActivity _mainActivity;

	private JoypleEmailListener _joypleEmailListener;

	private RelativeLayout _layoutEmailContext;
	private RelativeLayout _btnLogin;
	private RelativeLayout _btnDisableLogin;
	private RelativeLayout _btnRegister;
	private RelativeLayout _btnFindPassword;

	private TextView _txtLoginTryBtn;
	private TextView _txtRegister;
	private TextView _txtFindPassword;

	private BackPressEditText _editEmail;
	private BackPressEditText _editPassword;

	private TextView _txtEmailError;
	private TextView _txtEmailPasswordError;
	
	private TextView _txtEmail;
	private TextView _txtPassword;
	
	private View _lineEmail;
	private View _linePassword;
	
	/**
	 * Applied to the content area in init and changed to VISIBLE by onClickEmail. Because it is
	 * kept in a field, calling init again re-applies the current state instead of always hiding
	 * the area.
	 */
	private int _emailVisible = View.INVISIBLE;

	/**
	 * The activity must be a JoypleActivity, or the cast throws ClassCastException. Its
	 * showSoftkeyboard and hideSoftKeyboard methods handle every keyboard change in this class.
	 */
	public JoypleEmailLoginView(Activity mainActivity, JoypleEmailListener joypleEmailListener) {
		_mainActivity = (JoypleActivity) mainActivity;
		_joypleEmailListener = joypleEmailListener;
	}

	/**
	 * Must run before onClickEmail or setResultInfo, because every view field those methods use is
	 * assigned only here.
	 */
	public void init(View rootView) {

		_layoutEmailContext = (RelativeLayout) rootView.findViewById(JR.id("joyple_email_contents_area"));

		_btnRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_email_register_btn"));
		_btnFindPassword = (RelativeLayout) rootView.findViewById(JR.id("joyple_email_forgot_password_btn"));
		_btnLogin = (RelativeLayout) rootView.findViewById(JR.id("joyple_email_login_try_btn"));
		_btnDisableLogin = (RelativeLayout) rootView.findViewById(JR.id("joyple_email_login_try_disable_btn"));
		
		_txtLoginTryBtn = (TextView) rootView.findViewById(JR.id("joyple_email_login_try_text"));		
		_txtLoginTryBtn.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_login_login_top_title"));

		_editEmail =(BackPressEditText) rootView.findViewById(JR.id("joyple_email_account_edit"));
		_editEmail.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));		
		_editPassword =(BackPressEditText) rootView.findViewById(JR.id("joyple_email_password_edit"));
		_editPassword.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password"));
		
		_txtRegister = (TextView) rootView.findViewById(JR.id("joyple_email_register_text"));
		_txtRegister.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_with_email"));
		
		_txtFindPassword = (TextView) rootView.findViewById(JR.id("joyple_email_forgot_password_text"));		
		_txtFindPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_forgot_passsword"));		
		
		_txtEmailError = (TextView) rootView.findViewById(JR.id("joyple_email_account_error_text"));
		_txtEmailPasswordError = (TextView) rootView.findViewById(JR.id("joyple_email_password_error_text"));
		
		_txtEmail = (TextView) rootView.findViewById(JR.id("joyple_email_account_text"));
		_txtEmail.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));
		
		_txtPassword = (TextView) rootView.findViewById(JR.id("joyple_email_password_text"));
		_txtPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_password"));
		
		_lineEmail = rootView.findViewById(JR.id("joyple_email_account_edit_focus_line"));
		_linePassword = rootView.findViewById(JR.id("joyple_email_password_edit_focus_line"));

		// Both focus underlines start hidden; the focus listener shows only the line under the
		// focused field.
		_lineEmail.setVisibility(View.GONE);
		_linePassword.setVisibility(View.GONE);
		
		_layoutEmailContext.setVisibility(_emailVisible);
		
		_txtEmailError.setText("");
		_txtEmailPasswordError.setText("");		
		
		// Wraps the already localized text and underlines its whole length, from 0 to length(), so
		// the register and forgot-password buttons read as links.
		SpannableString spanString1 = new SpannableString(_txtRegister.getText());
		spanString1.setSpan(new UnderlineSpan(), 0, spanString1.length(), 0);
		_txtRegister.setText(spanString1);
		
		SpannableString spanString2 = new SpannableString(_txtFindPassword.getText());
		spanString2.setSpan(new UnderlineSpan(), 0, spanString2.length(), 0);
		_txtFindPassword.setText(spanString2);
		
		// INVISIBLE rather than GONE keeps the space reserved, so showing an error later does not
		// shift the layout.
		_txtEmailError.setVisibility(View.INVISIBLE);
		_txtEmailPasswordError.setVisibility(View.INVISIBLE);
		
		_btnRegister.setOnClickListener(onClickListener);
		_btnFindPassword.setOnClickListener(onClickListener);
		_btnRegister.setOnTouchListener(onTouchListener);
		_btnFindPassword.setOnTouchListener(onTouchListener);

		_btnLogin.setOnClickListener(onClickListener);
		// Login starts disabled; the text watchers below enable it as soon as either field has
		// text.
		_btnLogin.setEnabled(false);
		_editEmail.setOnEditorActionListener(onEditorActionListener);
		_editPassword.setOnEditorActionListener(onEditorActionListener);
		_editEmail.setOnFocusChangeListener(onFocusChangeListener);
		_editPassword.setOnFocusChangeListener(onFocusChangeListener);
		// The button is disabled, with the disabled overlay shown, only when both fields are
		// empty. For example, email "a" with an empty password enables it, and the click path then
		// reports the empty password. This also fires on programmatic setText(""), so clearing
		// fields in setResultInfo or isValidateEmail updates the button too.
		_editEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String input = s.toString();
				if (TextUtils.isEmpty(input)) {
					if(_editPassword.getText().toString().length() == 0) {
						_btnLogin.setEnabled(false);
						_btnDisableLogin.setVisibility(View.VISIBLE);
					} else {
						_btnLogin.setEnabled(true);
						_btnDisableLogin.setVisibility(View.GONE);
					}
				} else {
					_btnLogin.setEnabled(true);
					_btnDisableLogin.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});		
		
		// Mirrors the email watcher with the fields swapped, so the button state is the same
		// whichever field changed last.
		_editPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String input = s.toString();
				if (TextUtils.isEmpty(input)) {
					if(_editEmail.getText().toString().length() == 0) {
						_btnLogin.setEnabled(false);
						_btnDisableLogin.setVisibility(View.VISIBLE);
					} else {
						_btnLogin.setEnabled(true);
						_btnDisableLogin.setVisibility(View.GONE);
					}
				} else {
					_btnLogin.setEnabled(true);
					_btnDisableLogin.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
			
	}
	
	/**
	 * Requires init first. Sets the stored visibility, shows the area, then gives the email field
	 * focus and opens the soft keyboard on it.
	 */
	public void onClickEmail() {
		_emailVisible = View.VISIBLE;
		_layoutEmailContext.setVisibility(_emailVisible);
		
		_editEmail.setFocusable(true);
		_editEmail.requestFocus();		
		_mainActivity.showSoftkeyboard(_editEmail);
	}

	/**
	 * Shared by the three buttons and dispatched by view id. On login, the && short-circuits, so
	 * the password is neither checked nor flagged while the email is invalid. The keyboard is
	 * hidden and result is called only when both checks pass.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String inputEmail = null;
			String inputPassword = null;

			int id = v.getId();
			
			if(id == _btnRegister.getId()) {
				_mainActivity.hideSoftKeyboard(_editEmail);
				_joypleEmailListener.onClick(JoypleEmailClickEvent.REGISTER_N_ENROLL);
			} else if(id == _btnFindPassword.getId()) {
				_mainActivity.hideSoftKeyboard(_editEmail);
				_joypleEmailListener.onClick(JoypleEmailClickEvent.FIND_EMAIL);
			} else if(id == _btnLogin.getId()) {
				inputEmail = _editEmail.getText().toString();
				inputPassword = _editPassword.getText().toString();
				
				if (isValidateEmail(inputEmail) && isValidatePassword(inputPassword)) {
					_mainActivity.hideSoftKeyboard(_editEmail);
					_joypleEmailListener.result(inputEmail, inputPassword);
				}				
			}
		}
	};

	/**
	 * On gaining focus, the field's underline appears and its label turns orange. On losing focus,
	 * the line is removed and the label turns grey.
	 */
	private OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			int id = v.getId();
			
			int visibility = hasFocus ? View.VISIBLE : View.GONE;
			int colorData = hasFocus ? JR.colorData("JoypleOrangeText") : JR.colorData("JoypleGrayText");
			if(id == _editEmail.getId()) {
				_lineEmail.setVisibility(visibility);
				_txtEmail.setTextColor(colorData);
			} else if(id == _editPassword.getId()) {				
				_linePassword.setVisibility(visibility);				
				_txtPassword.setTextColor(colorData);				
			}
		}
	};

	/**
	 * Returning true consumes the IME action. An invalid email on NEXT returns true, so focus
	 * stays on the email field. A valid one reaches return false, leaving the default handling to
	 * move focus on. On DONE in the password field, both fields are validated before result is
	 * called, and false is still returned afterwards.
	 */
	private OnEditorActionListener onEditorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			int id = v.getId();
			
			if(id == _editEmail.getId()) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_NEXT :
					String inputEmail = _editEmail.getText().toString();
					if(isValidateEmail(inputEmail) == false)	return true;
				}
			} else if(id == _editPassword.getId()) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE :
					String inputEmail = _editEmail.getText().toString();
					String inputPassword = _editPassword.getText().toString();
					if (isValidateEmail(inputEmail) == false || isValidatePassword(inputPassword) == false)	return true;				
					_joypleEmailListener.result(inputEmail, inputPassword);
				}
			}

			return false;
		}
	};
	
	/**
	 * Colours the button label orange while it is pressed and white again on release or cancel. It
	 * always returns false so the touch still reaches the click listener.
	 */
	private OnTouchListener onTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			int id = v.getId();
			
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(id == _btnRegister.getId()) {
						_txtRegister.setTextColor(JR.colorData("JoypleOrangeText"));
					} else if(id == _btnFindPassword.getId()) {
						_txtFindPassword.setTextColor(JR.colorData("JoypleOrangeText"));
					}
					break;
				// Has no break, so a release runs the same colour reset as a cancel.
				case MotionEvent.ACTION_UP:
					
				case MotionEvent.ACTION_CANCEL:
					if(id == _btnRegister.getId()) {
						_txtRegister.setTextColor(JR.colorData("JoypleWhiteText"));
					} else if(id == _btnFindPassword.getId()) {
						_txtFindPassword.setTextColor(JR.colorData("JoypleWhiteText"));
					}
					
					break;
			}
			
			return false;
		}
	};
	
	/**
	 * Each listed code picks which label shows a message and which fields are cleared. -100 and
	 * -113 show a message under the email field, clear both fields and focus the email field. -101
	 * shows a message under the password field, clears only the password and focuses it. -513
	 * clears and focuses the password without a message. Any other code clears both fields and
	 * focuses the email field silently.
	 */
	public void setResultInfo(int errorCode) {
		if(errorCode == -100) {
			_txtEmailError.setVisibility(View.VISIBLE);
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notexist_label_title"));
		    _editEmail.setText("");
		    _editPassword.setText("");
			_editEmail.requestFocus();
		} else if(errorCode == -101) {
			_txtEmailPasswordError.setVisibility(View.VISIBLE);
			_txtEmailPasswordError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_invalid_account_password"));			
			_editPassword.setText("");
			_editPassword.requestFocus();			
		} else if(errorCode == -113) {
			_txtEmailError.setVisibility(View.VISIBLE);
			_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_duplemail_label_title"));
			_editEmail.setText("");
			_editPassword.setText("");
			_editEmail.requestFocus();
		} else if(errorCode == -513) {
			_editPassword.setText("");
			_editPassword.requestFocus();	
		} else {
			_editEmail.setText("");
			_editPassword.setText("");
			_editEmail.requestFocus();
		}
	}
	
	/**
	 * Returns true only for non-empty text that JoypleUtil.isValidateEmailAddress accepts, and
	 * hides the error label in that case. Each failure shows a message, focuses the email field
	 * and hides the keyboard. A malformed address is also cleared, which through the watcher
	 * disables login if the password is empty too.
	 */
	private boolean isValidateEmail(String inputEmail) {
		boolean result = false;

		if (TextUtils.isEmpty(inputEmail)) {
			_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
			_txtEmailError.setVisibility(View.VISIBLE);
			_editEmail.requestFocus();
			_mainActivity.hideSoftKeyboard(_editEmail);				
		} else if (JoypleUtil.isValidateEmailAddress(inputEmail) == false) {
			_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
			_txtEmailError.setVisibility(View.VISIBLE);
			_editEmail.setText("");
			_editEmail.requestFocus();
			_mainActivity.hideSoftKeyboard(_editEmail);				
		} else {
			_txtEmailError.setText("");
			_txtEmailError.setVisibility(View.INVISIBLE);
			result = true;
		}
		return result;
	}
	
	/**
	 * Checks only for emptiness, so any non-empty text passes here. On failure it shows the
	 * message under the password field, focuses it and hides the keyboard.
	 */
	private boolean isValidatePassword(String inputPassword) {
		boolean result = false;

		if (TextUtils.isEmpty(inputPassword)) {
			_txtEmailPasswordError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
			_txtEmailPasswordError.setVisibility(View.VISIBLE);
			_editPassword.requestFocus();
			_mainActivity.hideSoftKeyboard(_editPassword);
		} else {
			_txtEmailPasswordError.setText("");
			_txtEmailPasswordError.setVisibility(View.INVISIBLE);
			result = true;
		}

		return result;
	}
}

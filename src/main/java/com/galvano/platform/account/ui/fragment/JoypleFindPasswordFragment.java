/*
 * Collects an email address, checks it locally, and asks the server to send a temporary password,
 * then shows a sent confirmation. One class serves two states chosen by fragmentType: the input
 * state set by the constructor, and a finished state set on a fresh instance after a successful
 * request, which is then switched in through fragmentAware. onCreateView binds and localizes the
 * views, then init picks which area to show and wires the listeners. The text watcher gates the
 * Next button, and both a Next click and the keyboard Done action pass through isValidateEmail
 * before callPasswordFindAPI. A failed request maps its error code to an inline message or a
 * dialog.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.platform.JR;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleUtil;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;

import org.json.JSONObject;

/**
 * Joyple Account SDK Fragment Interface Implementation
 * ---- Find Password (JoypleFindPasswordFragment.java)
 */
public class JoypleFindPasswordFragment extends BaseFragment {
	private BackPressEditText _editEmail;
	private RelativeLayout _btnNext;
	private RelativeLayout _btnDisableNext;
	private TextView _txtCustomer;
	private TextView _txtFindPwdNext;
	private View _lineEmail;
	private TextView _txtEmail;
	private TextView _txtEmailError;
	private TextView _txtFindSendFinish;
	private TextView _txtPwdGuide;
	
	private RelativeLayout _layoutSendArea;
	private RelativeLayout _layoutFinish;
	
	
	
	/**
	 * Defaults to the input state; the finished state is reached only through setFragmentType on a
	 * new instance.
	 */
	public JoypleFindPasswordFragment()
	{
		fragmentType = FragmentType.JOYPLE_FIND_PASSWORD;
		layoutId = JR.layout("fragment_joyple_find_password");
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// With no root view the fragment finishes and returns null before any lookup runs.
		if(rootView == null)
		{
			finish();
			return null;
		}
		
		// The send area and the finish area are alternatives; init makes exactly one of them
		// visible.
		_layoutSendArea = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_password_contents_send_area"));
		_layoutFinish = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_send_finish"));
		
		_btnNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_password_next_btn"));
		_btnDisableNext = (RelativeLayout) rootView.findViewById(JR.id("joyple_find_password_next_disable_btn"));
		_editEmail = (BackPressEditText) rootView.findViewById(JR.id("joyple_find_password_email_edit"));
		_editEmail.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));
		_lineEmail = rootView.findViewById(JR.id("joyple_find_password_email_edit_focus_line"));
		_txtEmail = (TextView) rootView.findViewById(JR.id("joyple_find_password_email_text"));
		_txtEmail.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));
		_txtEmailError = (TextView) rootView.findViewById(JR.id("joyple_find_password_email_error_text"));
		_txtCustomer = (TextView) rootView.findViewById(JR.id("joyple_find_password_customer_btn"));
		_txtCustomer.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_game_customer_support"));
		_txtPwdGuide = (TextView) rootView.findViewById(JR.id("joyple_find_password_guide_text"));
		_txtPwdGuide.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_forgot_passsword_temporary_password_send"));
		_txtFindPwdNext = (TextView) rootView.findViewById(JR.id("joyple_find_password_next_text"));
		_txtFindPwdNext.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_button_title_next"));
		_txtFindSendFinish = (TextView) rootView.findViewById(JR.id("joyple_find_send_finish_text"));
		_txtFindSendFinish.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_forgot_passsword_temporary_password_sent"));
		
		init();
		
		return rootView;
	}
	
	
	private void init() 
	{
		// The error text starts hidden; only isValidateEmail or a failed request reveals it.
		_txtEmailError.setVisibility(View.GONE);
		
		// Underlines the whole localized customer support label already set in onCreateView.
		SpannableString content = new SpannableString(_txtCustomer.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		_txtCustomer.setText(content);
		
		
		_btnNext.setOnClickListener(onClickListener);
		_txtCustomer.setOnClickListener(onClickListener);
		
		// In the finished state Next is enabled and its disabled overlay hidden, because a click
		// there only goes back. In the input state Next starts disabled until the watcher sees a
		// valid address.
		if(fragmentType == FragmentType.JOYPLE_FIND_PASSWROD_FINISHED)
		{
			_layoutSendArea.setVisibility(View.GONE);
			_layoutFinish.setVisibility(View.VISIBLE);
			_btnNext.setEnabled(true);
			_btnDisableNext.setVisibility(View.GONE);
		}
		else 
		{
			_layoutSendArea.setVisibility(View.VISIBLE);
			_layoutFinish.setVisibility(View.GONE);
			_btnNext.setEnabled(false);
			_btnDisableNext.setVisibility(View.VISIBLE);
		}
		
		
		
		// Recolors the customer support link while it is pressed; returning false keeps the event
		// unconsumed, so its click listener still runs.
		_txtCustomer.setOnTouchListener(
				new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						switch(event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								_txtCustomer.setTextColor(JR.colorData("JoypleOrangeText"));
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								_txtCustomer.setTextColor(JR.colorData("JoypleWhiteText"));
								break;
						}
						
						return false;
					}
				}
		);
		
		
		_editEmail.addTextChangedListener(
				new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Runs on every keystroke: a non-empty address accepted by
						// JoypleUtil.isValidateEmailAddress enables Next and hides the overlay,
						// and anything else reverses both. No error text is shown here; that is
						// left to isValidateEmail.
						String userEmail = s.toString();
						if(!TextUtils.isEmpty(userEmail) && JoypleUtil.isValidateEmailAddress(userEmail)) 
						{
							_btnNext.setEnabled(true);
							_btnDisableNext.setVisibility(View.GONE);
						} 
						else 
						{
							_btnNext.setEnabled(false);
							_btnDisableNext.setVisibility(View.VISIBLE);
						}
						
					}

					@Override
					public void afterTextChanged(Editable s)
					{
					}
				}
		);
		
		
		_editEmail.setOnEditorActionListener(
				new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						// Only the Done action is handled. An invalid address returns true to
						// consume the action after isValidateEmail has shown the error. A valid
						// one sends the request and returns false, so default handling still runs.
						if(actionId == EditorInfo.IME_ACTION_DONE) 
						{
							String userEmail = _editEmail.getText().toString();
							
							if(!isValidateEmail(userEmail)) {
								return true;
							} else {
								callPasswordFindAPI(userEmail);
							}
						}
						
						return false;
					}
				}
		);
		
		_editEmail.setOnFocusChangeListener(
				new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						// Focus shows the underline and colors the label orange; losing focus
						// hides the line and turns the label gray.
						int visible = hasFocus ? View.VISIBLE : View.GONE;
						int color = hasFocus ? JR.colorData("JoypleOrangeText") : JR.colorData("JoypleGrayText");
						 
						 
						_lineEmail.setVisibility(visible);
						_txtEmail.setTextColor(color);
					}
				}
		);
	}
	
	
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if(id == _btnNext.getId()) {
				// In the finished state Next only returns to the previous screen and never reads
				// the email field.
				if(fragmentType == FragmentType.JOYPLE_FIND_PASSWROD_FINISHED) {
					back();
					return;
				} else {
					String userEmail = _editEmail.getText().toString();
					if(!isValidateEmail(userEmail)) {
						return;
					} else {
						callPasswordFindAPI(userEmail);
					}
				}
			} else if(id == _txtCustomer.getId()) {
				
				// The result callback is empty, so nothing on this screen reacts to the customer
				// service outcome.
				Joyple.getInstance().showCustomerServiceByUI(getActivity(), new JoypleResultCallback<Void>() {
					@Override
					public void onResult(JoypleResult<Void> result) {					
					}
					
				});
			}
		}
	};
	
	
	
	/**
	 * Validates and reports in one step. On failure it writes the matching localized error, makes
	 * it visible, refocuses the field and hides the keyboard. On success it hides any earlier
	 * error. Returns true only for a non-empty, well-formed address.
	 */
	private boolean isValidateEmail(String userEmail) {
		boolean ret = false;
		
		if (TextUtils.isEmpty(userEmail)) {
			_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString(
					"errorui_common_emptyemail_label_title"));
			_txtEmailError.setVisibility(View.VISIBLE);
			_editEmail.requestFocus();
		} else if (!JoypleUtil.isValidateEmailAddress(userEmail)) {
			_txtEmailError.setText(LanguageDataAdapter.getInstance()
					.getLocalizeString("errorui_common_invalidemail_label_title"));
			_txtEmailError.setVisibility(View.VISIBLE);
			// An invalid address is cleared so the user retypes it, while an empty one needs no
			// clearing. Clearing also fires the text watcher, which disables Next again.
			_editEmail.setText("");
			_editEmail.requestFocus();
		} else {
			_txtEmailError.setVisibility(View.GONE);
			ret = true;
		}
		
		if(!ret) {
			hideSoftKeyboard(_editEmail);
		}
		return ret;
	}
	
	
	private void callPasswordFindAPI(String userEmail)
	{	
		// The keyboard is hidden before the request; its outcome arrives in one of the receiver's
		// two methods.
		hideSoftKeyboard(_editEmail);
		
		Profile.requestFindPassword(activity, userEmail, new JoypleEventReceiver() {
			@Override
			public void onSuccessEvent(JoypleEvent event, JSONObject data)
			{
				// Success leaves this instance unchanged: a new fragment in the finished state
				// replaces it, and that fragment's init shows the sent message instead.
				JoypleFindPasswordFragment fragment = new JoypleFindPasswordFragment();
				fragment.setFragmentType(FragmentType.JOYPLE_FIND_PASSWROD_FINISHED);
				fragmentAware.fragmentSwitch(fragment);
			}
			
			
			@Override
			public void onFailedEvent(JoypleEvent event, int errorCode, String errorMsgText)
			{
				// Every failure clears and refocuses the field, and through the text watcher this
				// disables Next until a valid address is typed again.
				_editEmail.setText("");
				_editEmail.requestFocus();
				
				
				// Codes -100, -115 and -127 show an inline message under the field, while -141 and
				// any other code show a dialog. For example, -115 reuses the same invalid-email
				// string as the local check.
				if(errorCode == -100)
				{
					_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notexist_label_title"));
					_txtEmailError.setVisibility(View.VISIBLE);
				}
				else if(errorCode == -115) 
				{
					_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
					_txtEmailError.setVisibility(View.VISIBLE);
				}
				else if(errorCode == -127)
				{
					_txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_withdraw_label_title"));
					_txtEmailError.setVisibility(View.VISIBLE);
				}
				else if(errorCode == -141) {
					AsyncErrorDialog dlg = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notcert_label_title"));
					dlg.show();
				}
				else
				{
					AsyncErrorDialog dlg = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("alert_common_errortry_label_title"));
					dlg.show();
				}
			}
		});
	}
}

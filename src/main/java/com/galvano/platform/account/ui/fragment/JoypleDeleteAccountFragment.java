/*
 * Shows the local user's key on the account deletion screen, lets the user copy it to the
 * clipboard, and starts account withdrawal. onCreateView binds the views, then init fills the
 * texts and attaches the listeners. Withdrawal finishes asynchronously in a session callback: it
 * either shows an error dialog or, once the session is CLOSED, sets a result code on the host
 * activity and finishes it.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.JR;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.MessageUtils;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

/**
 * Joyple Account SDK Fragment Interface Implementation
 * ---- Delete Account (JoypleDeleteAccountFragment.java)
 */
public class JoypleDeleteAccountFragment extends BaseFragment {
	private RelativeLayout _btnUserKeyCopy;
	private RelativeLayout _btnDelete;
	private TextView _txtUserKey;
	private TextView _txtUserKeyCopy;
	private TextView _txtDesc;
	private TextView _txtUserKeyLab;
	
	
	public JoypleDeleteAccountFragment() 
	{
		fragmentType = FragmentType.JOYPLE_DELETE_ACCOUNT;
		layoutId = JR.layout("fragment_joyple_delete_account");
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// If the base call left no root view, the fragment finishes itself and returns null, so
		// none of the lookups below run.
		if(rootView == null)
		{
			finish();
			return null;
		}
		
		_btnUserKeyCopy = (RelativeLayout) rootView.findViewById(JR.id("joyple_delete_account_userkey_btn"));
		_btnDelete = (RelativeLayout) rootView.findViewById(JR.id("joyple_delete_account_delete_btn"));
		_txtUserKey = (TextView) rootView.findViewById(JR.id("joyple_delete_account_userkey_text"));
		_txtUserKeyCopy = (TextView) rootView.findViewById(JR.id("joyple_delete_account_userkey_copy_text"));
		_txtDesc = (TextView) rootView.findViewById(JR.id("joyple_delete_account_desc_text"));
		_txtUserKeyLab = (TextView) rootView.findViewById(JR.id("joyple_delete_account_number_label"));
		
		_txtUserKeyLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_profile_userkey_label_title"));
		
		// init must run after these lookups, because it reads and wires every field assigned
		// above.
		init();
		
		return rootView;
	}
	
	
	private void init()
	{
		// Starts empty so that, with no local user, the key view is cleared rather than keeping
		// its layout text.
		String userKey = "";

		if(!ObjectUtils.isEmpty(Profile.getLocalUser())) {
			userKey = Profile.getLocalUser().getUserKey();
		}
		
		_txtUserKey.setText(userKey);
		
		// Underlines the whole copy label as it currently reads; for a 4-character label the span
		// runs from 0 to 4.
		SpannableString content = new SpannableString(_txtUserKeyCopy.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		_txtUserKeyCopy.setText(content);
		
		String desc1 = LanguageDataAdapter.getInstance().getLocalizeString("ui_possible_contact_custmer_support");
		String desc2 = LanguageDataAdapter.getInstance().getLocalizeString("errorui_if_you_unregister_need_wait_seven_days");
		_txtDesc.setText("* " + desc1 + "\n\n* " + desc2);
		
		_btnUserKeyCopy.setOnClickListener(onClickListener);
		_btnDelete.setOnClickListener(onClickListener);
		
		
		// Recolors the copy label while it is pressed: orange on ACTION_DOWN, then white again on
		// ACTION_UP or ACTION_CANCEL, so sliding off the button also restores it.
		_btnUserKeyCopy.setOnTouchListener(
				new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						switch(event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								_txtUserKeyCopy.setTextColor(JR.colorData("JoypleOrangeText"));
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								_txtUserKeyCopy.setTextColor(JR.colorData("JoypleWhiteText"));
								break;
						}
						
						// Returning false leaves the event unconsumed, so the shared click
						// listener still fires.
						return false;
					}
				}
		);
	}
	
	
	
	/**
	 * Reads the button fields only when a click arrives, after init has assigned them, and tells
	 * the two buttons apart by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if(id == _btnUserKeyCopy.getId()) {
				// With no local user nothing is copied; the key is read afresh here, not taken
				// from the text view.
				if(Profile.getLocalUser() != null)
				{
					String userKey = Profile.getLocalUser().getUserKey();
					
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Joyple UserKey Copy", userKey);
					clipboard.setPrimaryClip(clip);
					
					MessageUtils.toast(getActivity(), "COPYED");
				}
			} else if(id == _btnDelete.getId()) {
				Joyple.getInstance().withdraw(getActivity(), new JoypleSession.JoypleStatusCallback() {					
					@Override
					public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {

						// An exception takes precedence over the state: an error dialog appears
						// and the activity stays open.
						if(exception != null) {
							AsyncErrorDialog dlg = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status"));
							dlg.show();
						} else {
							// Only a CLOSED session ends the screen; any other state without an
							// exception does nothing.
							if(state.equals(JoypleSession.State.CLOSED)) {
								MessageUtils.toast(activity, LanguageDataAdapter.getInstance().getLocalizeString("alert_withdraw_end_label_title"));
								// The result is set before finishing so the activity's caller
								// receives it.
								getActivity().setResult(15004);
								getActivity().finish();
							}
						}
					}
				});
			}
		}
	};
}

/*
 * Runs a sign-up form with email, password and password-confirmation fields. The form either
 * registers a new account through Joyple.loginWithJoin or adds an email login to the current
 * profile through Profile.requestEnrollAccount. onCreateView binds and localizes the views, then
 * init() resets the error and underline state and attaches shared listeners that tell the three
 * fields apart by view id. Text watchers only enable or disable the submit button. The keyboard
 * DONE action on the confirmation field and the button click both run the same email, password and
 * confirmation checks in that order before dispatching on fragmentType. Callbacks either set an
 * activity result and finish, pop back, or show an inline duplicate-email error or an error
 * dialog.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JR;
import com.galvano.platform.JoypleUtil;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.account.ui.custom.LockableScrollView;

import org.json.JSONObject;

public class JoypleRegisterNEnrollFragment extends BaseFragment {
    /**
     * Prefix put in front of the log lines written by requestJoin's callback.
     */
    private static String TAG = "[JoypleRegisterNEnrollFragment] ";
    private LockableScrollView _scrollView;

    /**
     * The three inputs in screen order: email, password, confirmation. Each one is paired with a
     * caption, an error label and a focus underline declared below.
     */
    private BackPressEditText _editEmailNPwd;
    private BackPressEditText _editPwd;
    private BackPressEditText _editPwdConfirm;

    private TextView _txtEmailNPwd;
    private TextView _txtEmailPwd;
    private TextView _txtEmailConfirm;

    /**
     * These labels are cleared and set to INVISIBLE, not GONE, on success, so they keep their
     * layout space whether or not an error is showing.
     */
    private TextView _txtEmailNPwdErr;
    private TextView _txtEmailPwdErr;
    private TextView _txtEmailConfirmErr;

    /**
     * Underlines that onFocusChangeListener shows only while their own field has focus.
     */
    private View _lineEmailNPwd;
    private View _linePassword;
    private View _lineConfirm;

    /**
     * _btnRegister takes the clicks. _btnDisableRegister is made visible exactly when a text
     * change leaves all three fields empty, and hidden otherwise.
     */
    private TextView _btnRegisterText;
    private RelativeLayout _btnRegister;
    private RelativeLayout _btnDisableRegister;

    /**
     * Read only in the enroll success callback. The default JOYPLE_ACCOUNT_SETTING pops back to
     * the previous fragment, and any other value sets result 15010 and finishes.
     */
    private FragmentType _mainFragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;

    /**
     * Must be called before an enroll request completes to have any effect, since the value is
     * read inside that request's callback.
     */
    public void setMainFragmentType(FragmentType mainFragmentType) {
        this._mainFragmentType = mainFragmentType;
    }

    /**
     * fragmentType and layoutId are inherited fields. fragmentType later picks between the join
     * and enroll requests, and with the value set here the join path is taken.
     */
    public JoypleRegisterNEnrollFragment() {
        fragmentType = FragmentType.JOYPLE_REGISTER;
        layoutId = JR.layout("fragment_joyple_register_n_enroll");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call is expected to inflate rootView. If it stays null, the fragment finishes
        // and returns no view rather than dereferencing it.
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            finish();
            return null;
        } else {
            _scrollView = (LockableScrollView) rootView.findViewById(JR.id("joyple_register_scroll"));

            _editEmailNPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_email_edit"));
            // Hints and captions come from LanguageDataAdapter by key, so their text follows the
            // localization data rather than the layout.
            _editEmailNPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));

            _editPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_password_edit"));
            _editPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password"));

            _editPwdConfirm = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_confirm_password_edit"));
            _editPwdConfirm.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password_again"));

            _txtEmailNPwd = (TextView) rootView.findViewById(JR.id("joyple_register_account_text"));
            _txtEmailNPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));

            _txtEmailPwd = (TextView) rootView.findViewById(JR.id("joyple_register_password_text"));
            _txtEmailPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_password"));

            _txtEmailConfirm = (TextView) rootView.findViewById(JR.id("joyple_register_confirm_password_text"));
            _txtEmailConfirm.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_comfirm_password"));

            // Error labels get their text only from the validators and request callbacks.
            _txtEmailNPwdErr = (TextView) rootView.findViewById(JR.id("joyple_register_email_error_text"));
            _txtEmailPwdErr = (TextView) rootView.findViewById(JR.id("joyple_register_password_error_text"));
            _txtEmailConfirmErr = (TextView) rootView.findViewById(JR.id("joyple_register_confirm_password_error_text"));

            _lineEmailNPwd = rootView.findViewById(JR.id("joyple_register_email_edit_focus_line"));
            _linePassword = rootView.findViewById(JR.id("joyple_register_password_edit_focus_line"));
            _lineConfirm = rootView.findViewById(JR.id("joyple_register_confirm_password_edit_focus_line"));
            _btnRegisterText = (TextView) rootView.findViewById(JR.id("joyple_register_try_btn_text"));
            _btnRegisterText.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_button_title_next"));
            _btnRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_try_btn"));
            _btnDisableRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_try_disable_btn"));

            // Runs after every findViewById because init dereferences all of the view fields
            // above.
            init();

            return rootView;
        }
    }

    /**
     * Puts the form into its idle state: no underlines, empty invisible error labels, listeners
     * attached, submit disabled.
     */
    private void init() {
        _lineEmailNPwd.setVisibility(View.GONE);
        _linePassword.setVisibility(View.GONE);
        _lineConfirm.setVisibility(View.GONE);

        _txtEmailNPwdErr.setText("");
        _txtEmailPwdErr.setText("");
        _txtEmailConfirmErr.setText("");

        _txtEmailNPwdErr.setVisibility(View.INVISIBLE);
        _txtEmailPwdErr.setVisibility(View.INVISIBLE);
        _txtEmailConfirmErr.setVisibility(View.INVISIBLE);

        // One listener instance is shared by all three fields. Each listener branches on
        // v.getId(), so the ids of the three fields must differ.
        _editEmailNPwd.setOnEditorActionListener(onEditorActionListener);
        _editPwd.setOnEditorActionListener(onEditorActionListener);
        _editPwdConfirm.setOnEditorActionListener(onEditorActionListener);

        _editEmailNPwd.setOnFocusChangeListener(onFocusChangeListener);
        _editPwd.setOnFocusChangeListener(onFocusChangeListener);
        _editPwdConfirm.setOnFocusChangeListener(onFocusChangeListener);

        // Each watcher applies the same rule: the button is enabled when any of the three fields
        // holds text. For example, typing "a" as the email with the other fields empty enables it;
        // deleting that "a" disables it again and shows the disabled overlay.
        _editEmailNPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String email = s.toString();

                if (TextUtils.isEmpty(email)) {
                    if (_editPwd.getText().toString().length() == 0 && _editPwdConfirm.getText().toString().length() == 0) {
                        _btnRegister.setEnabled(false);
                        _btnDisableRegister.setVisibility(View.VISIBLE);
                    } else {
                        _btnRegister.setEnabled(true);
                        _btnDisableRegister.setVisibility(View.GONE);
                    }
                } else {
                    _btnRegister.setEnabled(true);
                    _btnDisableRegister.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Same rule as the email watcher, checking the email and confirmation fields when the
        // password becomes empty.
        _editPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String pwd = s.toString();

                if (TextUtils.isEmpty(pwd)) {
                    if (_editEmailNPwd.getText().toString().length() == 0 && _editPwdConfirm.getText().toString().length() == 0) {
                        _btnRegister.setEnabled(false);
                        _btnDisableRegister.setVisibility(View.VISIBLE);
                    } else {
                        _btnRegister.setEnabled(true);
                        _btnDisableRegister.setVisibility(View.GONE);
                    }
                } else {
                    _btnRegister.setEnabled(true);
                    _btnDisableRegister.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Same rule again, checking email and password when the confirmation becomes empty.
        _editPwdConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String pwdConfirm = s.toString();

                if (TextUtils.isEmpty(pwdConfirm)) {
                    if (_editEmailNPwd.getText().toString().length() == 0 && _editPwd.getText().toString().length() == 0) {
                        _btnRegister.setEnabled(false);
                        _btnDisableRegister.setVisibility(View.VISIBLE);
                    } else {
                        _btnRegister.setEnabled(true);
                        _btnDisableRegister.setVisibility(View.GONE);
                    }
                } else {
                    _btnRegister.setEnabled(true);
                    _btnDisableRegister.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // The button starts disabled; the first keystroke in any field enables it through the
        // watchers above.
        _btnRegister.setOnClickListener(onClickListener);
        _btnRegister.setEnabled(false);
    }

    /**
     * On NEXT, the email and password fields validate only themselves. Returning true consumes the
     * action so focus stays on the failing field, while false lets the keyboard move on. On DONE,
     * the confirmation field validates everything and submits.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            final int id = v.getId();
            String email = null, pwd = null;

            if (id == _editEmailNPwd.getId()) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    email = _editEmailNPwd.getText().toString();
                    if (!isValidateEmail(email)) return true;
                }
            } else if (id == _editPwd.getId()) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    pwd = _editPwd.getText().toString();
                    if (!isValidatePwd(pwd)) return true;
                }
            } else if (id == _editPwdConfirm.getId()) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    email = _editEmailNPwd.getText().toString();
                    pwd = _editPwd.getText().toString();
                    String pwdConfirm = _editPwdConfirm.getText().toString();

                    // The || chain short-circuits, so only the first failing check updates its
                    // label and focus. Error labels of later fields keep whatever they showed
                    // before.
                    if (!isValidateEmail(email) || !isValidatePwd(pwd) || !isValidatePwdConfirm(pwd, pwdConfirm)) return true;

                    if (fragmentType == FragmentType.JOYPLE_REGISTER) {
                        // The confirmation text is sent as the password; after
                        // isValidatePwdConfirm it equals pwd.
                        requestJoin(email, pwdConfirm);
                    } else {
                        requestAddEmailAccount(email, pwdConfirm);
                    }
                }
            }

            // Also reached after a submit, so the keyboard's default DONE handling still runs.
            return false;
        }
    };

    /**
     * Gaining focus shows the field's underline and turns its caption to JoypleOrangeText. Losing
     * focus hides the underline and turns the caption back to JoypleGrayText.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Scrolling is re-enabled on every focus change, whether the field gained or lost
            // focus.
            _scrollView.setScrollingEnabled(true);
            final int id = v.getId();
            final int lineVisibility = (hasFocus ? View.VISIBLE : View.GONE);
            final int txtColor = (hasFocus ? JR.colorData("JoypleOrangeText") : JR.colorData("JoypleGrayText"));
            if (id == _editEmailNPwd.getId()) {
                _lineEmailNPwd.setVisibility(lineVisibility);
                _txtEmailNPwd.setTextColor(txtColor);
            } else if (id == _editPwd.getId()) {
                _linePassword.setVisibility(lineVisibility);
                _txtEmailPwd.setTextColor(txtColor);
            } else if (id == _editPwdConfirm.getId()) {
                _lineConfirm.setVisibility(lineVisibility);
                _txtEmailConfirm.setTextColor(txtColor);
            }
        }
    };

    /**
     * Click path matching the DONE action on the confirmation field: same validation order, same
     * dispatch on fragmentType.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = null, pwd = null;
            final int id = v.getId();

            if (id == _btnRegister.getId()) {
                email = _editEmailNPwd.getText().toString();
                pwd = _editPwd.getText().toString();
                String pwdConfirm = _editPwdConfirm.getText().toString();

                if (!isValidateEmail(email) || !isValidatePwd(pwd) || !isValidatePwdConfirm(pwd, pwdConfirm)) return;

                if (fragmentType == FragmentType.JOYPLE_REGISTER) {
                    requestJoin(email, pwdConfirm);
                } else {
                    requestAddEmailAccount(email, pwdConfirm);
                }
            }
        }
    };

    /**
     * Returns true only for a non-empty address that JoypleUtil accepts, clearing and hiding the
     * label. An empty value shows the empty-email message. A malformed one shows the invalid
     * message and also wipes the field, which fires the email watcher and can disable the button
     * if the other fields are empty.
     */
    private boolean isValidateEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            _txtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
            _txtEmailNPwdErr.setVisibility(View.VISIBLE);
            _editEmailNPwd.requestFocus();
            hideSoftKeyboard(_txtEmailNPwdErr);
        } else if (!JoypleUtil.isValidateEmailAddress(email)) {
            _txtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
            _txtEmailNPwdErr.setVisibility(View.VISIBLE);
            _editEmailNPwd.setText("");
            _editEmailNPwd.requestFocus();
            hideSoftKeyboard(_txtEmailNPwdErr);
        } else {
            _txtEmailNPwdErr.setText("");
            _txtEmailNPwdErr.setVisibility(View.INVISIBLE);
            return true;
        }

        return false;
    }

    /**
     * Same pattern as isValidateEmail, using JoypleUtil.isValidatePassword and the password error
     * label. An empty password keeps its text, while an invalid one is cleared.
     */
    private boolean isValidatePwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            _txtEmailPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            _txtEmailPwdErr.setVisibility(View.VISIBLE);
            _editPwd.requestFocus();
            hideSoftKeyboard(_txtEmailPwdErr);
        } else if (!JoypleUtil.isValidatePassword(pwd)) {
            _txtEmailPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
            _txtEmailPwdErr.setVisibility(View.VISIBLE);
            _editPwd.setText("");
            _editPwd.requestFocus();
            hideSoftKeyboard(_txtEmailPwdErr);
        } else {
            _txtEmailPwdErr.setText("");
            _txtEmailPwdErr.setVisibility(View.INVISIBLE);
            return true;
        }

        return false;
    }

    /**
     * Compares the two passwords with case-sensitive String.equals. pwd must be non-null; both
     * callers pass getText().toString(). A mismatch clears only the confirmation field and keeps
     * the password.
     */
    private boolean isValidatePwdConfirm(String pwd, String pwdConfirm) {
        if (TextUtils.isEmpty(pwdConfirm)) {
            _txtEmailConfirmErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            _txtEmailConfirmErr.setVisibility(View.VISIBLE);
            _editPwdConfirm.requestFocus();
            hideSoftKeyboard(_txtEmailConfirmErr);
        } else if (!pwd.equals(pwdConfirm)) {
            _txtEmailConfirmErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_login_differpw_label_title"));
            _txtEmailConfirmErr.setVisibility(View.VISIBLE);
            _editPwdConfirm.setText("");
            _editPwdConfirm.requestFocus();
            hideSoftKeyboard(_txtEmailConfirmErr);
        } else {
            _txtEmailConfirmErr.setText("");
            _txtEmailConfirmErr.setVisibility(View.INVISIBLE);
            return true;
        }

        return false;
    }

    /**
     * Clears all three fields but none of the error labels, so a label set afterwards stays
     * visible. The third setText("") sees the other two fields already empty, so the watcher
     * disables the button again.
     */
    private void initAccountsField() {
        _editEmailNPwd.setText("");
        _editPwd.setText("");
        _editPwdConfirm.setText("");
        _editEmailNPwd.requestFocus();
        showSoftkeyboard(_editEmailNPwd);
    }

    /**
     * Only two outcomes are handled: an OPEN session finishes with result 15011, and a non-null
     * exception resets the form and reports the error. Any other state without an exception leaves
     * the screen unchanged.
     */
    private void requestJoin(final String email, final String password) {
        Joyple.getInstance().loginWithJoin(getActivity(), email, password, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                if (state == JoypleSession.State.OPEN) {
                    JoypleLogger.i(TAG + "callJoinAPI() - onJoin, SESSION STATE:%s", state);

                    activity.setResult(15011);
                    finish();
                } else if (exception != null) {
                    // Makes the main content visible again before the error is reported.
                    setMainVisibility(View.VISIBLE);

                    JoypleAPIError responseError = exception.getAPIError();

                    JoypleLogger.i(TAG + "callJoinAPI() - onException:%s", responseError.getErrorType());

                    // Runs before the duplicate label is set because initAccountsField does not
                    // touch the error labels, so the message set just below survives the reset.
                    initAccountsField();

                    // -113 is the one join error code shown inline under the email field with the
                    // duplicate-email text. Every other code gets the generic enroll dialog.
                    if (responseError.getErrorCode() == -113) {
                        _txtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_duplemail_label_title"));
                        _txtEmailNPwdErr.setVisibility(View.VISIBLE);
                    } else {
                        AsyncErrorDialog dialog = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("alert_enroll_unknown_label_title"));
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * On success the profile user info is requested again before leaving the screen, so navigation
     * waits for that second call to succeed. Unlike the join path, a -137 failure keeps the typed
     * fields and only flags the email.
     */
    private void requestAddEmailAccount(String email, String password) {
        Profile.requestEnrollAccount(getActivity(), email, password, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject data) {
                // Uses the inherited activity field, whereas the enroll request above used
                // getActivity().
                Profile.requestProfileUserInfoServices(activity, new JoypleEventReceiver() {
                    @Override
                    public void onSuccessEvent(JoypleEvent event, JSONObject data) {
                        // Navigation depends on the value given to setMainFragmentType, defaulting
                        // to a fragment pop.
                        if (_mainFragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
                            fragmentAware.fragmentPushBack();
                        } else {
                            activity.setResult(15010);
                            finish();
                        }
                    }

                    @Override
                    public void onFailedEvent(JoypleEvent event, int errorCode, String errorType) {

                    }
                });
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorType) {
                // -137 shows the duplicate-email text and puts the cursor back in the email field
                // with the keyboard open. Any other code clears the whole form and shows the
                // generic dialog.
                if (errorCode == -137) {
                    _txtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_duplemail_label_title"));
                    _txtEmailNPwdErr.setVisibility(View.VISIBLE);
                    _editEmailNPwd.requestFocus();
                    showSoftkeyboard(_editEmailNPwd);
                } else {
                    initAccountsField();
                    AsyncErrorDialog dialog = new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("alert_enroll_unknown_label_title"));
                    dialog.show();
                }
            }
        });
    }
}

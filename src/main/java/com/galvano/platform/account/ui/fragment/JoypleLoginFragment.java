/*
 * Login screen offering Google, Facebook and email sign-in. Social buttons are shown only for the
 * auth types in Joyple's provider list, while the email form lives in a JoypleEmailLoginView that
 * hands back credentials or register/find-password clicks. Social and email logins both end in
 * authorizationCallback, which sets the activity result and finishes on OPEN, or re-enables the
 * buttons and reports the error on ACCESS_FAILED. A status callback is registered with
 * JoypleStatusManager while the view exists, and it shares the _isClickJoypleRegister flag with
 * the register flow to decide whether a policy-show event hides the main view.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.AuthType;
import com.galvano.platform.JR;
import com.galvano.platform.account.core.AuthProvider;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleStatusManager;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.account.ui.view.JoypleEmailLoginView;

public class JoypleLoginFragment extends BaseFragment {

    private RelativeLayout _btnGoogle, _btnFacebook, _btnEmail;
    /**
     * Wrappers around the social buttons; init hides them and then shows each one only when a
     * matching provider exists.
     */
    private RelativeLayout _layoutGoogle, _layoutFacebook;

    private LockableScrollView _mainScroll;

    private JoypleEmailLoginView _joypleEmailLoginView = null;

    private static String TAG = "[JoypleLoginFragment] ";

    /**
     * Raised when a register tap opens the click-wrap, and cleared by the next JOYPLE_POLICY_SHOW
     * status so that one notification does not hide the main view.
     */
    private boolean _isClickJoypleRegister = false;

    /**
     * The fragment type and layout resource are fixed here, before onCreateView runs.
     */
    public JoypleLoginFragment() {
        fragmentType = FragmentType.JOYPLE_LOGIN;
        layoutId = JR.layout("fragment_joyple_login");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without a root view none of the lookups below can work, so the fragment closes itself
        // and returns no view.
        if (rootView == null) {
            finish();

            return null;
        }

        _mainScroll = (LockableScrollView) rootView.findViewById(JR.id("joyple_login_scroll"));

        _layoutGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_google_layout"));
        _layoutFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_facebook_layout"));

        _btnGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_google_btn"));
        _btnFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_facebook_btn"));
        _btnEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_email_btn"));

        // Registered here and removed in onDestroyView, so the manager keeps the callback only
        // while this view exists.
        JoypleStatusManager.getInstance().addStatusCallback(_joypleStatusCallback);
        init();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        JoypleStatusManager.getInstance().removeStatusCallback(_joypleStatusCallback);
    }

    /**
     * Scrolling starts locked and only the email button unlocks it; because this is a field, a
     * recreated view keeps whatever value it had.
     */
    private boolean _enableScroll = false;

    private void init() {

        _mainScroll.setScrollingEnabled(_enableScroll);

        _btnGoogle.setOnClickListener(onClickListener);
        _btnFacebook.setOnClickListener(onClickListener);
        _btnEmail.setOnClickListener(onClickListener);

        // The email view is built once per fragment instance; on later view creations the same
        // instance is re-bound to the new root view through init(rootView).
        if (_joypleEmailLoginView == null) {
            _joypleEmailLoginView = new JoypleEmailLoginView(getActivity(), new JoypleEmailLoginView.JoypleEmailListener() {

                @Override
                public void result(String uid, String passwd) {
                    requestJoypleLoginAPI(uid, passwd);
                }

                @Override
                public void onClick(JoypleEmailLoginView.JoypleEmailClickEvent event) {

                    if (event == JoypleEmailLoginView.JoypleEmailClickEvent.REGISTER_N_ENROLL) {

                        // EULA consent is cleared on every register tap; registration then opens
                        // directly if the EULA is ignored, otherwise only after the click-wrap
                        // reports SUCCESS_AGREEMENT.
                        Joyple.getInstance().setAllowedEULA(false);

                        if (Joyple.getInstance().isIgnoreEULA()) {
                            JoypleRegisterNEnrollFragment fragment = new JoypleRegisterNEnrollFragment();
                            fragment.setFragmentType(FragmentType.JOYPLE_REGISTER);
                            fragmentAware.fragmentSwitch(fragment);
                        } else {

                            // Set before the click-wrap appears, so the status callback consumes
                            // the next policy-show status instead of hiding the main view.
                            _isClickJoypleRegister = true;

                            Joyple.getInstance().showClickWrap(getActivity(), new GalvanoViewEventListener() {
                                @Override
                                public void onReceiveEvent(GalvanoViewEvent event) {

                                    if (event == GalvanoViewEvent.SUCCESS_AGREEMENT) {
                                        // Restores the main view in case a policy-show status made
                                        // it invisible.
                                        setMainVisibility(View.VISIBLE);
                                        JoypleRegisterNEnrollFragment fragment = new JoypleRegisterNEnrollFragment();
                                        fragment.setFragmentType(FragmentType.JOYPLE_REGISTER);
                                        fragmentAware.fragmentSwitch(fragment);
                                    }
                                }
                            });
                        }
                    } else {
                        // Any email-view event other than REGISTER_N_ENROLL opens the
                        // find-password screen.
                        JoypleFindPasswordFragment fragment = new JoypleFindPasswordFragment();
                        fragmentAware.fragmentSwitch(fragment);
                    }

                }
            });
        }

        _joypleEmailLoginView.init(rootView);

        // With an empty provider list only the email option remains; auth types other than GOOGLE
        // and FACEBOOK show nothing.
        _layoutGoogle.setVisibility(View.GONE);
        _layoutFacebook.setVisibility(View.GONE);

        AuthType type;
        for (AuthProvider provider : Joyple.getInstance().getAuthProviders()) {
            type = provider.getAuthType();

            if (type == AuthType.GOOGLE) {
                _layoutGoogle.setVisibility(View.VISIBLE);
            } else if (type == AuthType.FACEBOOK) {
                _layoutFacebook.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Toggles only clickability; social logins turn it off to block a second request, and
     * ACCESS_FAILED turns it back on.
     */
    private void setBtnEnable(boolean isEnable) {
        _btnGoogle.setClickable(isEnable);
        _btnFacebook.setClickable(isEnable);
        _btnEmail.setClickable(isEnable);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Buttons are told apart by view id; a click from any other view does nothing.
            if (v.getId() == _btnGoogle.getId()) {
                setBtnEnable(false);
                Joyple.getInstance().loginWithType(getActivity(), AuthType.GOOGLE, authorizationCallback);
            } else if (v.getId() == _btnFacebook.getId()) {
                setBtnEnable(false);
                Joyple.getInstance().loginWithType(getActivity(), AuthType.FACEBOOK, authorizationCallback);
            } else if (v.getId() == _btnEmail.getId()) {
                // Email sign-in leaves the buttons clickable; it unlocks scrolling and asks the
                // email view to open its form.
                _enableScroll = true;
                _mainScroll.setScrollingEnabled(_enableScroll);
                _joypleEmailLoginView.onClickEmail();
            }
        }
    };

    private JoypleSession.JoypleStatusCallback authorizationCallback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state, final JoypleException exception) {
            JoypleLogger.d(TAG + "authorizationCallback, callback() , state:%s", state.name());
            // States other than OPEN and ACCESS_FAILED are only logged, so buttons disabled by a
            // social login stay unclickable until a failure arrives.
            if (state == JoypleSession.State.OPEN) {
                // result code reported to the hosting activity on successful login
                // The activity from onAttach, since the login may end after the fragment is detached.
                activity.setResult(15010);
                finish();
            } else if (state == JoypleSession.State.ACCESS_FAILED) {
                setBtnEnable(true);
                finishLoginActivityByLoginError(exception);
            }
        }
    };

    /**
     * Email login shares the social result path: on any state other than OPEN, the API error code
     * is first shown in the email view, then the state is forwarded to authorizationCallback.
     */
    private void requestJoypleLoginAPI(String id, String pw) {
        Joyple.getInstance().loginWithEmail(getActivity(), id, pw, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {

                if (state != JoypleSession.State.OPEN) {
                    int errorCode = exception.getAPIError().getErrorCode();
                    _joypleEmailLoginView.setResultInfo(errorCode);
                }

                authorizationCallback.callback(session, state, exception);
            }
        });
    }

    private JoypleStatusManager.StatusCallback _joypleStatusCallback = new JoypleStatusManager.StatusCallback() {

        @Override
        public void notifyStatus(JoypleStatusManager.Status status) {

            // Only JOYPLE_POLICY_SHOW is handled; the first one after a register tap is swallowed,
            // and any other one makes the main view INVISIBLE, which keeps its layout space.
            if (status == JoypleStatusManager.Status.JOYPLE_POLICY_SHOW) {
                if (_isClickJoypleRegister)
                    _isClickJoypleRegister = false;
                else
                    setMainVisibility(View.INVISIBLE);
            }
        }
    };
}

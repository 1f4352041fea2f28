package com.galvano.platform.account.ui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvano.platform.account.exception.JoypleException;

/**
 * Base of the account screens: each sets its fragmentType and layoutId when it is made, and reaches
 * its host (a JoypleActivity that is also the FragmentAware) through the fields set on attach.
 */
public class BaseFragment extends Fragment {
    protected View rootView;
    protected int layoutId;
    protected FragmentType fragmentType;
    protected FragmentAware fragmentAware;
    protected Activity activity;

    public FragmentType getFragmentType() {
        return fragmentType;
    }

    public void setFragmentType(FragmentType fragmentType) {
        this.fragmentType = fragmentType;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity that implements FragmentAware; any other context throws
        // ClassCastException here.
        activity = (Activity) context;
        fragmentAware = (FragmentAware) context;
    }

    /**
     * Inflates rootView from layoutId; subclasses look their views up in it after this call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutId must be set before this runs; the view is not attached here, since the fragment
        // manager adds it to container.
        rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first one.
        fragmentAware.fragmentOnStart(this);
    }

    protected void finish() {
        fragmentAware.fragmentFinish(this);
    }

    protected void back() {
        fragmentAware.fragmentPushBack();
    }

    protected void setMainVisibility(int visibility) {
        fragmentAware.setMainVisibility(visibility);
    }

    /**
     * Needs the host to be a JoypleActivity; any other host throws ClassCastException.
     */
    protected void hideSoftKeyboard(View view) {
        ((JoypleActivity) activity).hideSoftKeyboard(view);
    }

    protected void showSoftkeyboard(View view) {
        ((JoypleActivity) activity).showSoftkeyboard(view);
    }

    /**
     * Ends the screen after a failed sign-in, as the user leaving it (15012). The e-mail errors
     * that the e-mail panel shows under its fields (unknown address, wrong password, address in
     * use) keep the screen open so that the user can try again.
     */
    protected void finishLoginActivityByLoginError(JoypleException exception) {
        // A null exception counts as code 0 and ends the screen.
        int errorCode = exception == null ? 0 : exception.getErrorCode();
        if (errorCode == -100 || errorCode == -101 || errorCode == -113) {
            return;
        }
        // The result is set before finish, so the host has it when the screen ends.
        activity.setResult(15012);
        finish();
    }
}

/*
 * Builds a terms-agreement panel with two toggle rows, one for the privacy terms and one for the
 * mobile terms, plus two buttons that open the full text of each in a web view. Tapping a toggle
 * flips its flag, resizes its row and plays the agree or cancel animation. When an animation ends,
 * its listener matches the checkmark images to both flags. Once both flags are true, an animation
 * end calls doAgreement, which stores the status and reports success to the listener given through
 * setOnGalvanoViewEvent. The privacy text URL is fetched asynchronously, while the mobile terms
 * URL is built locally from the current language.
 */
package com.galvano.platform.account.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.platform.JR;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JoypleSharedPreferenceManager;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;

import org.json.JSONObject;

public class GalvanoAgreementView extends RelativeLayout implements View.OnClickListener {

    private static final String POLICY_HOST = "http://policy.example";
    private static final String MOBILE_TERMS_URI = "/provision";

	/**
	 * Toggle states start false, and both must be true before an animation end runs doAgreement.
	 */
	private boolean isMobileCheck;
	private boolean isPrivateCheck;

	private RelativeLayout termsContentArea;

	private RelativeLayout mobileTermsBtn;
    private RelativeLayout mobileTermsAddBtn;
	private ImageView mobileTermsAgreeIv;
	private ImageView mobileTermsAgreeClickedIv;
	private TextView mobileTermsTv;
	private RelativeLayout privateTermsBtn;
	private RelativeLayout privateTermsAddBtn;
	private ImageView privateTermAgreeIv;
	private ImageView privateTermAgreeClickedIv;
	private TextView privateTermsTv;
	private GalvanoViewEventListener mGalvanoViewEventListener;
	/**
	 * Both animations are loaded once in createView and shared by the two toggles, so their end
	 * listeners check both flags instead of knowing which image was animated.
	 */
	private Animation cancelAni;
	private Animation agreeAni;

	private Context mContext;

	/**
	 * Must be called before the user can check both toggles, since doAgreement calls this listener
	 * without a check.
	 */
	public void setOnGalvanoViewEvent(GalvanoViewEventListener listener) {
		mGalvanoViewEventListener = listener;
	}

	public GalvanoAgreementView(Context context) {
        super(context);
        mContext = context;
        // All inflating and wiring happens at construction, so every view field is set once the
        // constructor returns.
        createView();
	}

	private void createView() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached directly to this view (attachToRoot true), so the findViewById
        // calls below search this view's own children.
        layoutInflater.inflate(JR.layout("fragment_joyple_agreement"), this, true);

		this.termsContentArea = (RelativeLayout) this.findViewById(JR.id("agreement_content_ly"));
		this.privateTermsAddBtn = (RelativeLayout) findViewById(JR.id("private_terms_add_ly"));
		this.privateTermsBtn = (RelativeLayout) findViewById(JR.id("private_terms_ly"));


		this.privateTermAgreeIv = (ImageView) findViewById(JR.id("private_terms_agree_iv"));
		this.privateTermAgreeClickedIv = (ImageView) findViewById(JR.id("private_terms_agree_clicked_iv"));

        this.privateTermsTv = (TextView) findViewById(JR.id("private_terms_tv"));
        this.privateTermsTv.setText(LanguageDataAdapter.getInstance()
                .getLocalizeString("ui_agreement_private_btn_title"));

        this.mobileTermsAddBtn = (RelativeLayout) findViewById(JR.id("mobile_terms_add_ly"));
        this.mobileTermsBtn = (RelativeLayout) findViewById(JR.id("mobile_terms_ly"));
		this.mobileTermsAgreeIv = (ImageView) findViewById(JR.id("mobile_terms_agree_iv"));
		this.mobileTermsAgreeClickedIv = (ImageView) findViewById(JR.id("mobile_terms_agree_clicked_iv"));
        this.mobileTermsTv = (TextView) findViewById(JR.id("mobile_terms_tv"));
        this.mobileTermsTv.setText(LanguageDataAdapter.getInstance()
                .getLocalizeString("ui_agreement_mobile_btn_title"));

		// Width comes from a dimension resource and the bottom margin depends on orientation; for
		// an undefined orientation neither branch runs, so the margin stays 0.
		RelativeLayout.LayoutParams termsContentLayout = new RelativeLayout.LayoutParams((int) getResources().getDimension(JR.dimen("terms_content_layout")),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			termsContentLayout.bottomMargin = (int) getResources().getDimension(JR.dimen("terms_content_margin_bottom"));
		} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			termsContentLayout.bottomMargin = (int) getResources().getDimension(JR.dimen("terms_content_margin_bottom_land"));
		}
		termsContentLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		termsContentLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    this.termsContentArea.setLayoutParams(termsContentLayout);

		agreeAni = AnimationUtils.loadAnimation(mContext, JR.anim("terms_agreement"));
		agreeAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

            }

            @Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// Runs when the agree animation ends on either toggle: each row whose flag is set
				// shows its clicked image, so a row checked earlier keeps its checked look.
				if (isPrivateCheck) {
					privateTermAgreeIv.setVisibility(View.GONE);
					privateTermAgreeClickedIv.setVisibility(View.VISIBLE);
				}
				if (isMobileCheck) {
					mobileTermsAgreeIv.setVisibility(View.GONE);
					mobileTermsAgreeClickedIv.setVisibility(View.VISIBLE);
				}

				if ( isPrivateCheck && isMobileCheck ) {
					doAgreement();
				}
			}
		});

	    cancelAni = AnimationUtils.loadAnimation(mContext, JR.anim("terms_cancel"));
	    cancelAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
	    	public void onAnimationStart(Animation animation) {

            }

            @Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// Mirror of the agree listener: each unchecked row goes back to its plain image.
				if (!isPrivateCheck) {
					privateTermAgreeIv.setVisibility(View.VISIBLE);
					privateTermAgreeClickedIv.setVisibility(View.GONE);
				}

				if (!isMobileCheck) {
					mobileTermsAgreeIv.setVisibility(View.VISIBLE);
					mobileTermsAgreeClickedIv.setVisibility(View.GONE);
				}

				// Flags are read when the animation ends, not when it starts, so this check sees
				// any tap made while the animation ran.
				if( isPrivateCheck && isMobileCheck ){
					doAgreement();
				}
			}
		});


		// All four rows route to onClick, which tells them apart by view id.
		privateTermsAddBtn.setOnClickListener(this);
		mobileTermsAddBtn.setOnClickListener(this);
		privateTermsBtn.setOnClickListener(this);
	    mobileTermsBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// A checked row stretches to full width (MATCH_PARENT) and an unchecked one shrinks back
		// to WRAP_CONTENT. The cancel animation runs on the clicked image and the agree animation
		// on the plain one, because each is the image visible in the state being left.
		if (viewId == privateTermsBtn.getId()) {
			if (isPrivateCheck) {
				isPrivateCheck = false;
				RelativeLayout.LayoutParams privateTermsLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				privateTermsBtn.setLayoutParams(privateTermsLayout);
				privateTermAgreeClickedIv.startAnimation(cancelAni);
			} else {
				isPrivateCheck = true;
				RelativeLayout.LayoutParams privateTermLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				privateTermsBtn.setLayoutParams(privateTermLayout);
				privateTermAgreeIv.startAnimation(agreeAni);
			}
		} else if (viewId == mobileTermsBtn.getId()) {
			if (isMobileCheck) {
				isMobileCheck = false;
				// Fresh LayoutParams carry no rules, so the top margin, the BELOW rule and the
				// left alignment are set again on every toggle; without them the mobile row would
				// sit at the top left and overlap the privacy row.
				RelativeLayout.LayoutParams mobileTermsLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				mobileTermsLayout.topMargin = (int) getResources().getDimension(JR.dimen("normal_padding"));
				mobileTermsLayout.addRule(RelativeLayout.BELOW, privateTermsBtn.getId());
				mobileTermsLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				mobileTermsBtn.setLayoutParams(mobileTermsLayout);
				mobileTermsAgreeClickedIv.startAnimation(cancelAni);
			} else {
				isMobileCheck = true;
				RelativeLayout.LayoutParams mobileTermsLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				mobileTermsLayout.topMargin = (int) getResources().getDimension(JR.dimen("normal_padding"));
				mobileTermsLayout.addRule(RelativeLayout.BELOW, privateTermsBtn.getId());
				mobileTermsLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				mobileTermsBtn.setLayoutParams(mobileTermsLayout);
				mobileTermsAgreeIv.startAnimation(agreeAni);
			}
		} else if (viewId == privateTermsAddBtn.getId()) {
			// The privacy text URL comes from the server for the current language. On success the
			// url field is opened in a web view, and optString gives an empty string if that field
			// is absent.
			Galvano.getPolicyURL(Galvano.getInstance().getJoypleLanguage(), new GalvanoEventReceiver() {
				@Override
				public void onSuccessEvent(GalvanoEvent event, JSONObject data) {
					String policyUrl = data.optString("url");
					Galvano.showWebview(Joyple.getInstance().getMainActivity(), false, policyUrl, null);
				}

				@Override
				public void onFailedEvent(GalvanoEvent event, final int errorCode, String errorMessage) {
					// A dialog must be created on the UI thread, so the error dialog is posted to
					// the main activity; errorCode is final so the Runnable can use it.
					Joyple.getInstance().getMainActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String errorMsg = LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_network_status");
							AsyncErrorDialog dialog = new AsyncErrorDialog(Joyple.getInstance().getMainActivity(), errorMsg);
							dialog.show(errorCode);
						}
					});
				}
			});
		} else if (viewId == mobileTermsAddBtn.getId()) {
            // Unlike the privacy text, this URL is built locally with no network call.
            Galvano.showWebview(Joyple.getInstance().getMainActivity(), false, getMobileTermsUri(), null);
		}
	}

    /**
     * Joins the host, an optional language segment and the terms path. For ko the result is the
     * host plus /provision, for ja it is the host plus /ja/provision, and a null or empty language
     * falls back to en, giving the host plus /en/provision.
     */
    private String getMobileTermsUri() {
        String url = POLICY_HOST;
        String lang = Galvano.getInstance().getJoypleLanguage();
        if (TextUtils.isEmpty(lang)) {
            lang = "en";
        }
        if (!lang.equals("ko")) {
           url = url + "/" +lang;
        }
        return url + MOBILE_TERMS_URI;
    }

	/**
	 * Stores the agreed status and then notifies the listener. The listener must be set through
	 * setOnGalvanoViewEvent before both toggles can be checked, otherwise this call fails on a
	 * null listener.
	 */
	private void doAgreement() {
		// The flag is stored before the listener is told, so a listener that reads preferences
		// already sees the agreement.
		JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), true);
		mGalvanoViewEventListener.onReceiveEvent(GalvanoViewEventListener.GalvanoViewEvent.SUCCESS_AGREEMENT);
	}
}

/*
 * Hosts the account screens (login, account switching, account settings and guest account linking)
 * in one activity with a sliding side menu, picking the first fragment from an int extra in the
 * launching intent. onCreate quits at once when Galvano has no static context; otherwise it
 * inflates the layout with its menu, binds and localizes the views, then calls init, which wires
 * listeners and adds the first fragment. The back button and the system back key both go through
 * fragmentPushBack, which closes the menu, finishes with result 15012 on an empty back stack, or
 * pops and restores the title and buttons. _uiType and _mainFragmentType, set in init, are read
 * later by setMainTitle, the help button and fragmentPushBack.
 */
package com.galvano.platform.account.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.platform.JR;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;
import com.galvano.platform.JoypleUtil;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentAware;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.common.JoypleActivity;
import com.galvano.platform.account.ui.custom.SlideMenu;
import com.galvano.platform.account.ui.fragment.JoypleAccountSettingFragment;
import com.galvano.platform.account.ui.fragment.JoypleDeleteAccountFragment;
import com.galvano.platform.account.ui.fragment.JoypleLoginFragment;
import com.galvano.platform.permission.JoyplePermissionHelper;

import org.json.JSONObject;

/**
 * Acts as the FragmentAware host, so hosted fragments can report their start, ask for a switch or
 * back navigation, finish the activity and hide the main layout.
 */
public class JoypleMainActivity extends JoypleActivity implements FragmentAware {

	private static String TAG = "[JoypleMainActivity] ";
	
	
	private RelativeLayout _mainBackground = null;
	private RelativeLayout _mainLayout = null;
	
	private RelativeLayout _btnBack = null;
	private RelativeLayout _btnMenu = null;
	private RelativeLayout _btnClose = null;
	private RelativeLayout _layoutGames = null;
	private ImageButton _btnGames = null;
	private ImageButton _btnCommunity = null;
	private ImageButton _btnHelp = null;
	private ImageButton _btnClauses = null;
	private ImageButton _btnDelete = null;
	
	private TextView _txtTitle = null;
	private TextView _txtGames = null;
	private TextView _txtCommunity = null;
	private TextView _txtHelp = null;
	private TextView _txtClauses = null;
	private TextView _txtDelete = null;

	private SlideMenu _slidingMenu = null;

	/**
	 * Mode requested by the launching intent, LOGIN_UI by default; it picks the first fragment,
	 * the login versus switch-account title, and whether the menu button comes back after back
	 * navigation.
	 */
	private JoypleUIType _uiType;
	
	/**
	 * Type of the fragment added in init; back navigation restores its title on returning to the
	 * root, and the help button checks it for account settings.
	 */
	private FragmentType _mainFragmentType;
	
	/**
	 * Decor view and its system UI flags captured in onCreate, reused whenever focus returns so
	 * the soft home key is hidden again with the same flags.
	 */
	private View _decorView;
	private int _uiOption;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Closes immediately, before any view is inflated, when Galvano has no static context.
		if(Galvano.getStaticContext() == null) {
			Log.d(TAG, "Galvano.getStaticContext() is null");
			finish();
			return;
		}
		
		// Pans the window so a focused input field stays visible above the keyboard instead of the
		// layout being resized.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		_decorView = getWindow().getDecorView();
		_uiOption = getWindow().getDecorView().getSystemUiVisibility();
		JoypleUtil.hideSoftHomeKey(_decorView, _uiOption);
		
		// The layout must be set before the findViewById calls below; the fragment container id is
		// handed to the base class before init adds any fragment.
		setContentView(getViewWithCustomMenu());
		setContentViewId(JR.id("joyple_main_content"));
		
		Joyple.getInstance().hideProgress();
		
		_mainBackground = (RelativeLayout) this.findViewById(JR.id("joyple_main_background"));
		_mainLayout = (RelativeLayout) this.findViewById(JR.id("joyple_main_layout"));
		
		_btnBack = (RelativeLayout) this.findViewById(JR.id("joyple_main_pre_btn"));
		_btnMenu = (RelativeLayout) this.findViewById(JR.id("joyple_menu_btn"));
		_btnClose = (RelativeLayout) this.findViewById(JR.id("joyple_main_close_btn"));

		_layoutGames = (RelativeLayout) this.findViewById(JR.id("joyple_menu_game_layout"));
		_btnGames = (ImageButton) this.findViewById(JR.id("joyple_menu_game_btn"));
		_btnCommunity = (ImageButton) this.findViewById(JR.id("joyple_menu_community_btn"));
		_btnHelp = (ImageButton) this.findViewById(JR.id("joyple_menu_help_btn"));
		_btnClauses = (ImageButton) this.findViewById(JR.id("joyple_menu_clauses_btn"));
		_btnDelete = (ImageButton) this.findViewById(JR.id("joyple_menu_delete_btn"));
		
		_txtTitle = (TextView) this.findViewById(JR.id("joyple_main_title_text"));
		_txtGames = (TextView) this.findViewById(JR.id("joyple_menu_game_text"));
		_txtCommunity = (TextView) this.findViewById(JR.id("joyple_menu_community_text"));
		_txtHelp = (TextView) this.findViewById(JR.id("joyple_menu_help_text"));
		_txtClauses = (TextView) this.findViewById(JR.id("joyple_menu_clauses_text"));
		_txtDelete = (TextView) this.findViewById(JR.id("joyple_menu_delete_text"));
		
		// Menu labels are filled from the localized string table rather than from layout text.
		_txtGames.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_galvano_games"));
		_txtCommunity.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_community"));
		_txtHelp.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_game_customer_support"));
		_txtClauses.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_term_of_use"));
		_txtDelete.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_delete_platform_account"));
		

		// Must run after the view lookups, since it attaches listeners to those fields and reads
		// the intent.
		init();
	}
	
	/**
	 * Reapplies the home-key hide with the flags saved in onCreate each time the window regains
	 * focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
			
		if(hasFocus) {
			JoypleUtil.hideSoftHomeKey(_decorView, _uiOption);	
		}
	}

	/**
	 * Inflates the main layout, finds its SlideMenu and gives it the menu layout; the menu is
	 * inflated against the SlideMenu for layout params but not attached, because setMenu places
	 * it. Also assigns _slidingMenu as a side effect.
	 */
	private View getViewWithCustomMenu() {
		
		View mainView = getLayoutInflater().inflate(JR.layout("joyple_main"), null);		

		_slidingMenu = (SlideMenu) mainView.findViewById(JR.id("joyple_main_base"));
		View menu = getLayoutInflater().inflate(JR.layout("joyple_menu"), _slidingMenu, false);
		_slidingMenu.setMenu(menu);

		return mainView;
	}

	
	private void init() {
		
		_mainBackground.setOnClickListener(onClickListener);
		
		_btnBack.setOnClickListener(onClickListener);
		_btnMenu.setOnClickListener(onClickListener);
		_btnClose.setOnClickListener(onClickListener);

		_btnDelete.setOnClickListener(onClickListener);
		_btnGames.setOnClickListener(onClickListener);
		_btnCommunity.setOnClickListener(onClickListener);
		_btnHelp.setOnClickListener(onClickListener);
		_btnClauses.setOnClickListener(onClickListener);
		
		_btnDelete.setOnTouchListener(onTouchListener);
		_btnGames.setOnTouchListener(onTouchListener);
		_btnCommunity.setOnTouchListener(onTouchListener);
		_btnHelp.setOnTouchListener(onTouchListener);
		_btnClauses.setOnTouchListener(onTouchListener);

		// Back is hidden at the root screen; fragmentOnStart shows it again for LAYER fragments.
		_btnBack.setVisibility(View.INVISIBLE);
	
		// China builds drop the games entry from the menu entirely.
		if(Galvano.getInstance().isChinaBuild()) {
			_layoutGames.setVisibility(View.GONE);	
		}
		
		// Single-pass block: the loop condition is false and there is no break, so the body runs
		// exactly once.
		do {
		
			_uiType = JoypleUIType.LOGIN_UI;
			Bundle bundle = getIntent().getExtras();
			
			if(bundle != null) {
				// A missing key reads as 0 and goes through JoypleUIType.valueOf; with no extras
				// at all the mode stays LOGIN_UI.
				int uiType = bundle.getInt("joyple_main_ui_type", 0);
				_uiType = JoypleUIType.valueOf(uiType);
			}
			
			// The shared background bitmap is only wrapped when present; onDestroy recycles it and
			// clears the field.
			if(Application.backgroundImage != null) {
				
				Drawable drawable = new BitmapDrawable(getResources(), Application.backgroundImage);
				// setBackground exists from API 16; older devices use the deprecated
				// setBackgroundDrawable.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					_mainBackground.setBackground(drawable);
				} else {
					_mainBackground.setBackgroundDrawable(drawable);
				}
			}
			
			// Login and account switching share the login fragment and differ only in the title
			// chosen by setMainTitle; an unmatched mode adds no fragment.
			switch (_uiType) {
			case LOGIN_UI:
			case SWITCH_ACCOUNT_UI:
			{
				JoypleLoginFragment joypleLoginFragment = new JoypleLoginFragment();
				_mainFragmentType = joypleLoginFragment.getFragmentType(); 
				setMainTitle(_mainFragmentType);
				addFragment(joypleLoginFragment);
			} break;

			case ACCOUNT_SETTING_UI:
			{
				// The side menu is only reachable from the settings-style modes.
				_btnMenu.setVisibility(View.VISIBLE);
				
				JoypleAccountSettingFragment joypleAccountSetting = new JoypleAccountSettingFragment();
				joypleAccountSetting.setFragmentType(FragmentType.JOYPLE_ACCOUNT_SETTING);
				_mainFragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;
				setMainTitle(_mainFragmentType);
				addFragment(joypleAccountSetting);
			} break;
			
			case GUEST_ACCOUNT_LINK_UI:
			{
				_btnMenu.setVisibility(View.VISIBLE);

				// Guest account linking hides the delete-account entry and its label.
				_btnDelete.setVisibility(View.GONE);
				_txtDelete.setVisibility(View.GONE);

				JoypleAccountSettingFragment joypleLinkAccount = new JoypleAccountSettingFragment();
				joypleLinkAccount.setFragmentType(FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI);
				_mainFragmentType = FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI;
				setMainTitle(_mainFragmentType);
				addFragment(joypleLinkAccount);
				
			} break;
			
			default:
				break;
			}
		} while(false);
	}
	
	/**
	 * Maps a fragment type to a localized title key; a type with no case leaves the current title
	 * unchanged.
	 */
	private void setMainTitle(FragmentType fragmentType) {
		
		switch (fragmentType) {
		case JOYPLE_LOGIN:
		{
			// The same login fragment is titled by mode: LOGIN_UI gets the login title, any other
			// mode the switch-account title.
			if(_uiType == JoypleUIType.LOGIN_UI) {
				_txtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_login_title"));
			} else {
				_txtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_switch_account_title"));
			}
		}
		break;

		case JOYPLE_REGISTER:
		case JOYPLE_ENROLL:
			_txtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_title"));
			break;

		case JOYPLE_FIND_PASSWORD:
			_txtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_finding_password"));
			break;

		case JOYPLE_DELETE_ACCOUNT:
			_txtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_delete_platform_account"));
			break;
			
		case JOYPLE_ACCOUNT_SETTING:
			_txtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_account_settings_title"));
			break;

		case JOYPLE_GUEST_ACCOUNT_LINK_UI:
			_txtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_link_account_title"));
			break;
			
		case JOYPLE_CHANGE_PASSWORD:
		case JOYPLE_CHANGE_PASSWORD_CONFIRM:
			_txtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_change_password"));
			break;

		default:
			break;
		}
	}
	
	/**
	 * One listener for every clickable view, dispatched by comparing the clicked view's id with
	 * each field's id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			int viewId = view.getId();			
			
			if(viewId == _mainBackground.getId()) {
				
				// Tapping the background dismisses the soft keyboard.
				hideSoftKeyboard(_mainBackground);
				
			} else if(viewId == _btnBack.getId()) {
				
				fragmentPushBack();
				
			} else if(viewId == _btnMenu.getId()) {
				
				if(_slidingMenu.isShowMenu()) {
					_slidingMenu.closeMenu();
				} else {
					_slidingMenu.openMenu();
				}
				
			} else if(viewId == _btnClose.getId()) {
				
				// Same result code as backing out of an empty back stack in fragmentPushBack.
				setResult(15012);
				finish();
				
			} else if(viewId == _btnGames.getId()) {
	
				// The games link gets a language query parameter appended by getUrlWithLanguage.
				String url = getUrlWithLanguage("http://games.example/?platform=Y");
				
				String topTitle = LanguageDataAdapter.getInstance().getLocalizeString("ui_joycitygame_joycitygame_top_title");
				Galvano.showWebview(JoypleMainActivity.this, true, url, topTitle, null);
				
			} else if(viewId == _btnCommunity.getId()) {
				
				// The community address is fetched asynchronously and the web view opens from the
				// callback with the "url" field; a failure is ignored, so the tap then does
				// nothing.
				Galvano.getCommunityUrl(new GalvanoEventReceiver() {
					
					@Override
					public void onSuccessEvent(GalvanoEvent evt, JSONObject data) {
						
						String communityUrl = data.optString("url");
						Galvano.showWebview(JoypleMainActivity.this, communityUrl, null);	
					}
					
					@Override
					public void onFailedEvent(GalvanoEvent evt, int resultCode,	String description) {
						//Do Nothing.					
					}
				});		
				
			} else if(viewId == _btnHelp.getId()) {
				
				// In account settings mode the nickname, server name and user fields are passed to
				// customer service; other modes use the overload without them. Both callbacks
				// ignore the result.
				if(_mainFragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
					
					String nickName = Joyple.getInstance().getNickName();
					String serverName = Joyple.getInstance().getServerName();
					String userField = Joyple.getInstance().getUserFields();
					
					Joyple.getInstance().showCustomerServiceByUI(JoypleMainActivity.this, nickName, serverName, userField, new JoypleResultCallback<Void>() {

						@Override
						public void onResult(JoypleResult<Void> result) {
							
						}
					});
				} else {
					
					Joyple.getInstance().showCustomerServiceByUI(JoypleMainActivity.this, new JoypleResultCallback<Void>() {

						@Override
						public void onResult(JoypleResult<Void> result) {
							
						}
					});
				}
				
			} else if(viewId == _btnClauses.getId()) {
	
				String url = getPolicyUrl();
				String topTitle = getPolicyTitle();
				Galvano.showWebview(JoypleMainActivity.this, false, url, topTitle, null);				
				
			} else if(viewId == _btnDelete.getId()) {
				
				// The menu is closed first; fragmentSwitch then shows the delete fragment and sets
				// its title.
				_slidingMenu.closeMenu();
				fragmentSwitch(new JoypleDeleteAccountFragment());
				
			}
		}
	};
	
	/**
	 * Turns the matching label white while its button is pressed and gray again on release;
	 * returning false leaves the event unconsumed so the click listener still fires.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {

			int viewId = view.getId();					
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				if(viewId == _btnGames.getId()) {
					_txtGames.setTextColor(JR.colorData("JoypleWhiteText"));
				} else if(viewId == _btnCommunity.getId()) {
					_txtCommunity.setTextColor(JR.colorData("JoypleWhiteText"));
				} else if(viewId == _btnHelp.getId()) {
					_txtHelp.setTextColor(JR.colorData("JoypleWhiteText"));
				} else if(viewId == _btnClauses.getId()) {
					_txtClauses.setTextColor(JR.colorData("JoypleWhiteText"));
				} else if(viewId == _btnDelete.getId()) {
					_txtDelete.setTextColor(JR.colorData("JoypleWhiteText"));
				}
				
				break;
			// CANCEL is handled like UP so a label does not stay white when the finger slides off
			// the button.
			case MotionEvent.ACTION_UP:				
			case MotionEvent.ACTION_CANCEL:
				
				if(viewId == _btnGames.getId()) {
					_txtGames.setTextColor(JR.colorData("JoypleGrayText"));
				} else if(viewId == _btnCommunity.getId()) {
					_txtCommunity.setTextColor(JR.colorData("JoypleGrayText"));
				} else if(viewId == _btnHelp.getId()) {
					_txtHelp.setTextColor(JR.colorData("JoypleGrayText"));
				} else if(viewId == _btnClauses.getId()) {
					_txtClauses.setTextColor(JR.colorData("JoypleGrayText"));
				} else if(viewId == _btnDelete.getId()) {
					_txtDelete.setTextColor(JR.colorData("JoypleGrayText"));
				}				
				break;
				
			default:
				break;
			}
			return false;
		}
	};
	
	private String getUrlWithLanguage(String url) {

		String language = Galvano.getInstance().getJoypleLanguage();

		if("ko".equals(language)){	
			return url + "&lang=ko";
		}else if("en".equals(language)){
			return url + "&lang=en";
		}else if("ja".equals(language)){
			return url + "&lang=ja";
		}else if("zh".equals(language)){
			return url + "&lang=zh";
		}else if("zt".equals(language)){
			return url + "&lang=zt";
		}

		return url + "&lang=ko";
	}
	
	private String getPolicyUrl() 
	{
		String link = "http://policy.example";
		String language = Galvano.getInstance().getJoypleLanguage();
		
		if(TextUtils.isEmpty(language)){
			language = "en";
		}
		
		if( language.equals("ko")){
			
		}else if(language.equals("jp")){
			link += "/ja";
		}else if(language.equals("cs")){
			link += "/zh";
		}else if(language.equals("ct")){
			link += "/zt";
		}else {
			link += "/" + language;
		}

		return link;		
	}
	
	private String getPolicyTitle()
	{
		return LanguageDataAdapter.getInstance().getLocalizeString("ui_setting_clickwrap_label_title_");	
	}
			
	/**
	 * Only LAYER fragments change the toolbar: back appears and the menu button hides. Other menu
	 * types leave both as they are.
	 */
	@Override
	public void fragmentOnStart(BaseFragment baseFragment) {
		
		if(baseFragment.getFragmentType().getMenuType() == FragmentType.MenuType.LAYER) {
			if(_btnBack != null) {
				_btnBack.setVisibility(View.VISIBLE);
			}
			
			if(_btnMenu != null) {
				_btnMenu.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Switches first, then titles the bar from the new fragment's type.
	 */
	@Override
	public void fragmentSwitch(BaseFragment baseFragment) {
		switchFragment(baseFragment);
		setMainTitle(baseFragment.getFragmentType());
	}

	/**
	 * Ignored while Joyple reports loading, so back cannot interrupt a request in progress.
	 */
	@Override
	public void fragmentPushBack() {
		
		if(Joyple.getInstance().isLoading()) {
			return;
		}
		
		do {
			
			// An open menu takes the back press: it is closed and nothing else happens.
			if(_slidingMenu.isShowMenu()) {
				
				_slidingMenu.closeMenu();
				break;
			}
			
			// With no back stack entries the activity closes with result 15012, the same as the
			// close button.
			if(_fragmentManager.getBackStackEntryCount() == 0) {
				
				setResult(15012);
				finish();
				break;
			}
			
			hideSoftKeyboard(_mainBackground);
			
			// When popFragment returns false the root threshold rises to 2. For example, a count
			// of 2 after a true return counts as a deeper screen, but after a false return it
			// counts as back at the root.
			int judgeBackStack = 1;
			boolean isPopFragment = popFragment();
			
			if(!isPopFragment) {
				judgeBackStack = 2;
			}
			
			if(_fragmentManager.getBackStackEntryCount() <= judgeBackStack) {

				_btnBack.setVisibility(View.INVISIBLE);

				// The menu button is restored only in the modes that showed it in init.
				if(_uiType == JoypleUIType.GUEST_ACCOUNT_LINK_UI || _uiType == JoypleUIType.ACCOUNT_SETTING_UI) {
					_btnMenu.setVisibility(View.VISIBLE);
				}

				setMainTitle(_mainFragmentType);
			} else {
				
				// Titles the bar from the top back stack entry's name, which must be a
				// FragmentType constant name or valueOf throws IllegalArgumentException.
				FragmentType currentFragment = FragmentType.valueOf(_fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 1).getName());
				setMainTitle(currentFragment);
			}
		} while(false);
	}
	
	@Override
	public void fragmentFinish(BaseFragment baseFragment) {
		
		this.finish();
	}
	
	/**
	 * Lets a fragment hide or show the main layout, guarded for calls before onCreate has bound
	 * it.
	 */
	@Override
	public void setMainVisibility(int visibility) {
		
		if(_mainLayout != null) {
			_mainLayout.setVisibility(visibility);
		}
	}
	
	/**
	 * Recycling and clearing the static bitmap keeps a later launch from wrapping an already
	 * recycled bitmap.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(Application.backgroundImage != null) {
			Application.backgroundImage.recycle();
			Application.backgroundImage = null;
		}
	}
	
	/**
	 * Passes every activity result on to JoypleActivityHelper after the base handling.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JoypleActivityHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Permission results are passed to JoyplePermissionHelper after the base handling.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		JoyplePermissionHelper.OnRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	/**
	 * The system back key follows the same path as the on-screen back button.
	 */
	@Override
	public void onBackPressed() {
		
		fragmentPushBack();
	}
}

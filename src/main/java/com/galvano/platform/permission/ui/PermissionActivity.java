/*
 * Shows a paged explanation of the runtime permissions passed in through the launching intent,
 * with one page per supported permission, plus a title, a page indicator and buttons. onCreate
 * lays out the screen and calls init, which reads the intent extras, builds the page list through
 * getPermissionData, and wires up the pager and buttons. setTitle and PermissionAdapter both read
 * that list and the _enableChoiceStr flag to pick localized text. The back key, the top exit and
 * the next button on the last page all set RESULT_CANCELED with the launching intent before
 * closing. The settings button opens the system app-details screen and does not close the
 * activity.
 */
package com.galvano.platform.permission.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.platform.JR;
import com.galvano.platform.Galvano;
import com.galvano.platform.permission.RuntimePermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PermissionActivity extends Activity {

    private static String TAG = "[PermissionActivity] ";
    /**
     * True when the intent extra asks for it; it only decides which of the two Korean tags goes in
     * front of titles and first descriptions.
     */
    private boolean _enableChoiceStr;
    /**
     * Recomputed from the current configuration on every init call, and read by getPermissionData
     * to choose landscape or portrait page images.
     */
    private boolean _isLandscape = false;

    private TextView _txtTitle;

    /**
     * Index of the page shown now. onPageSelected keeps it current, and the next button reads it
     * to decide between advancing and finishing.
     */
    private int _curPosition;
    private Button _btnNext;
    private JoypleIndicator _pagerIndicator;

    private ViewPager _permissionPager;
    private Intent _intent;
    private ImageView _imgSetting;
    private TextView _txtSetting;

    /**
     * Page list built by getPermissionData and shared by the adapter, the indicator, setTitle and
     * the listeners.
     */
    private List<PermissionData> _permissionDatas;
    private RelativeLayout _btnTopExit;
    private RelativeLayout _btnSetting;

    /**
     * Intent extra holding the permission names as a string array.
     */
    private static final String PERMISSIONS_NAME_KEY = "permissions_name_key";
    /**
     * Boolean intent extra; when it is absent the flag reads false.
     */
    private static final String PERMISSION_ENABLE_CHOICE_KEY = "permission_enable_choice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without the static context the screen closes at once, init never runs and no result is
        // set on this path.
        if (Galvano.getStaticContext() == null) {
            Log.d(TAG, "Galvano.getStaticContext() is null");
            finish();
        } else {
            setContentView(JR.layout("galvano_permission_main"));
            init();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change such as rotation reruns init, so orientation and page images are
        // chosen again and _curPosition restarts at zero.
        init();
    }

    @Override
    public void onBackPressed() {
        // Backing out gives the same RESULT_CANCELED result, with the launching intent, as the
        // exit button and the last-page next button.
        setResult(Activity.RESULT_CANCELED, _intent);
        super.onBackPressed();
    }

    private void init() {
        /**
         * Initialize View
         */
        _txtTitle = (TextView) findViewById(JR.id("txt_title_permission"));
        _pagerIndicator = (JoypleIndicator) findViewById(JR.id("galvano_permission_indicator"));
        _permissionPager = (ViewPager) findViewById(JR.id("galvano_permission_pager"));

        _btnSetting = (RelativeLayout) findViewById(JR.id("btn_permission_setting"));
        _imgSetting = (ImageView) findViewById((JR.id("img_permission_setting")));
        _txtSetting = (TextView) findViewById(JR.id("txt_permission_setting"));
        _txtSetting.setText(LanguageDataAdapter.getInstance().getLocalizeString("permission_setting"));
        _btnTopExit = (RelativeLayout) findViewById(JR.id("btn_permission_top_exit"));
        _btnNext = (Button) findViewById(JR.id("btn_permission_next"));
        _btnNext.setText(LanguageDataAdapter.getInstance().getLocalizeString("permission_confirm"));
        /**
         * Initialize data
         */
        _intent = getIntent();
        // Read before any page is built, because setTitle and the adapter check this flag for
        // every page.
        _enableChoiceStr = _intent.getBooleanExtra(PERMISSION_ENABLE_CHOICE_KEY, false);
        _isLandscape = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _isLandscape = true;
        }
        /**
         * Set permission pager
         */
        _curPosition = 0;
        // Must come after the orientation check above, since getPermissionData picks each image
        // resource from _isLandscape.
        _permissionDatas = getPermissionData();

        // With two or more pages the top exit starts hidden and appears only on the last page
        // through onPageSelected; with one page it stays visible from the start. Example: with two
        // pages it is hidden on page 0 and shown on page 1.
        if (_permissionDatas.size() > 1) {
            _btnTopExit.setVisibility(View.GONE);
        }

        // The first page's title is set here by hand; this step expects the list to hold at least
        // one supported permission.
        PermissionData permissionData = _permissionDatas.get(0);
        setTitle(permissionData);

        // One indicator dot per page, each using a normal drawable and a selected drawable.
        _pagerIndicator.createIndicatorPanel(_permissionDatas.size(), JR.drawable("btn_galvano_permission_page"), JR.drawable("btn_galvano_permission_page_on"));


        _permissionPager.setAdapter(new PermissionAdapter(getLayoutInflater(), _permissionDatas));
        _permissionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the position, indicator, title and exit button in step with the page the
                // user swiped to or the next button moved to.
                _curPosition = position;
                _pagerIndicator.selectIndicator(position);
                PermissionData permissionData = _permissionDatas.get(position);
                setTitle(permissionData);
                // The button is hidden first and shown only on the last index, so swiping back
                // from the last page hides the exit again.
                _btnTopExit.setVisibility(View.GONE);
                if (position == _permissionDatas.size() - 1) {
                    _btnTopExit.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        _btnSetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch is handled by hand to swap the pressed image and text color back on
                // ACTION_UP or ACTION_CANCEL; settings open on ACTION_UP only, and returning true
                // consumes every event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _imgSetting.setBackgroundResource(JR.drawable("btn_galvano_permission_setting_press"));
                    _txtSetting.setTextColor(0xFFFF6D00);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    _imgSetting.setBackgroundResource(JR.drawable("btn_galvano_permission_setting"));
                    _txtSetting.setTextColor(Color.WHITE);
                    // Opens the system details screen for this app, addressed by a package-scheme
                    // URI built from getPackageName, where permissions can be changed; this
                    // activity stays open underneath.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    _imgSetting.setBackgroundResource(JR.drawable("btn_galvano_permission_setting"));
                    _txtSetting.setTextColor(Color.WHITE);
                }
                return true;
            }
        });

        _btnTopExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED, _intent);
                finish();
            }
        });

        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the button closes the screen. Elsewhere it moves one page
                // ahead, which fires onPageSelected and so updates _curPosition.
                if (_curPosition == _permissionDatas.size() - 1) {
                    setResult(Activity.RESULT_CANCELED, _intent);
                    finish();
                } else {
                    _permissionPager.setCurrentItem(_curPosition + 1);
                }
            }
        });
    }

    private void setTitle(PermissionData permissionData) {

        // The title is an optional Korean tag, added only when the language is ko, followed by the
        // localized title for the permission. Storage read and write share one title. Any other
        // permission leaves only the tag, or an empty title when the language is not ko.
        String titleStr = "";
        if (Galvano.getInstance().getJoypleLanguage().equals("ko")) {
            if (_enableChoiceStr) {
                titleStr += "[선택] ";
            } else {
                titleStr += "[필수] ";
            }
        }

        if (permissionData.getPermission() == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE
                || permissionData.getPermission() == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE) {
            titleStr += LanguageDataAdapter.getInstance().getLocalizeString("permission_writestore_title");
        } else if (permissionData.getPermission() == RuntimePermissions.Permission.READ_PHONE_STATE) {
            titleStr += LanguageDataAdapter.getInstance().getLocalizeString("permission_readphone_title");
        }

        _txtTitle.setText(titleStr);
    }

    private List<PermissionData> getPermissionData() {

        // Builds one page per distinct supported permission. Each name is resolved through
        // RuntimePermissions, and entries are keyed by simple permission name, so a repeated name
        // keeps its first entry. Only the external storage and phone state permissions produce
        // pages, and any other permission is dropped. With no extras, or with no array in them,
        // the list is empty.
        List<PermissionData> permissionDatas = new ArrayList<PermissionData>();
        HashMap<String, PermissionData> hashPermission = new HashMap<String, PermissionData>();
        String[] strPermission = null;
        if (_intent.getExtras() != null) {
            strPermission = _intent.getExtras().getStringArray(
                    PERMISSIONS_NAME_KEY);
        }
        if (strPermission != null) {
            for (int i = 0; i < strPermission.length; i++) {
                RuntimePermissions runtimePermission = RuntimePermissions.getRuntimePermissions(strPermission[i]);
                if (!hashPermission.containsKey(runtimePermission.getSimplePermissionName())) {
                    RuntimePermissions.Permission permission = runtimePermission.getPermission();
                    if (permission == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE
                            || permission == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE) {
                        int imgResId;
                        if (_isLandscape) {
                            imgResId = JR.drawable("img_galvano_permission_writestorage_land");
                        } else {
                            imgResId = JR.drawable("img_galvano_permission_writestorage");
                        }
                        hashPermission.put(runtimePermission.getSimplePermissionName(), new PermissionData(permission, imgResId));
                    } else if (permission == RuntimePermissions.Permission.READ_PHONE_STATE) {
                        int imgResId;
                        if (_isLandscape) {
                            imgResId = JR.drawable("img_galvano_permission_readphone_land");
                        } else {
                            imgResId = JR.drawable("img_galvano_permission_readphone");
                        }
                        hashPermission.put(runtimePermission.getSimplePermissionName(), new PermissionData(permission, imgResId));
                    }
                }
            }

            // Pages follow the HashMap's key iteration order, not the order of the names in the
            // extra.
            Iterator<String> iter = hashPermission.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                permissionDatas.add(hashPermission.get(key));
            }
        }

        return permissionDatas;
    }

    /**
     * Immutable pairing of a permission with the image resource chosen for the orientation at
     * build time.
     */
    public class PermissionData {

        private final RuntimePermissions.Permission permission;
        private final int imgResId;

        public PermissionData(RuntimePermissions.Permission permission, int resId) {
            this.permission = permission;
            this.imgResId = resId;
        }

        public RuntimePermissions.Permission getPermission() {
            return permission;
        }

        public int getImgResId() {
            return imgResId;
        }
    }

    /**
     * Builds one page view per PermissionData. Each view is inflated without a parent, filled in,
     * added to the container and returned as the page key; isViewFromObject matches that key by
     * identity, and destroyItem removes it.
     */
    public class PermissionAdapter extends PagerAdapter {

        LayoutInflater inflater;
        private List<PermissionData> permissionDatas;

        public PermissionAdapter(LayoutInflater inflater, List<PermissionData> permissionData) {
            this.inflater = inflater;
            this.permissionDatas = permissionData;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = inflater.inflate(JR.layout("galvano_permission_childview"), null);
            PermissionData data = permissionDatas.get(position);
            ImageView imgPermission = (ImageView) view.findViewById(JR.id("img_detail_permission"));
            TextView txtDesc1 = (TextView) view.findViewById(JR.id("txt_description_permission1"));
            TextView txtDesc2 = (TextView) view.findViewById(JR.id("txt_description_permission2"));
            TextView txtDesc3 = (TextView) view.findViewById(JR.id("txt_description_permission_default_desc"));
            // The first description uses the same tag rule as setTitle, and storage read and write
            // share their text. Any other permission leaves both description lines without
            // permission text. The third line always shows the shared default description.
            String descStr = "";
            String desc2Str = "";
            if (Galvano.getInstance().getJoypleLanguage().equals("ko")) {
                if (_enableChoiceStr) {
                    descStr += "[선택] ";
                } else {
                    descStr += "[필수] ";
                }
            }
            if (data.getPermission() == RuntimePermissions.Permission.WRITE_EXTERNAL_STORAGE
                    || data.getPermission() == RuntimePermissions.Permission.READ_EXTERNAL_STORAGE) {
                descStr += LanguageDataAdapter.getInstance().getLocalizeString("permission_writestore_desc1");
                desc2Str += LanguageDataAdapter.getInstance().getLocalizeString("permission_writestore_desc2");
            } else if (data.getPermission() == RuntimePermissions.Permission.READ_PHONE_STATE) {
                descStr += LanguageDataAdapter.getInstance().getLocalizeString("permission_readphone_desc1");
                desc2Str += LanguageDataAdapter.getInstance().getLocalizeString("permission_readphone_desc2");
            }

            txtDesc1.setText(descStr);
            txtDesc2.setText(desc2Str);
            txtDesc3.setText(LanguageDataAdapter.getInstance().getLocalizeString("permission_default_desc"));

            imgPermission.setBackgroundResource(data.getImgResId());
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return permissionDatas.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }
    }
}

/*
 * Hosts the account screens as support-library fragments inside one container view. onCreate
 * caches the context and fragment manager, and a subclass must call setContentViewId before any
 * add or switch, since both transactions target that id. An added fragment is a base with no
 * back-stack entry; switched fragments replace it and push an entry named after their
 * FragmentType, which popFragment parses back to apply PASS rules. The lifecycle overrides only
 * delegate and log.
 */
package com.galvano.platform.account.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JR;

public class JoypleActivity extends FragmentActivity implements BaseFragmentSupport  {
    private static String TAG = "JoypleActivity ";
    /**
     * Left as it is if already set before onCreate; otherwise it becomes the application context,
     * not this activity.
     */
    protected Context _context;
    protected FragmentManager _fragmentManager;
    
    /**
     * Container view id for every transaction; it stays zero until setContentViewId runs.
     */
    protected int _contentViewId;
    
    private void initialize() {

        if(_context == null)
            _context = getApplicationContext();
        // Must run before any fragment call, since addFragment, switchFragment and popFragment all
        // use this field.
        _fragmentManager = getSupportFragmentManager();
        
    }
    
    protected void setContentViewId(int resId) {
        _contentViewId = resId;
    }
    
    public void hideSoftKeyboard(View view) {
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open explicitly.
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    public void showSoftkeyboard(View view) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(view, 0);
    }
    
    @Override
    public void addFragment(BaseFragment fragment) {
        // No addToBackStack here, so the added fragment stays beneath any switched screens and a
        // back-stack pop never removes it.
        FragmentTransaction transaction = _fragmentManager.beginTransaction();
        transaction.add(
            _contentViewId, fragment, fragment.getFragmentType().name());
        transaction.commit();
    }
    
    @Override
    public void switchFragment(BaseFragment fragment) {
        FragmentTransaction transaction = _fragmentManager.beginTransaction();
        
        // Enter and exit animations for the forward move, then popEnter and popExit for when this
        // entry is popped.
        transaction.setCustomAnimations(JR.anim("layout_leftin"), JR.anim("layout_leftout"),
                JR.anim("layout_rightin"), JR.anim("layout_rightout"));
        
        // replace removes whatever fragments sit in the container, including the added base, and
        // popping the entry restores them.
        transaction.replace(_contentViewId, fragment, fragment.getFragmentType().name());
        // The entry name must equal the enum constant name, because popFragment turns it back into
        // a FragmentType with valueOf.
        transaction.addToBackStack(fragment.getFragmentType().name());

        transaction.commit();
    }

    @Override
    public boolean popFragment() {
        // Returns false only when a PASS screen was popped together with the screen below it.
        // With one entry or fewer no lookahead is done and a plain pop follows, which may leave
        // only the added base fragment.
        if(_fragmentManager.getBackStackEntryCount() > 1) {
            // The top entry is the screen now shown; with three entries it is index 2.
            FragmentManager.BackStackEntry backStackEntry = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 1);
            JoypleLogger.d(TAG + "Fragment back name : " + backStackEntry.getName());
            // valueOf throws IllegalArgumentException if an entry name is not a FragmentType
            // constant.
            FragmentType fragmentType = FragmentType.valueOf(backStackEntry.getName());
            
            if(fragmentType.getBackType() == FragmentType.BackType.PASS) {
                // Finds the entry below the PASS screen; POP_BACK_STACK_INCLUSIVE pops it too, so
                // both entries go. Example: stack FIND_PASSWORD, FIND_PASSWROD_FINISHED pops back
                // to the screen before FIND_PASSWORD.
                backStackEntry = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 2);
                // 이전 항목까지 포함해서 pop 한다.
                _fragmentManager.popBackStack(backStackEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return false;
            }
        } 
        
        // The pop is asynchronous; with an empty stack nothing is popped, yet the method still
        // returns true.
        _fragmentManager.popBackStack();
        
        return true;
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before any content is set, so subclasses set their
        // content after calling super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialize();
        
        JoypleLogger.v(TAG + "%s", "onCreate, bundle:" + savedInstanceState);
    }
    
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        JoypleLogger.v(TAG + "%s", "onAttachFragment");
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        JoypleLogger.v(TAG + "%s", "onStart");
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        JoypleLogger.v(TAG + "%s", "onRestart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        JoypleLogger.v(TAG + "%s", "onRestoreInstanceState:" + savedInstanceState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null intent data is logged as the text NULL instead of calling toString on null.
        JoypleLogger.v(TAG + "onActivityResult, requestCode:%d resultCode:%d intentData:%s", requestCode, resultCode, data == null ? "NULL" : data.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        JoypleLogger.v(TAG + "%s", "onResume");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        JoypleLogger.v(TAG + "%s", "onResumeFragments");
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        super.startActivityFromFragment(fragment, intent, requestCode);
        JoypleLogger.v(TAG + "%s", "startActivityFromFragment");
    }

    @Override
    public void onBackPressed() {
        // Super handles the back key by popping the fragment back stack or finishing the activity;
        // popFragment and its PASS rule are not used here.
        super.onBackPressed();
        JoypleLogger.v(TAG + "%s", "onBackPressed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        JoypleLogger.v(TAG + "%s", "onPause");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        JoypleLogger.v(TAG + "onSaveInstanceState:%s", savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        JoypleLogger.v(TAG + "%s", "onStop");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        JoypleLogger.v(TAG + "%s", "onDestroy");
    }
}

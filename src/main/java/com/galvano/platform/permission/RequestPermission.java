/*
 * Sorts one batch of requested runtime permissions and collects the results of the system request.
 * The constructor gives each permission a status. Permissions that cannot be checked because the
 * activity is null, or are not declared in the app's manifest, are marked and left out. Declared
 * ones are either already granted or put in the need map. The need map supplies the names and
 * request code for a system request. setRequestResult takes the system's answer, updates each
 * RuntimePermissions status, and records denials and permissions whose rationale will not be
 * shown. isAllowed, isExist, getGrantResult and isDontShowPermission summarize this state
 * afterwards.
 */
package com.galvano.platform.permission;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galvano.android.utils.JoypleLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RequestPermission {
	private static String			TAG							= "[JoyplePermissionHelper] ";

    private Activity                    _activity;
    private RuntimePermissions[]        _requestPermissions;
    private IPermissionCallback         _permissionCallback;
    /**
     * Declared permissions keyed by full name. If the input has duplicate names, the first element
     * for each name is kept.
     */
    private Map<String, RuntimePermissions>_usedPermissions = new HashMap<String, RuntimePermissions>();
    /**
     * Declared permissions not granted at construction. These are the ones that still need asking.
     */
    private Map<String, RuntimePermissions>_needPermissions = new HashMap<String, RuntimePermissions>();
    /**
     * Names denied in the latest setRequestResult for which the system will not show a rationale.
     */
    private List<String> _dontShowCheckPermissions = new ArrayList<String>();
    /**
     * Starts true and is cleared when any element has a null activity or is not declared in the
     * manifest.
     */
    private boolean _someExist = true;
    /**
     * Set when any declared permission is already granted at construction. setRequestResult does
     * not change it.
     */
    private boolean _someAllowed = false;
	/**
	 * Stays 0 until a denial in setRequestResult sets it to -1. Nothing resets it, so once a
	 * denial is seen it remains -1 for this object.
	 */
	private int _grantResult = 0;
	private boolean _existDesc = false;
    
    public RequestPermission(Activity activity, 
                             RuntimePermissions[] permissions, 
                             final IPermissionCallback callback){
        _activity = activity;
        _requestPermissions = permissions;
        _permissionCallback = callback;
        
        // The description flag is checked for every element, whether or not the element is
        // declared.
        for(final RuntimePermissions runtimePermissions : permissions){
    		if (PermissionUtils.existDescription(runtimePermissions.getPermission())) {
    			_existDesc = true;
			} else {
				JoypleLogger.d(TAG + runtimePermissions.getPermissionName() + " Not description");
			}
        	
            // A null activity is handled per element, so every element gets NOT_OPEND and neither
            // map receives anything.
            if (activity == null) {
            	JoypleLogger.d(TAG + runtimePermissions.getPermissionName() + "activity is null");
            	runtimePermissions.setPermissionStatus(PermissionStatus.NOT_OPEND);
            	_someExist = false;
			}
            else if(!isExistPermission(activity, runtimePermissions.getPermissionName())) {
            	JoypleLogger.d(TAG + runtimePermissions.getPermissionName() + " is not android dangerous permission or not exist AndroidManifest.xml");
                runtimePermissions.setPermissionStatus(PermissionStatus.PERMISSION_NOT_EXIST);
                _someExist = false;
            }else{
            	if(!_usedPermissions.containsKey(runtimePermissions.getPermissionName())){
					_usedPermissions.put(runtimePermissions.getPermissionName(), runtimePermissions);
            	}
            	
                // Grant state is read only here, at construction. Later changes show up only
                // through setRequestResult.
                if(JoyplePermissionHelper.IsPermissionGranted(activity, runtimePermissions.getPermissionName())){
                	JoypleLogger.d(TAG + runtimePermissions.getPermissionName() + " already permission.");
                    runtimePermissions.setPermissionStatus(PermissionStatus.USER_ALLOWED);
					_someAllowed = true;
                }else{
					if(!_needPermissions.containsKey(runtimePermissions.getPermissionName())){
						_needPermissions.put(runtimePermissions.getPermissionName(), runtimePermissions);
					}
                }
            }
        }
    }
    
    /**
     * Matches each returned name against every requested element, so duplicate elements with the
     * same name are all updated. Names not in the request are ignored. grantResults must be at
     * least as long as permissions.
     */
    public void setRequestResult(final String[] permissions, final int[] grantResults){
		// Cleared first so the don't-show list reflects only this result.
		_dontShowCheckPermissions.clear();

    	for(int i = 0; i < permissions.length; i++){
    		for(int j = 0; j < _requestPermissions.length; j++){
    			if(permissions[i].equals(_requestPermissions[j].getPermissionName())){
    				if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						_requestPermissions[j].setPermissionStatus(PermissionStatus.USER_ALLOWED);
    				}else{
						_requestPermissions[j].setPermissionStatus(PermissionStatus.USER_DENIED);
						_grantResult = -1;
						// A denial with no rationale to show is recorded here.
						// isDontShowPermission and getDontShowPermissionNames report it.
						if (!JoyplePermissionHelper.ShouldShowRequestPermissionRationale(_activity, permissions[i])) {
							_dontShowCheckPermissions.add(permissions[i]);
						}
    				}
    			}
    		}
        }
    }

    /**
     * Looks up the app's own package with GET_PERMISSIONS and exact-matches the name against its
     * requested permissions. A lookup failure prints the stack trace and counts as not declared.
     */
    private boolean isExistPermission(Activity activity, String needPermission){
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares no permissions
            if (info.requestedPermissions == null)
                return false;
            for(String permission : info.requestedPermissions){
                if(permission.compareTo(needPermission) == 0)
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    public Activity getActivity() {
        return _activity;
    }

    public IPermissionCallback getCallback() {
        return _permissionCallback;
    }

    public RuntimePermissions[] getRequestPermissions() {
        return _requestPermissions;
    }

    /**
     * Order follows HashMap iteration, so callers cannot rely on it.
     */
    public String[] getRequestPermissionWithStr() {
        String[] retVal = new String[_usedPermissions.size()];
        int i = 0;
        Iterator<String> iterator = _usedPermissions.keySet().iterator();
		while (iterator.hasNext()) {
			retVal[i++] = _usedPermissions.get(iterator.next()).getPermissionName();
		}
        return retVal;
    }
    
    public String[] getNeedPermissionsWithStr(){
    	String[] retVal = new String[_needPermissions.size()];
        int i = 0;
        Iterator<String> iterator = _needPermissions.keySet().iterator();
		while (iterator.hasNext()) {
			retVal[i++] = _needPermissions.get(iterator.next()).getPermissionName();
		}
        return retVal;
    }

    /**
     * No needed permissions gives the OTHERS code, 149, and one gives that permission's own code,
     * e.g. CAMERA 6+50=56. With several, the result is 149 + the code of the last key iterated +
     * 50. HashMap order decides which code that is: CAMERA and RECORD_AUDIO give 255 or 258.
     */
    public int getRequestCode() {
        int requestCode = RuntimePermissions.Permission.OTHERS.getRequestCode();

        Iterator<String> iterator = _needPermissions.keySet().iterator();

        while (iterator.hasNext()) {
        	RuntimePermissions permission = _needPermissions.get(iterator.next());
            requestCode = permission.getRequestCode();
        }

        if (_needPermissions.size() > 1) {
            requestCode = RuntimePermissions.Permission.OTHERS.getRequestCode() + requestCode + 50;
        }
        
        return requestCode;
    }

    // 이미 허용됬을때 OR 스킵했을때
	public boolean isAllowed() {
		// True only when nothing needs asking and at least one declared permission was already
		// granted at construction. Example: one undeclared and one granted permission gives true.
		if (_needPermissions.size() > 0) {
			return false;
		}
		return _someAllowed;
	}

	// 해당 권한에 대해 실행가능한곳이 있을 때
	public boolean isExist() {
		// If anything still needs asking, this is true. Otherwise it is true only when no element
		// hit a null activity or was undeclared; the undeclared-plus-granted example gives false.
		if (_needPermissions.size() > 0) {
			return true;
		}
		return _someExist;
	}
	
	public int getGrantResult() {
		return _grantResult;
	}
	
	public boolean getExistDesc() {
		return _existDesc;
	}

	public boolean isDontShowPermission() {
		// Reflects only the latest setRequestResult call.
		return _dontShowCheckPermissions.size() > 0;
	}

	public String[] getDontShowPermissionNames() {
		return _dontShowCheckPermissions.toArray(new String[0]);
	}

	@Override
	public String toString(){
		// Lists only the needed names, each followed by a comma, e.g. "(
		// android.permission.CAMERA, )".
		StringBuilder sb = new StringBuilder();
		sb.append("( ");
    	Iterator<String> iterator = _needPermissions.keySet().iterator();
		while (iterator.hasNext()) {
			String permissionName = iterator.next();
			sb.append(permissionName);
			sb.append(",");
		}
		sb.append(" )");
		return sb.toString();
	}

}

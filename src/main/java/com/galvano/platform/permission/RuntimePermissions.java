/*
 * Pairs a Permission constant with a mutable request status that starts as NONE. The enum maps
 * each supported permission name to a fixed id, and its request code is id + 50.
 * getRuntimePermissions finds a constant from the text after the last dot of a full name. Unknown
 * names fall back to OTHERS. RequestPermission sets the status as it sorts and receives results.
 */
package com.galvano.platform.permission;

public class RuntimePermissions {

    private PermissionStatus _status = PermissionStatus.NONE;
    private Permission _permission = Permission.OTHERS;

    public static RuntimePermissions getRuntimePermissions(String permissionName){
    	try{
    		// Example: "android.permission.CAMERA" gives "CAMERA" and then Permission.CAMERA. A
    		// name without a dot is used whole because lastIndexOf returns -1. Unknown text makes
    		// valueOf throw IllegalArgumentException, which yields OTHERS. A null name throws
    		// NullPointerException, which is not caught.
    		String str = permissionName.substring(permissionName.lastIndexOf(".")+1, permissionName.length());
    		return new RuntimePermissions(Permission.valueOf(str));
    	}
    	catch(IllegalArgumentException e)
    	{
    		// 새로운 권한이 생겼을 때에 혹은 기존에 동일한 권한이 없을때 사용할 수 없습니다. 체크해주시길 바랍니다.
    		return new RuntimePermissions(Permission.OTHERS);
    	}
    }

    public RuntimePermissions(Permission permission){
        _permission = permission;
    }

	public void setPermissionStatus(PermissionStatus status) {
		_status = status;
	}

	public PermissionStatus getStatus(){
        return _status;
    }
    
    public Permission getPermission(){
        return _permission;
    }

	public int getRequestCode(){
        return _permission.getRequestCode();
    }

    public String getPermissionName() {
        return _permission.getPermissionName();
    }

    public String getSimplePermissionName() {
    	String permissionName = getPermissionName();
        // Same suffix rule. OTHERS has no dot in its name, so its whole name is returned.
        return permissionName.substring(permissionName.lastIndexOf(".")+1, permissionName.length());
    }

    /*********************************************
     * 권한명 정의
     * ******************************************/
	public enum Permission {
		READ_PHONE_STATE(1, "android.permission.READ_PHONE_STATE"),
		GET_ACCOUNTS(2, "android.permission.GET_ACCOUNTS"),
		// WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE 는 같은 권한. 설명 동일하게 제공하기위한 처리
		WRITE_EXTERNAL_STORAGE(3, "android.permission.WRITE_EXTERNAL_STORAGE"),
		READ_EXTERNAL_STORAGE(22, "android.permission.READ_EXTERNAL_STORAGE"),

		READ_CALENDAR(4, "android.permission.READ_CALENDAR"),
		WRITE_CALENDAR(5, "android.permission.WRITE_CALENDAR"),
		CAMERA(6, "android.permission.CAMERA"),
		READ_CONTACTS(7, "android.permission.READ_CONTACTS"),
		WRITE_CONTACTS(8, "android.permission.WRITE_CONTACTS"),
		RECORD_AUDIO(9, "android.permission.RECORD_AUDIO"),
		CALL_PHONE(10, "android.permission.CALL_PHONE"),
		READ_CALL_LOG(11, "android.permission.READ_CALL_LOG"),
		WRITE_CALL_LOG(12, "android.permission.WRITE_CALL_LOG"),
		ADD_VOICEMAIL(13, "com.android.voicemail.permission.ADD_VOICEMAIL"),
		USE_SIP(14, "android.permission.USE_SIP"),
		PROCESS_OUTGOING_CALLS(15, "android.permission.PROCESS_OUTGOING_CALLS"),
		BODY_SENSORS(16, "android.permission.BODY_SENSORS"),
		SEND_SMS(17, "android.permission.SEND_SMS"),
		RECEIVE_SMS(18, "android.permission.RECEIVE_SMS"),
		READ_SMS(19, "android.permission.READ_SMS"),
		RECEIVE_WAP_PUSH(20, "android.permission.RECEIVE_WAP_PUSH"),
		RECEIVE_MMS(21, "android.permission.RECEIVE_MMS"),
		// 새로운 권한이 생겼을 때에 혹은 기존에 동일한 권한이 없을때 사용할 수 없습니다. 체크해주시길 바랍니다.
		OTHERS(99, "NOT FINDED PERMISSION");

		/**
		 * Added to each id, so ids 1 to 22 give codes 51 to 72 and OTHERS gives 149. The
		 * multi-permission code in RequestPermission is at least 149+51+50=250, so it never equals
		 * a single code.
		 */
		static final int REQUEST_CODE_PERMISSION_BASE = 50;

        private final int id;
		private int requestCode;
        private String permissionName = "";

        Permission(int id, String permissionName) {
            this.id = id;
			this.permissionName = permissionName;
			// Computed once per constant, so each request code is fixed for the life of the
			// process.
			this.requestCode = this.id + REQUEST_CODE_PERMISSION_BASE;

        }

		public int getRequestCode() {
			return requestCode;
		}

        public String getPermissionName() {
            return permissionName;
        }
    }
}

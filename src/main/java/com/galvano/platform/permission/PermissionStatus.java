package com.galvano.platform.permission;

/**
 * Status reported through IPermissionCallback to describe how a permission flow ended or where it
 * stopped.
 */
public enum PermissionStatus {
    NONE,                   //권한 처리 이전
    NOT_OPEND,              //액티비티 지정이 없을때
    USER_ALLOWED,           //유저가 해당 권한을 허용 했을때
    USER_DENIED,            //해당 권한을 차단 했을때
    DETAIL_NOT_OPEN,        //상세 페이지를 열수 없을 때
    DETAIL_VIEW_CLOSE,      //상세 페이지가 닫혔을때
    PERMISSION_VIEW_CLOSE,  //시스템 권한 요청 창이 닫혔을때
    /**
     * The permission is not declared in the app manifest.
     */
    PERMISSION_NOT_EXIST,
    SNACKBAR_DETAIL,        //Snack Bar Message 클릭
    SNACKBAR_NOT_OPEN,      //스넥바 노출이 안될때
    SNACKBAR_DISMISSED      //스넥바가 닫혔을때
}

/*
 * Represents the outcome of a billing call as a numeric code plus a message. It also defines the
 * code families used across stores and the server: small positive store responses, 1000 and 2000
 * codes, 4000 to 9000 payment codes, and negative server, helper, ONESTORE, NSTORE and AMAZON
 * ranges. The Context constructor normalizes the code and then picks, keeps or decorates the
 * message, consulting getResponseDesc, which rebuilds localized lookup tables on each call.
 * isSuccess and isFailure look only at the code, with 0 as the single success value.
 */
package com.galvano.platform.billing;

import android.content.Context;

import com.galvano.android.database.LanguageDataAdapter;
import com.galvano.android.utils.JoypleLogger;

public class IabResult {
	
	/* request, response, result type, error code*/
    // Billing response codes, prefix : BILLING_ 
    public static final int BILLING_RESPONSE_RESULT_OK = 0;                 // "OK"
    /**
     * Codes 0 through 10 double as positions in getResponseDesc's first table. For example, 1
     * resolves to the localized cancel text alone, without a "1:" prefix.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;      // "사용자 취소"
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;// "빌링 사용 불가"
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;   // "상품 없음"
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;	// "개발: 잘못된 인수"
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6; 				// "빌링 오류 발생"
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;	// "상품 구매한 상태"
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;		// "상품 소유 안한 상태"

    /**
     * Position 9 of that table holds the localized not-supported-market text.
     */
    public static final int BILLING_NOT_SUPPORTED_MARKET = 9;
    public static final int BILLING_NETWORK_NOT_CONNECTED = 10;             // "네트워크 연결 안 됨"
    public static final int BILLING_RESPONSE_RESULT_LOW_POINT = 11;         // "구글 결재: 캐쉬 부족 오류"
    public static final int BILLIN_RESPONSE_RESULT_AUTH_ERROR = 12;         // "구글 결재 : 인증 오류"
    public static final int BILLIN_RESPONSE_RESULT_TRANSACTION_ERROR = 13;  // "구글 결재: 거래 오류"
    public static final int BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED = 14;
    public static final int BILLING_NOT_CONNECT_MARKET = 15;	// 최초 주입한 Market 과 설치된 설치된 market 정보가 상이한 경우
    
    // ALIPAY Error code
    public static final int ALIPAY_PURCHASE_SUCCESS = 9000; // 訂單支付成功
    /**
     * These payment codes are at least 1000, so the Context constructor keeps a nonblank message
     * unchanged. Without a message they fall outside both lookup tables and read as, for example,
     * "6001:Unknown".
     */
    public static final int ALIPAY_ERROR_PURCHASE_FAIL = 4000; // 訂單支付失敗
    public static final int ALIPAY_ERROR_REPEAT_REQUEST = 5000; // 重複請求
    public static final int ALIPAY_ERROR_USER_CANCELED = 6001; //用戶中途取消
    public static final int ALIPAY_ERROR_NETWORK_NOT_CONNECTED = 6002; // 網路連線出錯
    public static final int ALIPAY_ERROR_PURCHASE_UNKNOW = 6004; // 支付結果未知
    public static final int ALIPAY_ERROR_PURCHASE_UNKNOW2 = 8000; // 支付结果未知
    
    // 빌링 에러코드 prefix : BILLING_ERROR_BASE
    public static final int BILLING_ERROR_BASE = -3000;
    
    /**
     * The Context constructor adds BILLING_ERROR_BASE to server codes between -500 and -100, so a
     * server -105 arrives here and -108 becomes -3108, BILLING_ERROR_INVALID_PRODUCT_ID.
     */
    public static final int BILLING_ERROR_PAY_BLOCK_USER = -3105; // 해당 사용자는 계약이 정지된 사용자입니다.
    public static final int BILLING_ERROR_NOT_RESTORE_PAY = -3109;  // 더이상 복원이 되지 않는 결제입니다.(가상결제 완료또는 만료된 결제 "성공" 응답)
    public static final int BILLING_ERROR_INVALID_PRODUCT_ID = -3108;
    public static final int BILLING_ERROR_NOT_EXISTS_PAYMENT_KEY = -3103;
    public static final int BILLING_ERROR_PAY_KEY_CREATE_ERROR = -3101;
    public static final int BILLING_ERROR_INVALID_RECEIPT = -3106;

    public static final int BILLING_ERROR_DUPLICATE_ORDER_ID = -3107;
    public static final int BILLING_ERROR_NOT_EXISTS_MARKET = -3102;
    public static final int BILLING_ERROR_DUPLICATE_PAYMENT_KEY = -3104;

    public static final int BILLING_ERROR_DUPLICATE_TRANSACTION = -3110;
    public static final int BILLING_ERROR_NOT_EXISTS_RECEIPT = -3111;
    public static final int BILLING_ERROR_PAYMENT_RECEIVED_RECEIPT = -3112;
    public static final int BILLING_ERROR_DUPLICATE_RECEIPT = -3115;
    public static final int BILLING_ERROR_EXISTS_PAYMENT_LOG = -3113;
    public static final int BILLING_ERROR_INVALID_PAYMENT_KEY_OWNER = -3114;
    public static final int BILLING_ERROR_INVAILD_ITEM = -3118;
    
    public static final int BILLING_ERROR_SERVER_LIMIT = -3116;
    
	/**
	 * -100, the upper end of the shifted server range, lands on this value.
	 */
	public static final int BILLING_ERROR_FROM_SERVER = -3100;
    public static final int BILLING_ERROR_FROM_SERVER_SECOND = -3400;
    public static final int BILLING_ERROR_INITIALIZE_NOT_USERKEY = -3600;
    public static final int BILLING_ERROR_GOOGLE_TESTER = -3418;
    public static final int BILLING_ERROR_ROOTING_NOT_ALLOWED = -3420;
    
    public static final int BILLING_COMMON_BAD_REQUEST = -3001; 
    public static final int BILLING_COMMON_BAD_CLIENT_SECRET = -3002; 
    public static final int BILLING_COMMON_NOT_FOUND = -3003;
    public static final int BILLING_COMMON_SERVER_UNKNOWN_ERROR = -3004;
    public static final int BILLING_COMMON_SERVER_DB_ERROR = -3005;
    public static final int BILLING_COMMON_DUPLICATED_KEY_ERROR = -3006;
    public static final int BILLING_COMMON_INVALID_VERSION = -3007;
    public static final int BILLING_COMMON_UNKNOWN_GCODE = -3008;
    public static final int BILLING_COMMON_NOT_EXISTS_CLIENT_ID = -3009;
    public static final int BILLING_COMMON_NOT_EXISTS_CLIENT_SECRET = -3010;
    public static final int BILLING_COMMON_BAD_AUTH_HEADER = -3011;
    public static final int BILLING_COMMON_INVALID_RESOURCESERVERIP = -3012;
    public static final int BILLING_COMMON_METHOD_NOT_ALLOWED = -3013;
    public static final int BILLING_COMMON_ERROR_LIMIT = -3014;
    
    public static final int BILLING_ERROR_SUBSCRIPTION_DUPLICATE_RECEIPT = -3419;
     // IabHelper Error code    prefix : IABHELPER_ERROR_BASE
    public static final int IABHELPER_ERROR_BASE = -3500;
    
    /**
     * getResponseDesc indexes its helper table by -3500 minus the code. So -3503 gives index 3,
     * "-3503:IabPurchase signature verification failed", and -3500 itself gives "0:OK".
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -3501;
    public static final int IABHELPER_BAD_RESPONSE = -3502;
    public static final int IABHELPER_VERIFICATION_FAILED = -3503;
    public static final int IABHELPER_SEND_INTENT_FAILED = -3504;
    public static final int IABHELPER_USER_CANCELLED = -3505;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -3506;
    public static final int IABHELPER_MISSING_TOKEN = -3507;
    public static final int IABHELPER_UNKNOWN_ERROR = -3508;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -3509;
    public static final int IABHELPER_INVALID_CONSUMPTION = -3510;
    public static final int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -3511;
    // amazon error code    prefix : AMAZON_ERROR_BASE = -4000;
    public static final int AMAZON_ERROR_BASE = -4000;
    public static final int AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS = -4001;
    public static final int AMAZON_ERROR_GETPRODUXTDATA_FAIL = -4002;
    public static final int AMAZON_ERROR_PURCHASE_NULL_ITEM = -4003;
    public static final int AMAZON_ERROR_JSONEXCEPTION = -4004;
    public static final int AMAZON_ERROR_PURCHASE_ALREADY_PURCHASED = -4005;
    public static final int AMAZON_ERROR_PURCHASE_INVAILD_SKU = -4006;
    public static final int AMAZON_ERROR_PURCHASE_DAFAULT_FAIL = -4007;
    
    // nStore Request error code    prefix : NSTORE_ERROR_API_BASE
    public static final int NSTORE_ERROR_API_BASE = -3300;
    /**
     * Codes in this group are negative but above -3500, so getResponseDesc describes -3310 as
     * "-3310:Unknown". Being at or below -2000, a nonblank message passes through unchanged.
     */
    public static final int NSTORE_ERROR_API_INVALID_ITEM = -3310;
    // 요청시 상품정보 파라미터 오류
    public static final int NSTORE_ERROR_API_INTERNAL_ERROR = -3320;
    // API 내부 오류
    public static final int NSTORE_ERROR_API_INVALID_APP = -3330;
    // 유효하지 않은 앱 요청
    public static final int NSTORE_ERROR_API_NOT_AGREE_USERINFO = -3340;
    // 유저 원스토어 개인정보 수집 동의 안함
    public static final int NSTORE_ERROR_API_INVALID_DETAILS = -3350;
    // 유저 원스토어 상세 정보
    public static final int NSTORE_ERROR_API_INVALID_PARAM = -3390;
    // 잘못된 파라미터 요청 실패
    public static final int NSTORE_ERROR_API_NOT_REPURCHASE_ITEM = -3370;
    // 환불, 삭제된 아이템 선택
    // nStore Store Client Server error
    public static final int  NSTORE_ERROR_STORE_NOT_SUPPORT_API = -3301; // 기기가 원스토어 미지원 또는 스토어 조회 호출 불가
    public static final int  NSTORE_ERROR_UNKNOWN_ERROR        = -3301; // unknow error code - PURCHASE_INTENT
    public static final int  NSTORE_ERROR_STORE_API            = -3302;
    public static final int  NSTORE_ERROR_STORE_NETWORK        = -3306;
    public static final int  NSTORE_ERROR_NOT_INSTALLED_STORE  = -3305; // 원스토어 설치되지 않음.
    public static final int  NSTORE_ERROR_NEED_UPDATE_STORE    = -3306; // 원스토어 미업데이트
    public static final int  NSTORE_ERROR_STORE_WRONG_PASSWORD = -3305; // 원스토어 로그인 필요.
    public static final int  NSTORE_ERROR_STORE_USER_CANCELLED = -3308; // 유저취소
    public static final int  NSTORE_ERROR_STORE_BASE           = -3500;
     // nStore SDK error code    prefix : NSTORE_ERROR_SDK_BASE
    public static final int NSTORE_ERROR_SDK_BASE = -3400;
    public static final int NSTORE_ERROR_SDK_LIMIT = -3410;
    public static final int NSTORE_ERROR_SDK_PROCEEDING_PAY = -3409;
    
 // ONE Store request error code    prefix : ONESTORE_DEFAULT_ERROR = -2000;
    public static final int ONESTORE_REQUEST_ONRESPONSE_ERROR = 1000;
    // OneStoreBillingService onResponse 오류.
    public static final int ONESTORE_RESULT_SERVICE_UNAVAILABLE = 1002;  
    /**
     * At 1000 and above, which includes every ONESTORE_RESULT and ONESTORE_IAP code, the Context
     * constructor logs a nonblank message and keeps it.
     */
    public static final int ONESTORE_RESULT_USER_CANCELED = 1001;
    public static final int ONESTORE_RESULT_BILLING_UNAVAILABLE = 1003;
    public static final int ONESTORE_RESULT_ITEM_UNAVAILABLE = 1004;
    public static final int ONESTORE_RESULT_DEVELOPER_ERROR = 1005;
    public static final int ONESTORE_RESULT_ERROR = 1006;
    // 빌링 에러 발생 
    public static final int ONESTORE_RESULT_ITEM_ALREADY_OWNED = 1007;
    public static final int ONESTORE_RESULT_ITEM_NOT_OWNED = 1008;
    public static final int ONESTORE_RESULT_FAIL = 1009;
    
    public static final int ONESTORE_IAP_ERROR_DATA_PARSING= 2001;
    public static final int ONESTORE_IAP_ERROR_SIGNATURE_VERIFICATION = 2002;
    public static final int ONESTORE_IAP_ERROR_ILLEGAL_ARGUMENT = 2003;
    public static final int ONESTORE_IAP_ERROR_UNDEFINED_CODE = 2004;
    
    public static final int ONESTORE_RESULT_NEED_LOGIN = 1010;
    public static final int ONESTORE_RESULT_NEED_UPDATE = 1011;    
    public static final int ONESTORE_RESULT_SECURITY_ERROR = 1012;
    /**
     * Beyond the -2000 family, this bound also brings the -3000, -3300, -3400, -3500 and -4000
     * groups under the message pass-through rule.
     */
    public static final int ONESTORE_DEFAULT_ERROR = -2000;
    // ONE Store Response error code    prefix : ONESTORE_DEFAULT_ERROR
    public static final int ONESTORE_ONERROR_INTERNAL_ERROR = -2001;
    
    
    public static final int ONESTORE_ONERROR_WEBVIEW_ERROR = -2100;
    public static final int ONESTORE_ONERROR_USER_REQUEST_CANCELED = -2101;
    public static final int ONESTORE_UNUSUAL_ERROR_CASE = -2011;
    public static final int ONESTORE_INVAILD_RESPONSE_DATA = -2012;
    public static final int ONESTORE_REQUEST_FAILED_BUNDLE_NULL = -2013;
    public static final int ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL = -2014;
    
    public static final int ONESTORE_REQUEST_FAILED_INTERNAL_ERROR = -2201;
    public static final int ONESTORE_REQUEST_FAILED_IAPWEB_ACTIVITY = -2202;
    public static final int ONESTORE_REQUEST_FAILED_ADD_MATA_DATA = -2203;
    public static final int ONESTORE_REQUEST_FAILED_NETWORK_UNAVAILABLE = -2204;
    public static final int ONESTORE_REQUEST_FAILED_VAILDATION_ERROR = -2205;
    public static final int ONESTORE_REQUEST_FAILED_CHECK_PERMISSIONS = -2206;


	/**
	 * Attribute
	 */
	int mResponse;
	/**
	 * Package-visible, like mResponse. The constructors set both and the getters return them
	 * unchanged.
	 */
	String mMessage;


	/**
	 * Stores the code and message as given: there is no range shift and no description lookup, and
	 * a null message stays null.
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	/**
	 * Normalizes the code first and then chooses the message. The Context is only passed on to
	 * getResponseDesc.
	 */
	public IabResult(int response, String message, Context context) {
		// server codes in -500..-100 are shifted into the billing error range
		if (response >= -500 && response <= -100) {
			// Here the message is kept even when null or blank, since this branch never calls
			// getResponseDesc.
			mResponse = response + BILLING_ERROR_BASE;
			mMessage = message;
		} else {
			mResponse = response;
			// A null or whitespace-only message is replaced by the table description. For example,
			// code 4 gives "4:" followed by the localized cannot-buy text.
			if (message == null || message.trim().length() == 0) {
			mMessage = getResponseDesc(response, context);
			} else {
				// Codes at or below -2000, at or above 1000, or equal to 14 keep the caller's
				// message as is, and are logged with it.
				if (response <= ONESTORE_DEFAULT_ERROR || ONESTORE_REQUEST_ONRESPONSE_ERROR <= response || BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED == response) {
					JoypleLogger.d("[Billing],  Message = %s :::Code = " + response, message);
					mMessage = message;
				}   else if(response <= -801 && response >= -805) {
					mMessage = message;
					// ALIPAY Code
				} else if(response >= ALIPAY_ERROR_PURCHASE_FAIL && response < 10000) {
					mMessage = message;
					// Amazon Error
				} else if(response <= AMAZON_ERROR_BASE && -5000 < response) { 
					mMessage = message;
				} else {
					// The remaining codes, such as 0 to 13, 15 and -1 to -99, get the description
					// appended. Code 6 with message "m" yields "m (response: 6:" plus the
					// localized restart text and ")".
					mMessage = message + " (response: " + getResponseDesc(response, context) + ")";
				}
			}
		}
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Only code 0 counts. Positive store codes such as ALIPAY_PURCHASE_SUCCESS (9000) make
	 * isFailure true.
	 */
	public boolean isSuccess() {
		return mResponse == BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * Shows only the message, not the code; a null message prints as "null".
	 */
	public String toString() {
		return "IabResult: " + getMessage();
	}

	/**
	 * Rebuilds both tables on every call from LanguageDataAdapter's localized strings, then splits
	 * the joined text on '/'. A code's description is therefore whatever piece sits at its
	 * position.
	 */
	static public String getResponseDesc(int code, Context context) {

		// Positions 1, 7 and 9 hold the localized text without a code prefix. Adding or reordering
		// a piece shifts the description of every later code.
		String[] iab_msgs = ("0:OK/"
				+ LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_cancelbuy_item_table_title") + "/2:Unknown/3:"
				+ LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_purchase_restart_label_title") + "/4:" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_cannotbuy_item_label_title")
				+ "/5:Developer Error/6:" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_purchase_restart_label_title")
				+ "/" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_existbuy_item_label_title") + "/8:"
				+ LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_cannotbuy_item_label_title") + "/" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_notsupport_market_label_title")
				+ "/10:" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_purchase_restart_label_title")).split("/");

		String[] iabhelper_msgs = ("0:OK/-3501:Remote exception during initialization/"
				+ "-3502:Bad response received/-3503:IabPurchase signature verification failed/-3504:Send intent failed/-3505:" + LanguageDataAdapter.getInstance().getLocalizeString("errorui_iab_cancelbuy_item_table_title") +
				"/-3506:Unknown purchase response/-3507:Missing token/-3508:Unknown error/-3509:Subscriptions not available/-3510:Invalid consumption attempt").split("/");

		String s;
		// Codes at or below -3500 use the helper table. An entry's position must equal its
		// distance below -3500, so its pieces run -3501, -3502 and so on without gaps.
		if (code <= IABHELPER_ERROR_BASE) {
			int index = IABHELPER_ERROR_BASE - code;
			if (index >= 0 && index < iabhelper_msgs.length)
				s = iabhelper_msgs[index];
			else
				s = String.valueOf(code) + ":Unknown IAB Helper Error";
		} else {
			// Other codes index the first table directly when they lie within its bounds.
			// Negatives such as -3108 and large codes such as 6001 read "code:Unknown".
			if (code >= 0 && code < iab_msgs.length)
				s = iab_msgs[code];
			else
				s = String.valueOf(code) + ":Unknown";
		}

		return s;
	}
}

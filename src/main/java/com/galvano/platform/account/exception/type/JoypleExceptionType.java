package com.galvano.platform.account.exception.type;

/**
 * Errors the SDK raises itself, each with the API error code and type it reports.
 */
public enum JoypleExceptionType {
    /**
     * All codes are negative. Each errorType equals its constant's name and becomes both the
     * message and the API error type.
     */
    CONNECTION_ERROR(-400, "CONNECTION_ERROR"),
    RESPONSE_PARSE_ERROR(-401, "RESPONSE_PARSE_ERROR"),
    USER_LOGIN_CANCELED(-104, "USER_LOGIN_CANCELED"),
    PERMISSION_USER_DENIED(-511, "PERMISSION_USER_DENIED"),
    ;

    private final int errorCode;
    private final String errorType;

    JoypleExceptionType(int errorCode, String errorType) {
        this.errorCode = errorCode;
        this.errorType = errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }
}

package com.galvano.platform.account.model.common;

/**
 * The error of a failed account call: the server's {"errorCode", "errorType"}, or the SDK's own.
 */
public class JoypleAPIError {
    /**
     * Immutable; JoypleException replaces the whole error through setAPIError.
     */
    private final int errorCode;
    private final String errorType;

    public JoypleAPIError(int errorCode, String errorType) {
        this.errorCode = errorCode;
        this.errorType = errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        // errorType is unquoted, e.g. {errorCode:-400, errorType:CONNECTION_ERROR}, so this is not
        // JSON.
        return "{errorCode:" + errorCode + ", errorType:" + errorType + "}";
    }
}

/*
 * Wraps each failure with a JoypleAPIError. The error comes from a plain message (code -500), from
 * an SDK error type's code and type, or from setAPIError later. getErrorCode reads that error's
 * code.
 */
package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;

/**
 * A failed account call. It always carries an API error (the server's code and type, or the SDK's
 * own), which Unity receives.
 */
public class JoypleException extends Exception {
    private JoypleAPIError apiError;

    public JoypleException(String message) {
        super(message);
        this.apiError = getApiErrorJoypleObject(-500, message);
    }

    public JoypleException(JoypleExceptionType type) {
        // For CONNECTION_ERROR, the message and the error type are both CONNECTION_ERROR, and the
        // code is -400.
        super(type.getErrorType());
        this.apiError = getApiErrorJoypleObject(type.getErrorCode(), type.getErrorType());
    }

    public JoypleException(JoypleExceptionType type, Throwable cause) {
        // this(type) sets the API error first, and initCause then attaches the cause.
        // super(String) initialized no cause, so initCause accepts it.
        this(type);
        initCause(cause);
    }

    public static JoypleException getJoypleExceptionTemplate(JoypleExceptionType type) {
        return new JoypleException(type);
    }

    public static JoypleAPIError getApiErrorJoypleObject(int errorCode, String errorType) {
        return new JoypleAPIError(errorCode, errorType);
    }

    public void setAPIError(JoypleAPIError apiError) {
        this.apiError = apiError;
    }

    public JoypleAPIError getAPIError() {
        return apiError;
    }

    /**
     * If setAPIError was given null, this throws a NullPointerException.
     */
    public int getErrorCode() {
        return apiError.getErrorCode();
    }
}

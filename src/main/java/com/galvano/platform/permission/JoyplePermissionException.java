/*
 * Reports a failed permission request as one of a fixed set of error types, each pairing a code
 * from -600 to -606 with a message. When built from a type, the exception exposes that type's code
 * and message and prints them in toString. When built from a message string, with or without a
 * cause, it has no type, so getErrorCode and getErrorMessage return null and toString falls back
 * to Exception's form.
 */
package com.galvano.platform.permission;

/**
 * <pre>
 *  Request Permission Exception
 * </pre>
 */
public class JoyplePermissionException extends Exception {

    /**
     * Each constant's code is distinct, with -600 as the general case.
     */
    public enum JoyplePermissionExceptionType {
        PERMISSION_ERROR(-600, "permission defulat error"),
        ACTIVITY_NULL(-601, "activity is null"),
        NOT_BULID_VERSION(-602, "Request Dangerous Permission enabled Build version 23+"),
        PERMISSION_NOT_EXIST(-603, "Not android Dangerous Permission or not exist AndroidManifest.xml"),
        USER_DENIED(-604, "The user denied android permission"),
        NOT_DESC(-605,"Not description"),
        SNACKBAR_ALREADY_PERMISSION(-606, "Already permission. not show snack bar");

        private int errorCode;
        private String errorMessage;

        JoyplePermissionExceptionType(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Stays null when one of the two message constructors is used.
     */
    private JoyplePermissionExceptionType exceptionType = null;

    /**
     * Leaves Exception's own message null, so getMessage returns null here; the text is available
     * from getErrorMessage.
     */
    public JoyplePermissionException(JoyplePermissionExceptionType exceptionType) {
        this.exceptionType = exceptionType;
    }

    public JoyplePermissionException(String message) {
        super(message);
    }

    public JoyplePermissionException(String message, Exception e) {
        super(message, e);
    }

    /**
     * Does the same as the type constructor.
     */
    public static JoyplePermissionException getExceptionTemplate(JoyplePermissionExceptionType exceptionType) {
        return new JoyplePermissionException(exceptionType);
    }

    /**
     * <pre>
     * Method Description
     * get this Exception ErrorCode
     *
     * @return Integer
     * </pre>
     */
    public Integer getErrorCode() {
        // Returns a boxed Integer so that it can be null, and unboxing that null into an int
        // throws NullPointerException.
        return this.exceptionType != null ? this.exceptionType.getErrorCode() : null;
    }

    /**
     * <pre>
     * Method Description
     * get this Exception ErrorMessage
     *
     * @return String
     * </pre>
     */
    public String getErrorMessage() {
        return this.exceptionType != null ? this.exceptionType.getErrorMessage() : null;
    }

    @Override
    public String toString() {
        if (this.exceptionType == null) {
            return super.toString();
        }
        // For example, USER_DENIED prints " ErrorCode : -604  ,  ErrorMessage : The user denied
        // android permission", with a leading space.
        return " ErrorCode : " + this.exceptionType.getErrorCode() + "  ,  ErrorMessage : " + this.exceptionType.getErrorMessage();
    }

}

package com.galvano.platform.account.exception;

/**
 * A misuse of the SDK by its caller, such as a missing callback or client secret.
 */
public class JoypleRuntimeException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; it marks misuse, not a failed call.
     */
    public JoypleRuntimeException(String message) {
        super(message);
    }
}

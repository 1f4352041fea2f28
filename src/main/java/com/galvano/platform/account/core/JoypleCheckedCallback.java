package com.galvano.platform.account.core;

import com.galvano.platform.account.exception.JoypleException;

/**
 * The answer of a yes-or-no check; the exception is null when the check itself succeeded.
 */
public interface JoypleCheckedCallback {
    /**
     * Read isCheck only when exception is null; a non-null exception means the check itself
     * failed.
     */
    void callback(boolean isCheck, JoypleException exception);
}

/*
 * Receives the outcome of an asynchronous call as one typed JoypleResult.
 */
package com.galvano.platform;

public interface JoypleResultCallback<T> {
    void onResult(JoypleResult<T> result);
}

package com.galvano.android.http;

/**
 * A request that did not give a readable answer: OkHttp's transport failure, or a body that could
 * not be read.
 */
public class OkHttpException extends Exception {
    /**
     * The message is OkHttp's, or names the bad URL or the HTTP status.
     */
    public OkHttpException(String message, Throwable cause) {
        super(message, cause);
    }
}

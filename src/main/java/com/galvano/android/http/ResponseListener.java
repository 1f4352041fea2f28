package com.galvano.android.http;

/**
 * Answer of an asynchronous request, delivered on the main thread.
 */
public interface ResponseListener<T> {
    /**
     * Exactly one of these is called for each call().
     */
    void onComplete(T result);

    void onException(OkHttpException e);
}

package com.galvano.platform.account.core;

import com.galvano.platform.account.net.Response;

/**
 * The answer of a request whose result is a model.
 */
public interface ObjectCallback<T> {
    void onComplete(T object, Response response);

    /**
     * On failure only the response is passed; there is no model.
     */
    void onError(Response response);
}

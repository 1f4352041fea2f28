/*
 * Wraps one AbstractRequest, built once in the constructor, and runs it over a single shared
 * OkHttpClient. call enqueues the request and posts one of onComplete or onException to the main
 * looper. get executes on the calling thread and turns every failure into null. Both paths read
 * the body through read, where the subclass's parse decides whether the answer is acceptable.
 */
package com.galvano.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Runs a request over OkHttp and turns the body into T: call(listener) runs it in the background
 * and answers on the main thread, get() blocks and gives null when it fails.
 */
public abstract class RequestRunner<T> {
    /**
     * One client is shared by all runners, so they share its connection pool and threads. A
     * request gets 15 s to connect and 30 s per read.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final AbstractRequest request;

    protected RequestRunner(AbstractRequest.Builder builder) {
        this.request = builder.build();
    }

    /**
     * Turns the response body into the result; throws when the body is not of that form.
     */
    protected abstract T parse(String body) throws Exception;

    public void call(final ResponseListener<T> listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Call call;
        try {
            // A bad URL throws here. It is reported through the listener on the main thread like
            // any other failure, not thrown to the caller.
            call = CLIENT.newCall(request.toOkHttpRequest());
        } catch (IllegalArgumentException e) {
            final OkHttpException exception = new OkHttpException("Invalid URL : " + request.getUrl(), e);
            mainHandler.post(() -> listener.onException(exception));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final OkHttpException exception = new OkHttpException(e.getMessage(), e);
                mainHandler.post(() -> listener.onException(exception));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final T result = read(response);
                    mainHandler.post(() -> listener.onComplete(result));
                } catch (OkHttpException e) {
                    mainHandler.post(() -> listener.onException(e));
                }
            }
        });
    }

    /**
     * Blocks the calling thread, so it cannot run on Android's main thread. Null may mean a
     * transport failure, a bad URL or a body that parse rejected.
     */
    public T get() {
        try {
            return read(CLIENT.newCall(request.toOkHttpRequest()).execute());
        } catch (IOException | IllegalArgumentException | OkHttpException e) {
            return null;
        }
    }

    private T read(Response response) throws OkHttpException {
        try {
            // A missing body is parsed as the empty string, so parse still decides;
            // JSONRequestRunner's parse throws on it.
            String body = response.body() == null ? "" : response.body().string();
            return parse(body);
        } catch (Exception e) {
            // The status code appears only in this message. A response whose body parses is
            // returned as a result whatever its status.
            throw new OkHttpException("HTTP " + response.code() + " : " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure, giving the connection back to the shared client.
            response.close();
        }
    }
}

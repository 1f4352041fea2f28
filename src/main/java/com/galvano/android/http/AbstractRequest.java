/*
 * Builder collects the URL, method and parameters, and build() makes a request that does not
 * change afterwards. RequestRunner, in the same package, turns it into an OkHttp Request through
 * toOkHttpRequest. Parameters keep their insertion order and are copied at build time, so later
 * changes to the Builder do not reach a built request. Every value is sent as String.valueOf of
 * the stored object.
 */
package com.galvano.android.http;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * A request to one of the platform's servers: GET sends its parameters in the query, POST as a
 * form.
 */
public class AbstractRequest {
    private final String url;
    private final HttpMethod method;
    private final Map<String, Object> parameters;

    private AbstractRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.parameters = new LinkedHashMap<>(builder.parameters);
    }

    public String getUrl() {
        return url;
    }

    Request toOkHttpRequest() {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL; RequestRunner catches
        // that and reports it as an invalid URL.
        HttpUrl httpUrl = HttpUrl.get(url);
        if (method == HttpMethod.GET) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                // Added after any query already in the URL. For example, a URL ending in ?a=1 with
                // parameter b=2 becomes ?a=1&b=2.
                urlBuilder.addQueryParameter(parameter.getKey(), String.valueOf(parameter.getValue()));
            }
            return new Request.Builder().url(urlBuilder.build()).get().build();
        }
        // Every method other than GET reaches this point and is sent as a form POST.
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            form.add(parameter.getKey(), String.valueOf(parameter.getValue()));
        }
        return new Request.Builder().url(httpUrl).post(form.build()).build();
    }

    public static class Builder {
        private final String url;
        private HttpMethod method = HttpMethod.GET;
        private final Map<String, Object> parameters = new LinkedHashMap<>();

        public Builder(String url) {
            this.url = url;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        /**
         * A null value is left out of the request.
         */
        public Builder addParameters(String key, Object value) {
            if (value != null) {
                // A repeated key overwrites the earlier value but keeps its first place in the
                // order.
                parameters.put(key, value);
            }
            return this;
        }

        public Builder params(JSONObject params) {
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // opt gives Java null only for a missing key. A JSON null is JSONObject.NULL,
                    // which is kept and sent as the text null.
                    addParameters(key, params.opt(key));
                }
            }
            return this;
        }

        public AbstractRequest build() {
            return new AbstractRequest(this);
        }
    }
}

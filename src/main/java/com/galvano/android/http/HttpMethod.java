/*
 * The two ways AbstractRequest sends its parameters: in the query string or in a form body.
 */
package com.galvano.android.http;

public enum HttpMethod {
    GET,
    POST,
}

package com.mb.android.apiinteraction.http;

import java.io.IOException;

/**
 * A non-success HTTP status; the message holds the status code, its message and the response body.
 */
public class HttpResponseException extends IOException {

    public HttpResponseException(int statusCode, String message, String responseBody) {
        super(statusCode + " " + message + (responseBody == null || responseBody.isEmpty() ? "" : ": " + responseBody));
    }
}

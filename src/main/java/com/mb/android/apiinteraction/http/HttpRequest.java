/*
 * Holds one HTTP request: its URL, method, optional body with that body's content type, and
 * headers. It only stores these values.
 */
package com.mb.android.apiinteraction.http;

import java.util.HashMap;

public class HttpRequest {

    private String url;
    /**
     * GET unless setMethod changes it.
     */
    private String method = "GET";
    private String requestContent;
    private String requestContentType;
    /**
     * Starts as an empty map, so headers can be added through getRequestHeaders without calling
     * the setter; that getter returns this same map, not a copy.
     */
    private HashMap<String, String> requestHeaders = new HashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String value) {
        method = value;
    }

    public String getRequestContent() {
        return requestContent;
    }

    public void setRequestContent(String value) {
        requestContent = value;
    }

    public String getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(String value) {
        requestContentType = value;
    }

    public HashMap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Replaces the whole map, dropping any headers added before.
     */
    public void setRequestHeaders(HashMap<String, String> value) {
        requestHeaders = value;
    }
}

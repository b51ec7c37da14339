package com.mb.android.apiinteraction;

/**
 * A callback for one asynchronous result. A response made from another one hands its errors on
 * to that one unless it overrides onError.
 */
public class Response<T> {

    private final Response<?> innerResponse;

    public Response() {
        this.innerResponse = null;
    }

    public Response(Response<?> innerResponse) {
        this.innerResponse = innerResponse;
    }

    public void onResponse(T response) {
    }

    public void onError(Exception exception) {
        if (innerResponse != null) {
            innerResponse.onError(exception);
        }
    }
}

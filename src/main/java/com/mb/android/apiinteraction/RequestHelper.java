/*
 * Sends HTTP requests described by HttpRequest through the app's shared OkHttpClient and hands the
 * response body to a Response callback as a string. Both entry points build the OkHttp Request in
 * getStringInternal. They then either enqueue it on OkHttp's dispatcher, which runs concurrently,
 * or run it on a single-thread executor, so serial requests execute one at a time in submission
 * order. Non-success statuses become HttpResponseException carrying the code, message and body,
 * and failures are reported through response.onError. An optional string tag lets
 * cancelRequestsWithTag cancel matching queued and running calls.
 */
package com.mb.android.apiinteraction;

import android.content.Context;
import android.text.TextUtils;

import com.mb.android.MainApp;
import com.mb.android.apiinteraction.http.HttpRequest;
import com.mb.android.apiinteraction.http.HttpResponseException;
import com.mb.android.model.logging.ILogger;
import com.mb.android.tangible.DotNetToJavaStringHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

public class RequestHelper {

    /**
     * One static thread shared by all callers, so serial requests never overlap and finish in the
     * order they were submitted.
     */
    private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    public static void getString(final Context context, final HttpRequest httpRequest, final ILogger logger, final Response<String> response) {
        // Untagged, so cancelRequestsWithTag cannot cancel this request.
        getString(context, httpRequest, logger, null, response);
    }

    public static void getString(final Context context, final HttpRequest httpRequest, final ILogger logger, final String tag, final Response<String> response) {

        // Catches synchronous failures such as an invalid URL; failures after sending arrive
        // through the callbacks instead.
        try {
            getStringInternal(context,httpRequest, logger, response, tag, false);
        } catch (Exception ex) {
            logger.ErrorException("Error sending request", ex);
            response.onError(ex);
        }
    }

    public static void getStringSerialRequest(final Context context, final HttpRequest httpRequest, final ILogger logger, final String tag, final Response<String> response) {
        try {
            getStringInternal(context, httpRequest, logger, response, tag, true);
        } catch (Exception ex) {
            logger.ErrorException("Error sending request", ex);
            response.onError(ex);
        }

    }

    private static void getStringInternal(final Context context, final HttpRequest httpRequest, final ILogger logger, final Response<String> response, final String tag, final Boolean serialRequest) throws IllegalArgumentException {
        String url = httpRequest.getUrl();
        logger.Debug("Getting response stream from %s", url);

        // Requires the application context to be MainApp, which owns the shared client.
        OkHttpClient client = ((MainApp) context.getApplicationContext()).getOkHttpClient();

        HttpUrl parsedUrl = HttpUrl.parse(url);

        // HttpUrl.parse returns null for malformed URLs or schemes other than http and https.
        if (parsedUrl == null) {
            logger.Error("RequestHelper.getString Error: Invalid URL: %s", url);
            throw new IllegalArgumentException(String.format("Invalid URL %s", url));
        }

        // FORCE_NETWORK skips OkHttp's cache, so every call reaches the server.
        Request.Builder builder = new Request.Builder()
                .url(parsedUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Accept", "application/json");

        if (!TextUtils.isEmpty(tag)) {
            builder = builder.tag(tag);
        }

        for (String key : httpRequest.getRequestHeaders().keySet()) {
            // header() replaces any earlier value with the same name, so caller headers override
            // the default Accept and Connection set above.
            builder.header(key, httpRequest.getRequestHeaders().get(key));
        }

        if (!DotNetToJavaStringHelper.isNullOrEmpty(httpRequest.getRequestContentType())) {
            builder.header("Content-Type", httpRequest.getRequestContentType());
        }

        String content = httpRequest.getRequestContent();

        // The body is the content as UTF-8 bytes when present. Without content, methods OkHttp
        // requires a body for, such as POST or PUT, get an empty body, because builder.method
        // rejects a null body for them. GET gets null.
        RequestBody requestBody = content != null ? RequestBody.create(content.getBytes(StandardCharsets.UTF_8)) : HttpMethod.requiresRequestBody(httpRequest.getMethod().toUpperCase()) ? RequestBody.create(new byte[0]) : null;

        builder.method(httpRequest.getMethod(), requestBody);

        if (!serialRequest) {
            enqueueRequest(client,builder.build(),logger,response);
        } else {
            executeSerialRequest(client,builder.build(),logger,response);
        }
    }

    private static void enqueueRequest(final OkHttpClient client, final Request okRequest, final ILogger logger, final Response<String> response) {
        // OkHttp invokes these callbacks on its own dispatcher threads, not the caller's thread.
        client.newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String url = call.request().url().toString();
                logger.ErrorException(String.format("Error sending request to %s", url), e);
                response.onError(e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response okHttpResponse) throws IOException {

                try {
                    // try-with-resources closes the body, which releases the connection back to
                    // the pool.
                    try(ResponseBody responseBody = okHttpResponse.body()) {
                        if (!okHttpResponse.isSuccessful()) {
                            String responseString = responseBody == null ? null : responseBody.string();
                            // Routes HTTP errors through onFailure so that they get the same URL
                            // logging and onError delivery as network errors.
                            onFailure(call, new HttpResponseException(okHttpResponse.code(), okHttpResponse.message(), responseString));
                            return;
                        }

                        if (responseBody != null) {
                            response.onResponse(responseBody.string());
                        } else {
                            onFailure(call, new IOException("Unexpected null response body " + okHttpResponse));
                        }
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                } catch (Exception e) {
                    logger.ErrorException("Error sending request", e);
                    response.onError(e);
                }
            }
        });
    }

    private static void executeSerialRequest(final OkHttpClient client, final Request okRequest, final ILogger logger, final Response<String> response) {
        // execute() blocks the single executor thread, so the next serial request waits until this
        // one completes.
        serialExecutor.execute(() -> {
            try (okhttp3.Response okHttpResponse = client.newCall(okRequest).execute();
                 ResponseBody responseBody = okHttpResponse.body()) {

                if (!okHttpResponse.isSuccessful()) {
                    String responseString = responseBody == null ? null : responseBody.string();
                    throw new HttpResponseException(okHttpResponse.code(), okHttpResponse.message(), responseString);
                }

                if (responseBody != null) {
                    response.onResponse(responseBody.string());
                } else {
                    throw new IOException("Unexpected null response body " + okHttpResponse);
                }
            } catch (IOException e) {
                // Network errors, HTTP errors and a missing body all end here with the request URL
                // logged.
                String url = okRequest.url().toString();
                logger.ErrorException(String.format("Error sending request to %s", url), e);
                response.onError(e);
            } catch (Exception e) {
                logger.ErrorException("Error sending request", e);
                response.onError(e);
            }
        });
    }

    /**
     * The tag must not be null, because tag.equals is called on it.
     */
    public static void cancelRequestsWithTag(final Context context, final ILogger logger, final String tag) {
        logger.Debug("Canceling requests with tag %s", tag);

        OkHttpClient client = ((MainApp) context.getApplicationContext()).getOkHttpClient();

        // Serial requests still waiting in serialExecutor have no Call yet, so they cannot be
        // cancelled here.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}

/*
 * Builds an OkHttp request from an HttpRequest and runs the call asynchronously. Its body reads
 * the file from the content resolver only when OkHttp writes it. Results come back through the
 * Response callback on OkHttp's worker thread. Success passes the body text. Network errors and
 * non-2xx answers share one onFailure path, which logs and then calls onError.
 */
package com.mb.android.sync;

import android.content.Context;
import android.net.Uri;

import com.mb.android.MainApp;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.http.HttpRequest;
import com.mb.android.apiinteraction.http.HttpResponseException;
import com.mb.android.model.logging.ILogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * Sends local files to the server through the app's OkHttp client, the body streamed from the
 * content resolver. Calls carry the given tag, so RequestHelper.cancelRequestsWithTag stops them.
 */
public class AndroidUploadManager {

    private final Context context;
    private final ILogger logger;

    public AndroidUploadManager(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * Sends the file at fileUri to the request's url with its method, headers and content type.
     * The server's answer goes to response; HTTP errors arrive as HttpResponseException.
     */
    public void uploadFile(final HttpRequest request, final Uri fileUri, String tag, final Response<String> response) {
        final String contentType = request.getRequestContentType();
        // No contentLength override, so the length is unknown (-1) and OkHttp sends the body
        // chunked, without a Content-Length header.
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType == null ? null : MediaType.parse(contentType);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Each write opens a fresh stream, so a replayed request can write the body again,
                // and try-with-resources closes the stream even when writeAll fails. A null stream
                // becomes a FileNotFoundException, which fails the call.
                try (InputStream in = context.getContentResolver().openInputStream(fileUri)) {
                    if (in == null) {
                        throw new FileNotFoundException(fileUri.toString());
                    }
                    sink.writeAll(Okio.source(in));
                }
            }
        };

        Request.Builder builder = new Request.Builder()
                .url(request.getUrl())
                .tag(tag)
                .method(request.getMethod(), body);
        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        // The application context must be MainApp, or this cast throws ClassCastException before
        // anything is sent.
        OkHttpClient client = ((MainApp) context.getApplicationContext()).getOkHttpClient();
        logger.Info("Uploading %s", fileUri);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logger.ErrorException("Error uploading %s", e, fileUri);
                response.onError(e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response okHttpResponse) throws IOException {
                // The body is read into text before the status check, so error answers carry the
                // server's text; the try closes the body in every case.
                try (ResponseBody responseBody = okHttpResponse.body()) {
                    String text = responseBody == null ? null : responseBody.string();
                    if (okHttpResponse.isSuccessful()) {
                        response.onResponse(text);
                    } else {
                        // A non-2xx status, say 404, becomes an HttpResponseException with code
                        // 404, the status message and the body text, and takes the same path as a
                        // network failure.
                        onFailure(call, new HttpResponseException(okHttpResponse.code(), okHttpResponse.message(), text));
                    }
                } catch (IOException e) {
                    // A failure reading the body after a 2xx status also reaches onError, not
                    // onResponse.
                    onFailure(call, e);
                }
            }
        });
    }
}

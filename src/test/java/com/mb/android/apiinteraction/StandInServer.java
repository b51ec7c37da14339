package com.mb.android.apiinteraction;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.mb.android.MainApp;
import com.mb.android.media.MediaService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Test helper: the stand-in server (stubs/server, address from -Dmb.server), signing the app in to
 * it as the page does, and waiting for callbacks.
 */
public final class StandInServer {

    public static final String ADDRESS = System.getProperty("mb.server", "http://127.0.0.1:8096");
    /** The page's credentials: the stand-in server, signed in as user1. */
    public static final String CREDENTIALS = "{\"Servers\":[{\"Id\":\"standin-server\",\"Name\":\"Stand-in\","
            + "\"UserId\":\"user1\",\"AccessToken\":\"token-user1\",\"ManualAddress\":\"" + ADDRESS + "\"}]}";

    public interface Call<T> {
        void run(Response<T> response);
    }

    public static MainApp app() {
        return (MainApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Creates MediaService and hands its binder to Robolectric, so MainActivity's media browser
     * connects to it as it would on a device.
     */
    public static ServiceController<MediaService> bindMediaService() {
        ServiceController<MediaService> service = Robolectric.buildService(MediaService.class).create();
        Shadows.shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MediaService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /** Resets the server, hands the page's credentials to the app and waits until the address is found. */
    public static ApiClient signIn() throws Exception {
        http("POST", "/emby/test/reset", "");
        app().getConnectionManager().setCredentials(CREDENTIALS);
        ApiClient client = app().getConnectionManager().getApiClient("standin-server");
        client.determineServerUrl(new ApiClient.ConnectionCallback() {});
        waitFor(() -> client.getServerAddress() != null);
        return client;
    }

    public static <T> T await(Call<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.run(new Response<T>() {
            @Override
            public void onResponse(T response) {
                result.complete(response);
            }

            @Override
            public void onError(Exception exception) {
                result.completeExceptionally(exception);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * Hands the services the app started to MediaService, and lets the main looper's time pass in
     * steps until the condition holds.
     */
    public static void runUntil(ServiceController<MediaService> service, long stepMs, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Intent started;
            while ((started = Shadows.shadowOf(app()).getNextStartedService()) != null) {
                service.get().onStartCommand(started, 0, i);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The server's recorded state: reports, offline actions, sync jobs, user data. */
    public static JSONObject state() throws Exception {
        return new JSONObject(http("GET", "/emby/test/state", null));
    }

    public static String http(String method, String path, String json) throws Exception {
        Request request = new Request.Builder().url(ADDRESS + path)
                .method(method, json == null ? null : RequestBody.create(json.getBytes())).build();
        try (okhttp3.Response response = app().getOkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}

/*
 * Base class for the page-side audio tests. startApp signs in, binds MediaService, and hands
 * SessionTransportShadow the playback manager's media session callback. It then builds
 * MainActivity, collects page scripts, takes the NativeMediaPlayer bridge from the WebView, and
 * waits until the activity has a MediaController. Helpers read the service's ExoPlayer by
 * reflection, the session's state through the controller, and the reports StandInServer recorded.
 * runUntil is how tests let time pass, and playAndPause gives a shared starting point.
 */
package com.mb.android.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.ExoPlayer;

import com.mb.android.AppTestRunner;
import com.mb.android.MainActivity;
import com.mb.android.R;
import com.mb.android.apiinteraction.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The page's side of audio playback: MainActivity's NativeMediaPlayer bridge drives MediaService
 * (bound by the activity's media browser, started by its commands) against the stand-in server.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {SessionTransportShadow.class, WavRetrieverShadow.class})
public abstract class AudioFromThePage {
    // Scripts MediaService broadcast to the page.
    protected final List<String> pageMessages = new ArrayList<>();
    protected ServiceController<MediaService> service;
    protected ActivityController<MainActivity> activityController;
    protected MainActivity activity;
    protected MediaPlayerBridge bridge;
    protected MediaControllerCompat controller;

    @Before
    public void startApp() throws Exception {
        StandInServer.signIn();
        service = StandInServer.bindMediaService();
        PlaybackManager manager = ReflectionHelpers.getField(service.get(), "mPlaybackManager");
        // The shadow's field is static, so each test sets it again with the callback of its own
        // service.
        SessionTransportShadow.session = manager.getMediaSessionCallback();
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pageMessages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(MediaService.ACTION_SEND_MESSAGE));
        WebView webView = activity.findViewById(R.id.webview);
        bridge = (MediaPlayerBridge) shadowOf(webView).getJavascriptInterface("NativeMediaPlayer");
        // The controller only appears once the activity's media browser has connected, which needs
        // time to pass.
        runUntil(() -> MediaControllerCompat.getMediaController(activity) != null);
        controller = MediaControllerCompat.getMediaController(activity);
    }

    /** Hands the services the app started to MediaService, and lets time pass until the condition holds. */
    protected void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Every wait uses StandInServer.runUntil with this test's service and a step of 50.
        StandInServer.runUntil(service, 50, condition);
    }

    protected ExoPlayer player() {
        // PlaybackManager and its playback's player are private fields, read here by reflection on
        // each call.
        PlaybackManager manager = ReflectionHelpers.getField(service.get(), "mPlaybackManager");
        return ReflectionHelpers.getField(manager.getPlayback(), "player");
    }

    protected int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // -1 marks "no state yet", which no PlaybackStateCompat state the tests wait for can
        // match.
        return state == null ? -1 : state.getState();
    }

    protected String uri(int index) {
        return player().getMediaItemAt(index).localConfiguration.uri.toString();
    }

    // Each item is the server's own JSON for user1, plus a source that streams its audio as WAV
    // under play session ps-<id>.
    protected static String items(String... ids) throws Exception {
        JSONArray items = new JSONArray();
        for (String id : ids) {
            JSONObject item = new JSONObject(StandInServer.http("GET", "/emby/Users/user1/Items/" + id + "?api_key=token-user1", null));
            item.put("source", StandInServer.ADDRESS + "/emby/Audio/" + id + "/stream.wav?Static=true&PlaySessionId=ps-" + id + "&api_key=token-user1");
            items.put(item);
        }
        return items.toString();
    }

    /** Whether the server recorded a report of this kind for the item. */
    protected static boolean reported(String event, String itemId) {
        // The report's Event is matched ignoring case and the body's ItemId exactly; checked
        // exceptions are rethrown unchecked so the method can be called inside lambdas.
        try {
            JSONArray reports = StandInServer.state().getJSONArray("Reports");
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                if (report.getString("Event").equalsIgnoreCase(event) && itemId.equals(report.getJSONObject("Body").optString("ItemId"))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected Notification notification() {
        // The notification last passed to startForeground by the service.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** Plays song1..song3 from the page starting at index 1, and pauses there. */
    protected void playAndPause() throws Exception {
        // Index 1 makes song2 the starting item; the wait for PLAYING ensures the pause acts on a
        // playing player.
        bridge.playAudioVlc(false, items("song1", "song2", "song3"), null, 1, 0, false, false, 0);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        bridge.sendLocalPlaybackCommand(null, "pause", null);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
    }
}

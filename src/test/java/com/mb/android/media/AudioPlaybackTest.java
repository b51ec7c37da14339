package com.mb.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.mb.android.MainActivity;
import com.mb.android.R;
import com.mb.android.apiinteraction.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Jobs 9 to 12 and 14 from the page's side: MainActivity's NativeMediaPlayer bridge drives
 * MediaService (bound by the activity's media browser, started by its commands) against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionTransportShadow.class, WavRetrieverShadow.class})
public class AudioPlaybackTest {
    private final List<String> pageMessages = new ArrayList<>();
    private ServiceController<MediaService> service;
    private MainActivity activity;
    private MediaPlayerBridge bridge;
    private MediaControllerCompat controller;

    @Before
    public void startApp() throws Exception {
        StandInServer.signIn();
        service = StandInServer.bindMediaService();
        PlaybackManager manager = ReflectionHelpers.getField(service.get(), "mPlaybackManager");
        SessionTransportShadow.session = manager.getMediaSessionCallback();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pageMessages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(MediaService.ACTION_SEND_MESSAGE));
        WebView webView = activity.findViewById(R.id.webview);
        bridge = (MediaPlayerBridge) shadowOf(webView).getJavascriptInterface("NativeMediaPlayer");
        runUntil(() -> MediaControllerCompat.getMediaController(activity) != null);
        controller = MediaControllerCompat.getMediaController(activity);
    }

    /** Hands the services the app started to MediaService, and lets time pass until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Intent started;
            while ((started = shadowOf(StandInServer.app()).getNextStartedService()) != null) {
                service.get().onStartCommand(started, 0, i);
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private ExoPlayer player() {
        PlaybackManager manager = ReflectionHelpers.getField(service.get(), "mPlaybackManager");
        return ReflectionHelpers.getField(manager.getPlayback(), "player");
    }

    private int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        return state == null ? -1 : state.getState();
    }

    private String uri(int index) {
        return player().getMediaItemAt(index).localConfiguration.uri.toString();
    }

    private static String items(String... ids) throws Exception {
        JSONArray items = new JSONArray();
        for (String id : ids) {
            JSONObject item = new JSONObject(StandInServer.http("GET", "/emby/Users/user1/Items/" + id + "?api_key=token-user1", null));
            item.put("source", StandInServer.ADDRESS + "/emby/Audio/" + id + "/stream.wav?Static=true&PlaySessionId=ps-" + id + "&api_key=token-user1");
            items.put(item);
        }
        return items.toString();
    }

    /** Whether the server recorded a report of this kind for the item. */
    private static boolean reported(String event, String itemId) {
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

    private Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** Plays song1..song3 from the page starting at index 1, and pauses there. */
    private void playAndPause() throws Exception {
        bridge.playAudioVlc(false, items("song1", "song2", "song3"), null, 1, 0, false, false, 0);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        bridge.sendLocalPlaybackCommand(null, "pause", null);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void playAudioQueueFromThePage() throws Exception {
        bridge.playAudioVlc(false, items("song1", "song2", "song3"), null, 1, 0, false, false, 0);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);

        assertEquals(3, player().getMediaItemCount());
        assertTrue(uri(1), uri(1).startsWith(StandInServer.ADDRESS + "/emby/Audio/song2/stream"));
        // The session and the notification follow the player
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertEquals(activity.getString(R.string.pause), notification().actions[1].title.toString());
        // and so does the page
        assertTrue(pageMessages.contains("VlcAudioPlayer.onPropertyChange('playlist-pos', 1);"));

        bridge.sendLocalPlaybackCommand(null, "pause", null);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        Notification paused = shadowOf(activity.getSystemService(android.app.NotificationManager.class))
                .getNotification(MediaNotificationManager.NOTIFICATION_ID);
        assertEquals(activity.getString(R.string.play), paused.actions[1].title.toString());

        // Start and progress reports reach the server
        runUntil(() -> reported("Playing", "song2") && reported("Progress", "song2"));
    }

    @Test
    public void transportAndQueueCommandsFromThePage() throws Exception {
        playAndPause();

        bridge.sendLocalPlaybackCommand(null, "nexttrack", null);
        runUntil(() -> player().getCurrentMediaItemIndex() == 2);
        bridge.sendLocalPlaybackCommand(null, "prevtrack", null);
        runUntil(() -> player().getCurrentMediaItemIndex() == 1);
        bridge.sendLocalPlaybackCommand(null, "playatindex", "0");
        // a seek waits until the item is loaded and seekable
        runUntil(() -> player().getCurrentMediaItemIndex() == 0 && player().isCurrentMediaItemSeekable());
        bridge.sendLocalPlaybackCommand(null, "setposition", "500");
        runUntil(() -> player().getCurrentPosition() == 500);
        bridge.seekRelative(200);
        runUntil(() -> player().getCurrentPosition() == 700);

        bridge.movePlaylistItem(0, 2);
        runUntil(() -> uri(2).contains("/song1/"));
        bridge.removePlaylistItem(1);
        runUntil(() -> player().getMediaItemCount() == 2);
        assertTrue(uri(0).contains("/song2/") && uri(1).contains("/song1/"));
        bridge.queueItems(items("song4"), false);
        runUntil(() -> player().getMediaItemCount() == 3 && uri(2).contains("/song4/"));

        bridge.sendLocalPlaybackCommand(null, "setRepeatMode", "RepeatAll");
        runUntil(() -> player().getRepeatMode() == Player.REPEAT_MODE_ALL);
        bridge.sendLocalPlaybackCommand(null, "setShuffle", "true");
        runUntil(() -> player().getShuffleModeEnabled());
        runUntil(() -> controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL);
        bridge.sendLocalPlaybackCommand(null, "setPlaybackRate", "1.5");
        runUntil(() -> player().getPlaybackParameters().speed == 1.5f);

        // The session's custom action toggles shuffle back off
        controller.getTransportControls().sendCustomAction("com.emby.shuffle", new android.os.Bundle());
        runUntil(() -> !player().getShuffleModeEnabled());
    }

    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return "\"" + format.format(new Date(time)) + "\"";
    }

    @Test
    public void sleepTimerFromThePage() throws Exception {
        playAndPause();

        bridge.setSleepTimer("\"AfterItem\"", "null");
        runUntil(() -> pageMessages.stream().anyMatch(m -> m.contains("'sleep-timer'") && m.contains("AfterItem")));
        bridge.sendLocalPlaybackCommand(null, "unpause", null);
        runUntil(() -> player().getCurrentMediaItemIndex() == 2 && state() == PlaybackStateCompat.STATE_PAUSED);

        bridge.sendLocalPlaybackCommand(null, "setRepeatMode", "RepeatOne");
        bridge.setSleepTimer("\"AtTime\"", utc(System.currentTimeMillis() + 2500));
        bridge.sendLocalPlaybackCommand(null, "unpause", null);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
    }

    /**
     * Serves a stream from the server in two parts, half a second apart, as a longer track arrives
     * over a network: the player has read the format before the stream is complete.
     */
    private static String slowly(String url) throws Exception {
        byte[] body;
        try (okhttp3.Response response = StandInServer.app().getOkHttpClient()
                .newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            body = response.body().bytes();
        }
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1024);
                out.flush();
                Thread.sleep(500);
                out.write(body, 1024, body.length - 1024);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        proxy.start();
        return "http://127.0.0.1:" + proxy.getAddress().getPort() + url.substring(url.indexOf("/emby/"));
    }

    @Test
    public void saveStreamKeepsAFullyPlayedStream() throws Exception {
        WebView webView = activity.findViewById(R.id.webview);
        com.mb.android.sync.AppSettings settings = (com.mb.android.sync.AppSettings) shadowOf(webView).getJavascriptInterface("NativeAppSettings");
        settings.set("saveStreamServers", "[\"standin-server\"]");
        // The device's storage: plenty of free space
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1000000, 900000, 900000);
        assertTrue(bridge.streamAndSaveEnabled("standin-server"));

        // A queue of two items from the first, both played to their end
        JSONArray items = new JSONArray(items("song6", "song7"));
        for (int i = 0; i < items.length(); i++) {
            items.getJSONObject(i).put("source", slowly(items.getJSONObject(i).getString("source")));
        }
        String songs = items.toString();
        String mediaSource = items.getJSONObject(0).getJSONArray("MediaSources").getJSONObject(0).toString();
        bridge.playAudioVlc(false, songs, mediaSource, 0, 0, false, false, 0);
        com.mb.android.sync.data.database.AndroidLocalDatabase database =
                new com.mb.android.sync.data.database.AndroidLocalDatabase(activity, com.mb.android.logging.AppLogger.getLogger(activity));
        // Each is saved once, as itself: its file, its local item, its one server job item synced
        for (String id : new String[]{"song6", "song7"}) {
            runUntil(() -> database.getLocalPathForLibraryItem("standin-server", id) != null && syncJobItems(id, "Synced") == 1);
            assertTrue(new java.io.File(database.getLocalPathForLibraryItem("standin-server", id)).length() > 0);
        }
        assertEquals(1, syncJobItems("song6", null));
        assertEquals(1, syncJobItems("song7", null));
    }

    /** The server's sync job items for the item, of the given status or of any. */
    private static int syncJobItems(String itemId, String status) {
        try {
            JSONArray jobItems = StandInServer.state().getJSONArray("SyncJobItems");
            int count = 0;
            for (int i = 0; i < jobItems.length(); i++) {
                JSONObject jobItem = jobItems.getJSONObject(i);
                if (itemId.equals(jobItem.getString("ItemId")) && (status == null || status.equals(jobItem.getString("Status")))) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

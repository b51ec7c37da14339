/*
 * Drives audio playback through the NativeMediaPlayer bridge and checks what follows in ExoPlayer,
 * the media session, the foreground notification, the page scripts and the server's state. The
 * tests cover a queue started part way in, transport and queue commands, retrying an unreadable
 * item under shuffle, and saving a streamed track to local storage. When a test needs control over
 * how a stream arrives, it serves the bytes from a local com.sun.net.httpserver server and points
 * the item's source at it.
 */
package com.mb.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import com.mb.android.R;
import com.mb.android.apiinteraction.StandInServer;
import com.mb.android.logging.AppLogger;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.data.database.AndroidLocalDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Jobs 9, 10, 12 and 14 from the page's side.
 */
public class AudioPlaybackTest extends AudioFromThePage {
    @Test
    public void playAudioQueueFromThePage() throws Exception {
        bridge.playAudioVlc(false, items("song1", "song2", "song3"), null, 1, 0, false, false, 0);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);

        // All three items are queued even though playback began at the second.
        assertEquals(3, player().getMediaItemCount());
        assertTrue(uri(1), uri(1).startsWith(StandInServer.ADDRESS + "/emby/Audio/song2/stream"));
        // The session and the notification follow the player
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        // The notification's second action reads pause while playing and play once paused.
        assertEquals(activity.getString(R.string.pause), notification().actions[1].title.toString());
        // and so does the page
        assertTrue(pageMessages.contains("VlcAudioPlayer.onPropertyChange('playlist-pos', 1);"));
        // and hears of no move to the first item while the queue is filled
        assertFalse(pageMessages.contains("VlcAudioPlayer.onPropertyChange('playlist-pos', 0);"));

        bridge.sendLocalPlaybackCommand(null, "pause", null);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // Pausing leaves the foreground, yet the notification stays posted under its id.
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

        // From index 1, nexttrack goes to 2 and prevtrack back to 1.
        bridge.sendLocalPlaybackCommand(null, "nexttrack", null);
        runUntil(() -> player().getCurrentMediaItemIndex() == 2);
        bridge.sendLocalPlaybackCommand(null, "prevtrack", null);
        runUntil(() -> player().getCurrentMediaItemIndex() == 1);
        bridge.sendLocalPlaybackCommand(null, "playatindex", "0");
        // a seek waits until the item is loaded and seekable
        runUntil(() -> player().getCurrentMediaItemIndex() == 0 && player().isCurrentMediaItemSeekable());
        // Positions are in milliseconds: 500, then a relative 200, gives 700.
        bridge.sendLocalPlaybackCommand(null, "setposition", "500");
        runUntil(() -> player().getCurrentPosition() == 500);
        bridge.seekRelative(200);
        runUntil(() -> player().getCurrentPosition() == 700);

        // Moving 0 to 2 gives song2, song3, song1; removing index 1 (song3) leaves song2, song1.
        bridge.movePlaylistItem(0, 2);
        runUntil(() -> uri(2).contains("/song1/"));
        bridge.removePlaylistItem(1);
        runUntil(() -> player().getMediaItemCount() == 2);
        assertTrue(uri(0).contains("/song2/") && uri(1).contains("/song1/"));
        // With false, song4 is expected at the end, index 2.
        bridge.queueItems(items("song4"), false);
        runUntil(() -> player().getMediaItemCount() == 3 && uri(2).contains("/song4/"));

        bridge.sendLocalPlaybackCommand(null, "setRepeatMode", "RepeatAll");
        runUntil(() -> player().getRepeatMode() == Player.REPEAT_MODE_ALL);
        bridge.sendLocalPlaybackCommand(null, "setShuffle", "true");
        runUntil(() -> player().getShuffleModeEnabled());
        // The session reports shuffle too, as SHUFFLE_MODE_ALL, not only the player.
        runUntil(() -> controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL);
        bridge.sendLocalPlaybackCommand(null, "setPlaybackRate", "1.5");
        runUntil(() -> player().getPlaybackParameters().speed == 1.5f);

        // The session's custom action toggles shuffle back off
        controller.getTransportControls().sendCustomAction("com.emby.shuffle", new android.os.Bundle());
        runUntil(() -> !player().getShuffleModeEnabled());
    }

    @Test
    public void unreadableItemInShuffleIsRetriedInItsOwnPlace() throws Exception {
        byte[] tone;
        try (Response response = StandInServer.app().getOkHttpClient().newCall(new Request.Builder()
                .url(StandInServer.ADDRESS + "/emby/Audio/song1/stream.wav?Static=true&api_key=token-user1").build()).execute()) {
            // The real tone is fetched once so the local server can hand it out for every readable
            // item.
            tone = response.body().bytes();
        }
        // Every item answers with the tone once the queue is shuffled, but for the one picked below
        CountDownLatch shuffled = new CountDownLatch(1);
        // A one-element array so that the handler, built now, sees the id chosen later.
        String[] unreadable = {null};
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            try {
                // Every request blocks until the shuffled order is known and the unreadable item
                // picked, so nothing loads before then.
                shuffled.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The chosen item gets 4096 zero bytes instead of audio; every other path gets the
            // tone.
            byte[] body = exchange.getRequestURI().getPath().contains("/" + unreadable[0] + "/") ? new byte[4096] : tone;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        JSONArray items = new JSONArray(items("song1", "song2", "song3", "song4", "song5", "song6", "song7", "song8"));
        for (int i = 0; i < items.length(); i++) {
            String source = items.getJSONObject(i).getString("source");
            // The path and query are kept from /emby/ on; only the host and port change to the
            // local server's.
            items.getJSONObject(i).put("source", "http://127.0.0.1:" + proxy.getAddress().getPort() + source.substring(source.indexOf("/emby/")));
        }
        // The same call as elsewhere but with the sixth argument true; the test then reads a
        // shuffled timeline from the player.
        bridge.playAudioVlc(false, items.toString(), null, 0, 0, true, false, 0);
        runUntil(() -> player() != null && player().getMediaItemCount() == 8);
        // The first item whose place in the shuffled order is not its place in the queue
        Timeline timeline = player().getCurrentTimeline();
        int position = 0;
        int window = timeline.getFirstWindowIndex(true);
        // Walks the shuffled order while each window index equals its position. If the order
        // starts 0, 1, 5, the loop stops at position 2 with window 5.
        while (window == position) {
            window = timeline.getNextWindowIndex(window, Player.REPEAT_MODE_OFF, true);
            position++;
        }
        final int failingWindow = window, failingPosition = position;
        MediaItem failing = player().getMediaItemAt(window), atPosition = player().getMediaItemAt(position);
        unreadable[0] = ((MediaMetadataCompat) failing.localConfiguration.tag).getString("itemId");
        // Releases the waiting requests now that the unreadable item is known.
        shuffled.countDown();
        // Waits until either the failing item is replaced in its own window or the item at its
        // shuffled position changes; the asserts then require the first and rule out the second.
        runUntil(() -> player().getMediaItemAt(failingWindow) != failing || player().getMediaItemAt(failingPosition) != atPosition);
        assertTrue(player().getMediaItemAt(failingWindow) != failing);
        assertTrue(player().getMediaItemAt(failingPosition) == atPosition);
        // stop(0) closes the server without waiting for open exchanges.
        proxy.stop(0);
    }

    /**
     * Serves a stream from the server in two parts, half a second apart, as a longer track arrives
     * over a network: the player has read the format before the stream is complete.
     */
    private static String slowly(String url) throws Exception {
        // The whole body is read from the server first, then served again in two parts.
        byte[] body;
        try (Response response = StandInServer.app().getOkHttpClient()
                .newCall(new Request.Builder().url(url).build()).execute()) {
            body = response.body().bytes();
        }
        return slowly(body, url.substring(url.indexOf("/emby/")));
    }

    private static String slowly(byte[] body, String path) throws Exception {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The full length is announced up front, so the player knows the size while only the
            // first 1024 bytes have arrived.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1024);
                out.flush();
                // The half-second gap falls after the first 1024 bytes, which the player reads for
                // the format before the rest comes.
                Thread.sleep(500);
                out.write(body, 1024, body.length - 1024);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        proxy.start();
        return "http://127.0.0.1:" + proxy.getAddress().getPort() + path;
    }

    @Test
    public void saveStreamKeepsAFullyPlayedStream() throws Exception {
        WebView webView = activity.findViewById(R.id.webview);
        com.mb.android.sync.AppSettings settings = (com.mb.android.sync.AppSettings) shadowOf(webView).getJavascriptInterface("NativeAppSettings");
        // Saving streams is turned on for this server id, given as a JSON array.
        settings.set("saveStreamServers", "[\"standin-server\"]");
        // The device's storage: plenty of free space
        ShadowStatFs.registerStats("/", 1000000, 900000, 900000);
        assertTrue(bridge.streamAndSaveEnabled("standin-server"));

        // A queue of two items from the first, both played to their end
        JSONArray items = new JSONArray(items("song6", "song7"));
        for (int i = 0; i < items.length(); i++) {
            items.getJSONObject(i).put("source", slowly(items.getJSONObject(i).getString("source")));
        }
        String songs = items.toString();
        // The first item's first media source goes with the call as the source to play.
        String mediaSource = items.getJSONObject(0).getJSONArray("MediaSources").getJSONObject(0).toString();
        bridge.playAudioVlc(false, songs, mediaSource, 0, 0, false, false, 0);
        AndroidLocalDatabase database =
                new AndroidLocalDatabase(activity, AppLogger.getLogger(activity));
        // Each is saved once, as itself: its file, its local item, its one server job item synced
        for (String id : new String[]{"song6", "song7"}) {
            // For each item, the local path is recorded, exactly one server job item reads Synced,
            // and the saved file is not empty.
            runUntil(() -> database.getLocalPathForLibraryItem("standin-server", id) != null && syncJobItems(id, "Synced") == 1);
            assertTrue(new File(database.getLocalPathForLibraryItem("standin-server", id)).length() > 0);
        }
        // One job item per item in all, of any status, so neither was saved twice.
        assertEquals(1, syncJobItems("song6", null));
        assertEquals(1, syncJobItems("song7", null));
    }

    @Test
    public void saveStreamKeepsAllOfAStreamLongerThanACacheFragment() throws Exception {
        WebView webView = activity.findViewById(R.id.webview);
        ((AppSettings) shadowOf(webView).getJavascriptInterface("NativeAppSettings")).set("saveStreamServers", "[\"standin-server\"]");
        ShadowStatFs.registerStats("/", 1000000, 900000, 900000);
        // 6 MiB of 16-bit stereo silence at 44.1 kHz, 36 s: more than one 5 MiB fragment of the cache
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // 6 << 20 is 6,291,456 bytes; at 4 bytes per 16-bit stereo frame that is 1,572,864 frames,
        // which is 35.7 s at 44,100 frames a second.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[6 << 20]),
                new AudioFormat(44100, 16, 2, true, false), (6 << 20) / 4), AudioFileFormat.Type.WAVE, wav);
        JSONArray items = new JSONArray(items("song6"));
        items.getJSONObject(0).put("source", slowly(wav.toByteArray(), "/emby/Audio/song6/stream.wav?Static=true&PlaySessionId=ps-song6&api_key=token-user1"));
        String mediaSource = items.getJSONObject(0).getJSONArray("MediaSources").getJSONObject(0).toString();
        bridge.playAudioVlc(false, items.toString(), mediaSource, 0, 0, false, false, 0);
        AndroidLocalDatabase database =
                new AndroidLocalDatabase(activity, AppLogger.getLogger(activity));
        runUntil(() -> syncJobItems("song6", "Synced") == 1);
        // The saved file must be the whole WAV, header included, not just the first fragment.
        assertEquals(wav.size(), new File(database.getLocalPathForLibraryItem("standin-server", "song6")).length());
    }

    /** The server's sync job items for the item, of the given status or of any. */
    private static int syncJobItems(String itemId, String status) {
        try {
            JSONArray jobItems = StandInServer.state().getJSONArray("SyncJobItems");
            int count = 0;
            for (int i = 0; i < jobItems.length(); i++) {
                JSONObject jobItem = jobItems.getJSONObject(i);
                // A null status counts job items of any status.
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

package com.mb.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.mb.android.AppTestRunner;
import com.mb.android.MainActivity;
import com.mb.android.R;
import com.mb.android.apiinteraction.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class VideoPlaybackTest {
    /**
     * The address handed to the bridge. The first test checks that the player's media item carries
     * exactly this URI.
     */
    private static final String STREAM = StandInServer.ADDRESS + "/emby/Videos/movie1/stream.mp4?Static=true&api_key=token-user1";

    /**
     * The "message" extra of each ACTION_SEND_MESSAGE broadcast, in the order it arrived. Tests
     * look for exact JavaScript call strings in it.
     */
    private final List<String> pageMessages = new ArrayList<>();
    /** Each cue shown, with the playback position it came at: "text@ms". */
    private final List<String> cues = new ArrayList<>();
    private ServiceController<MediaService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The object the WebView exposes to the page as "NativeMediaPlayer". Calls on it stand in for
     * the page's script.
     */
    private MediaPlayerBridge bridge;
    /**
     * Null until playMovie has found the running player.
     */
    private ExoPlayer player;
    /**
     * Added to LocalBroadcastManager in startApp and removed in stopApp, so each test sees only
     * its own messages.
     */
    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pageMessages.add(intent.getStringExtra("message"));
        }
    };

    @Before
    public void startApp() throws Exception {
        // The device's codec list gets an AAC decoder whose access units decode to silence.
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_AAC);
        // The name given here must match the one passed to addDecoder, so that the listed codec
        // and the shadow decoder are the same one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        // Each input access unit fills the output with 2048 zero bytes, which is the silence the
        // comment above describes.
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(4096, 2048, (in, out) -> out.put(new byte[2048])));

        StandInServer.signIn();
        service = Robolectric.buildService(MediaService.class).create();
        // No media browser connection here: the bridge hands its requests to the service.
        shadowOf(StandInServer.app()).declareComponentUnbindable(new ComponentName(StandInServer.app(), MediaService.class));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Registered only after setup, so anything broadcast while the activity started is not
        // recorded.
        LocalBroadcastManager.getInstance(activity).registerReceiver(pageReceiver, new IntentFilter(MediaService.ACTION_SEND_MESSAGE));
        WebView webView = activity.findViewById(R.id.webview);
        bridge = (MediaPlayerBridge) shadowOf(webView).getJavascriptInterface("NativeMediaPlayer");
    }

    /** LocalBroadcastManager outlives a test, so what registered with it is taken off. */
    @After
    public void stopApp() {
        // The receiver comes off first, then the activity is destroyed and then the service, the
        // reverse of the order they were created in.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(pageReceiver);
        controller.destroy();
        service.destroy();
    }

    /** Runs the service commands the app started and lets playback time pass until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        StandInServer.runUntil(service, 20, condition);
    }

    /** As the page does: plays the server's movie with English subtitles (stream 3) and the given audio stream. */
    private void playMovie(long startPositionMs, int audioStreamIndex) throws Exception {
        JSONObject item = new JSONObject(StandInServer.http("GET", "/emby/Users/user1/Items/movie1?api_key=token-user1", null));
        String mediaSource = item.getJSONArray("MediaSources").getJSONObject(0).toString();
        // The literal 3 is the subtitle stream index that the doc comment calls English subtitles.
        bridge.playVideo(STREAM, false, "movie1", item.toString(), mediaSource, false, startPositionMs, 0, audioStreamIndex, 3, null);
        // Waiting for start-file ensures the playback and its player exist before they are read by
        // reflection below.
        runUntil(() -> pageMessages.contains("VlcVideoPlayer.onEvent('start-file');"));

        // Reads private fields by name, so renaming mPlaybackManager or player breaks these tests.
        PlaybackManager manager = ReflectionHelpers.getField(service.get(), "mPlaybackManager");
        player = ReflectionHelpers.getField(manager.getPlayback(), "player");
        // The listener is added after playback has started, so cues shown before this point are
        // not logged.
        player.addListener(new Player.Listener() {
            @Override
            public void onCues(CueGroup cueGroup) {
                for (Cue cue : cueGroup.cues) {
                    // The position is read when the callback runs. For example, a cue "Second
                    // line" at 1004 ms is logged as "Second line@1004".
                    cues.add(cue.text + "@" + player.getCurrentPosition());
                }
            }
        });
    }

    /**
     * Matches the text followed by "@", so a longer cue that merely starts with the same text does
     * not count. The number after the "@" is parsed and compared: "Second line@1020" satisfies
     * fromMs 1000.
     */
    private boolean cueShown(String text, long fromMs) {
        for (String cue : cues) {
            if (cue.startsWith(text + "@") && Long.parseLong(cue.substring(text.length() + 1)) >= fromMs) {
                return true;
            }
        }
        return false;
    }

    /** The selected track of a type, or null. */
    private Format selected(int trackType) {
        // Returns the first format of the first selected group of that type.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == trackType && group.isSelected()) {
                return group.getMediaTrackGroup().getFormat(0);
            }
        }
        return null;
    }

    /** Whether the selected track of the type has this language, or an id ending so. */
    private boolean isSelected(int trackType, String languageOrId) {
        Format format = selected(trackType);
        // Sideloaded subtitles are matched by the end of their id, for example
        // "/Subtitles/3/Stream.srt", and audio is matched by language.
        return format != null && (languageOrId.equals(format.language) || (format.id != null && format.id.endsWith(languageOrId)));
    }

    @Test
    public void playVideoPlaysTheStreamFromItsPositionWithTheChosenStreams() throws Exception {
        // Starts at 500 ms with audio stream 2, which the test expects to be the French track.
        playMovie(500, 2);

        assertEquals(STREAM, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // A position of at least 500 shows that the start position was honoured rather than
        // starting from 0.
        assertTrue(player.getCurrentPosition() >= 500);
        runUntil(() -> isSelected(C.TRACK_TYPE_AUDIO, "fr") && isSelected(C.TRACK_TYPE_TEXT, "/Subtitles/3/Stream.srt"));
        // The server's subtitle file is shown: its second cue starts at 1 s.
        runUntil(() -> cueShown("Second line", 1000));
    }

    @Test
    public void pageCommandsChangeStreamsSubtitleTimingAndPicture() throws Exception {
        playMovie(0, 1);

        // A 1.5 s subtitle delay: the page hears it, and the first cue (0 to 1 s) shows at 1.5 s.
        bridge.sendLocalPlaybackCommand("player", "setSubtitleOffset", "1500");
        // The delay is reported back to the page in milliseconds, as the same number the page
        // sent.
        runUntil(() -> pageMessages.contains("VlcVideoPlayer.onPropertyChange('sub-delay', 1500);"));
        // The bound is 1480, 20 ms below the 1500 that the delay gives, so a cue logged just
        // before the mark still counts.
        runUntil(() -> cueShown("Hello from the stand-in server", 1480));

        bridge.setAudioStreamIndex(2);
        // Index -1 turns subtitles off, which shows up as no selected text track.
        bridge.setSubtitleStreamIndex(-1);
        runUntil(() -> isSelected(C.TRACK_TYPE_AUDIO, "fr") && selected(C.TRACK_TYPE_TEXT) == null);

        // The page's "cover" is expected to become AspectRatioFrameLayout's zoom mode.
        bridge.sendLocalPlaybackCommand("player", "setaspectratio", "cover");
        // Brightness is sent as a percentage: "40" is expected as a window brightness of 0.4.
        bridge.sendLocalPlaybackCommand("player", "setbrightness", "40");
        // Runs the pending main-thread tasks before the view and the window are read.
        shadowOf(Looper.getMainLooper()).idle();
        AspectRatioFrameLayout frame = activity.findViewById(R.id.videoSurfaceFrame);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, frame.getResizeMode());
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // No error event arrived at any point during the test's stream changes.
        assertFalse(pageMessages.contains("VlcVideoPlayer.onEvent('error');"));
    }
}

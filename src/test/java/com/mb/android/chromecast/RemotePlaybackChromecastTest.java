/*
 * Checks how RemotePlaybackChromecast turns player commands into JSON messages for the Cast
 * receiver, and receiver volume into the session's volume and page scripts. setUp gives the
 * ConnectionManager credentials for one server and collects page messages in a list. It then uses
 * reflection to put a ChromecastPlaybackController subclass into the private playbackController
 * field. That subclass keeps each outgoing message in sent and keeps the volume listener instead
 * of starting one, so tests read the last kept message or drive the listener themselves.
 */
package com.mb.android.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaMetadataCompat;

import com.mb.android.AppTestRunner;
import com.mb.android.MainApp;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.logging.AppLogger;
import com.mb.android.media.MediaService;
import com.mb.android.media.PlayQueueState;
import com.mb.android.media.Playback;
import com.mb.android.model.logging.ILogger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * No Cast session can be had here, so the controller that would put the messages on the Cast
 * channel is replaced by one that keeps them.
 */
@RunWith(AppTestRunner.class)
public class RemotePlaybackChromecastTest {

    /**
     * Messages meant for the receiver, in the order they were sent.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Scripts the playback sent to the page through its UIMessenger.
     */
    private final List<String> pageMessages = new ArrayList<>();
    /**
     * Set when the playback starts its volume listener; the volume test sets a callback to make
     * that happen.
     */
    private ChromecastPlaybackController.VolumeChangedListener volumeListener;
    private ConnectionManager connectionManager;
    private RemotePlaybackChromecast playback;

    @Before
    public void setUp() throws Exception {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        ILogger logger = AppLogger.getLogger(app);
        connectionManager = app.getConnectionManager();
        // One server whose Id, UserId and AccessToken every message is expected to carry as
        // serverId, userId and accessToken.
        connectionManager.setCredentials("{\"Servers\":[{\"Id\":\"srv\",\"UserId\":\"usr\",\"AccessToken\":\"tok\",\"ManualAddress\":\"http://127.0.0.1:8096\"}]}");

        playback = new RemotePlaybackChromecast(app, logger, new MediaService.UIMessenger() {
            @Override
            public void sendMessage(String messageJson) {
                pageMessages.add(messageJson);
            }

            @Override
            public void sendCommand(String command) {
            }
        }, connectionManager);

        // The field is replaced after construction, so only calls made later reach the kept
        // controller.
        Field field = RemotePlaybackChromecast.class.getDeclaredField("playbackController");
        field.setAccessible(true);
        // Both overrides keep what they receive instead of reaching a Cast channel.
        field.set(playback, new ChromecastPlaybackController(null, logger) {
            @Override
            public void sendMessage(String message) {
                sent.add(message);
            }

            @Override
            public void startVolumeListener(VolumeChangedListener listener) {
                volumeListener = listener;
            }
        });
    }

    /**
     * The newest kept message, parsed; it throws an index error if nothing was sent.
     */
    private JSONObject lastMessage() throws Exception {
        return new JSONObject(sent.get(sent.size() - 1));
    }

    @Test
    public void transportCommandsBecomeReceiverMessages() throws Exception {
        // calls[i] must produce commands[i], and each message must also carry the server's user,
        // token and id and a receiverName.
        Runnable[] calls = {playback::playPause, playback::pause, playback::unPause, playback::rewind,
                playback::fastForward, playback::nextTrack, playback::prevTrack, () -> playback.stop(true)};
        String[] commands = {"PlayPause", "Pause", "Unpause", "Rewind", "FastForward", "NextTrack", "PreviousTrack", "Stop"};

        for (int i = 0; i < calls.length; i++) {
            calls[i].run();
            JSONObject message = lastMessage();
            assertEquals(commands[i], message.getString("command"));
            assertEquals("usr", message.getString("userId"));
            assertEquals("tok", message.getString("accessToken"));
            assertEquals("srv", message.getString("serverId"));
            assertTrue(message.has("receiverName"));
        }

        // The receiver takes seconds for an absolute seek, the offset as given for a relative one.
        playback.seekTo(90500);
        assertEquals("Seek", lastMessage().getString("command"));
        // 90500 ms goes out as position 90, so the half second is dropped rather than rounded up.
        assertEquals(90, lastMessage().getJSONObject("options").getLong("position"));

        // The relative offset stays in milliseconds and keeps its sign: -10000 is sent as -10000.
        playback.seekRelative(-10000);
        assertEquals(-10000, lastMessage().getJSONObject("options").getLong("offset"));
    }

    @Test
    public void nothingIsSentWithoutAServer() {
        // With an empty server list, neither a command nor a seek produces a message.
        connectionManager.setCredentials("{\"Servers\":[]}");

        playback.pause();
        playback.seekTo(1000);

        assertTrue(sent.isEmpty());
    }

    @Test
    public void receiverVolumeIsScaledForTheSessionAndThePage() {
        // A callback starts the receiver's volume listener.
        playback.setCallback(new Playback.Callback() {
            public void onPlaybackStatusChanged(int state) { }
            public void onPlaybackStatusChanged(int state, String errorMessage) { }
            public void onCompletion(MediaMetadataCompat metadata, PlayQueueState playQueueState) { }
            public void onMetadataChanged(MediaMetadataCompat metadata) { }
            public void onQueueChanged(List<MediaMetadataCompat> queue) { }
            public void onShuffleModeChanged(boolean value) { }
        });

        // 0.456 of full volume becomes 46 on the 0 to 100 scale (45.6 rounded), and the page gets
        // the same 46 along with the muted flag.
        volumeListener.onVolumeChanged(0.456, true);
        assertEquals(46, playback.getVolumeProvider().getCurrentVolume());
        assertEquals("if(window.Chromecast){Chromecast.onDeviceVolumeChanged(46, true);}", pageMessages.get(0));

        // 1.2 lies above full volume, so the provider holds it at 100.
        volumeListener.onVolumeChanged(1.2, false);
        assertEquals(100, playback.getVolumeProvider().getCurrentVolume());
    }
}

/*
 * Implements the remote playback interface for a Cast receiver by turning transport commands into
 * ChromecastMessage objects and handing them to a ChromecastPlaybackController. buildBaseMessage
 * and the two sendMessageToDevice overloads form the single send path, and each step quietly does
 * nothing when its dependency is missing. Volume runs both ways. The lazily created
 * RemoteVolumeProvider forwards system volume requests to the controller. The controller reports
 * receiver volume back through volumeChangedListener, which updates the provider and the UI.
 * setCallback starts and stops that listener. Most local player operations are empty, and the
 * state and position getters return stored fields.
 */
package com.mb.android.chromecast;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.media.VolumeProviderCompat;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.media.MediaService;
import com.mb.android.media.Playback;
import com.mb.android.media.RemotePlayback;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class RemotePlaybackChromecast implements RemotePlayback {

    private final Context context;
    private final MediaRouter mediaRouter;
    private ChromecastPlaybackController playbackController;
    private int mLastState = PlaybackStateCompat.STATE_NONE;
    private long mPositionMs;
    private MediaService.UIMessenger messenger;
    private RemoteVolumeProvider remoteVolumeProvider;
    private Playback.Callback mCallback;

    private final ConnectionManager connectionManager;
    private final ILogger logger;

    /**
     * Scales the reported volume to the provider's 0..100 range, then rounds and clamps it: 0.456
     * becomes 46, 1.2 becomes 100 and -0.1 becomes 0. getVolumeProvider creates the provider if it
     * does not exist yet. The script string only acts when window.Chromecast exists; %s prints the
     * boolean as true or false.
     */
    private final ChromecastPlaybackController.VolumeChangedListener volumeChangedListener = (volume, isMuted) -> {
        int scaledVolume = Math.max(Math.min(Math.round((float) volume * 100f), 100), 0);
        getVolumeProvider().setCurrentVolume(scaledVolume);
        messenger.sendMessage(String.format("if(window.Chromecast){Chromecast.onDeviceVolumeChanged(%d, %s);}", scaledVolume, isMuted));
    };

    public RemotePlaybackChromecast(
            Context context,
            ILogger logger,
            MediaService.UIMessenger messenger,
            ConnectionManager connectionManager) {

        this.context = context;
        this.logger = logger;
        this.messenger = messenger;
        this.connectionManager = connectionManager;

        mediaRouter = MediaRouter.getInstance(context);

        // Chromecast.getCastContext can throw ClassNotFoundException. In that case the controller
        // stays null, and every command and volume path below checks for null and returns without
        // doing anything.
        try {
            CastContext castContext = Chromecast.getCastContext(context);
            playbackController = new ChromecastPlaybackController(castContext.getSessionManager(), logger);
        } catch (ClassNotFoundException e) {
            playbackController = null;
        }
    }

    /**
     * Returns null when the connection manager has no last-used ApiClient, so every caller must
     * check for null before building. The receiver name comes from the route selected at call
     * time, not from a stored route.
     */
    private ChromecastMessage.Builder buildBaseMessage(String action) {

        ApiClient apiClient = connectionManager.getLastUsedApiClient();

        if (apiClient == null) {
            return null;
        }

        return new ChromecastMessage.Builder(action, apiClient)
                .setReceiverName(mediaRouter.getSelectedRoute().getName());
    }

    /**
     * Shortcut for commands that need no options; it sends nothing when no ApiClient is available.
     */
    private void sendMessageToDevice(String action) {
        ChromecastMessage.Builder messageBuilder = buildBaseMessage(action);

        if (messageBuilder == null) {
            return;
        }

        sendMessageToDevice(messageBuilder.build());
    }

    private void sendMessageToDevice(ChromecastMessage message) {
        if (playbackController == null) {
            return;
        }

        playbackController.sendMessage(message);
    }

    @Override
    public void destroyPlayer() {

    }

    @Override
    public void destroyPlayer(Runnable videoReleasedRunnable) {

    }

    @Override
    public void setShouldReportEvents(boolean val) {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public int getState() {
        return mLastState;
    }

    @Override
    public long getCurrentStreamPosition() {
        return mPositionMs;
    }

    @Override
    public void play(MediaMetadataCompat item, long startPositionMs, Bundle extras) {

    }

    @Override
    public void play(List<MediaMetadataCompat> tracks, int startingIndex, Bundle extras) {

    }

    @Override
    public void playPause() {
        sendMessageToDevice("PlayPause");
    }

    @Override
    public void pause() {
        sendMessageToDevice("Pause");
    }

    @Override
    public void unPause() {
        sendMessageToDevice("Unpause");
    }

    @Override
    public void rewind() {
        sendMessageToDevice("Rewind");
    }

    @Override
    public void fastForward() {
        sendMessageToDevice("FastForward");
    }

    @Override
    public void nextTrack() {
        sendMessageToDevice("NextTrack");
    }

    @Override
    public void prevTrack() {
        sendMessageToDevice("PreviousTrack");
    }

    @Override
    public void skipToIndex(int playlistIndex) {

    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {

    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {

    }

    @Override
    public void removePlaylistItem(int playlistItemId) {

    }

    @Override
    public void movePlaylistItem(int playlistItemId, int newIndex) {

    }

    @Override
    public void incrementSubtitleOffset(long deltaMs) {

    }

    @Override
    public void setSubtitleOffset(long offsetInMs) {

    }

    @Override
    public void setRepeatMode(String mode) {

    }

    @Override
    public void setShuffleOn(boolean enabled) {

    }

    /**
     * Returns a new empty metadata object on every call rather than null, so callers can read it
     * without a null check.
     */
    @Override
    public MediaMetadataCompat getCurrentItem() {
        return new MediaMetadataCompat.Builder().build();
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        return new ArrayList<>();
    }

    @Override
    public void reportPlaybackStopped() {

    }

    @Override
    public void reportPlayback(Intent intent) {

    }

    @Override
    public int getCurrentPlaylistIndex() {
        return 0;
    }

    @Override
    public void seekTo(long pos) {
        // Integer division truncates the position, so 90500 is sent as 90.
        ChromecastMessage.Builder messageBuilder = buildBaseMessage("Seek");

        if (messageBuilder == null) {
            return;
        }

        sendMessageToDevice(messageBuilder.addOption("position", (pos / 1000))
                .build());
    }

    @Override
    public void seekRelative(long offset) {

        ChromecastMessage.Builder messageBuilder = buildBaseMessage("SeekRelative");

        if (messageBuilder == null) {
            return;
        }

        // Unlike seekTo, the offset is passed through without any division.
        sendMessageToDevice(messageBuilder.addOption("offset", offset)
                .build());
    }

    /**
     * The notifyCallback flag is ignored; only a Stop command is sent.
     */
    @Override
    public void stop(boolean notifyCallback) {
        sendMessageToDevice("Stop");
    }

    @Override
    public void setSubtitleStreamIndex(int index) {

    }

    @Override
    public void setAudioStreamIndex(int index) {

    }

    @Override
    public void setPlaybackRate(float playbackRate) {

    }

    @Override
    public void setCallback(Playback.Callback callback) {

        // Starts the volume listener for a non-null callback and stops it for null, before the
        // callback is stored. Passing null therefore also ends volume updates to the UI. Without a
        // controller, only the field is updated.
        if (playbackController != null) {

            if (callback != null) {
                playbackController.startVolumeListener(volumeChangedListener);

            } else {
                playbackController.stopVolumeListener();
            }
        }

        this.mCallback = callback;
    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {

    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {

    }

    /**
     * Creates the provider once with absolute control, a maximum of 100 and a starting volume of
     * 100. Later calls reuse the same instance, so the listener and system callers share one
     * current value.
     */
    private void initVolumeProvider() {
        if (remoteVolumeProvider == null) {
            remoteVolumeProvider = new RemoteVolumeProvider(
                    VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 100, 100
            );
        }
    }

    @Override
    public boolean hasMedia(String trackType) {
        return false;
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {
    }

    @Override
    public void attachSurface(Surface surface) {

    }

    @Override
    public void detachSurface() {
    }


    @Override
    public VolumeProviderCompat getVolumeProvider() {
        initVolumeProvider();
        return remoteVolumeProvider;
    }

    private class RemoteVolumeProvider extends VolumeProviderCompat {

        public RemoteVolumeProvider(int control, int maxVolume, int currentVolume) {
            super(control, maxVolume, currentVolume);
        }

        /**
         * The receiver is told first, and the local current volume is then set to match. When
         * there is no controller it returns early, and the provider keeps its previous value.
         */
        @Override
        public void onSetVolumeTo(int volume) {
            logger.Info("RemotePlayback VolumeProvider.onSetVolumeTo %s", String.valueOf(volume));

            if (playbackController == null) {
                return;
            }

            playbackController.setReceiverVolume(volume);
            setCurrentVolumeInternal(volume);
        }
        /**
         * Only +1 and -1 send a step to the receiver; 0 and any other value are ignored. The local
         * current volume is not changed here. It changes when volumeChangedListener reports the
         * receiver's new level.
         */
        @Override
        public void onAdjustVolume(int direction) {
            logger.Info("RemotePlayback VolumeProvider.onAdjustVolume %s", String.valueOf(direction));

            if (playbackController == null) {
                return;
            }

            if (direction == AudioManager.ADJUST_RAISE) {
                playbackController.volumeUp();

            } else if (direction == AudioManager.ADJUST_LOWER) {
                playbackController.volumeDown();
            }
        }

        private void setCurrentVolumeInternal(int current) {
            logger.Info("RemotePlayback VolumeProvider.setCurrentVolumeInternal %s", String.valueOf(current));
            setCurrentVolume(current);
        }
    }
}

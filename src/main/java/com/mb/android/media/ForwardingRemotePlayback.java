/*
 * The remote player that PlaybackManager switches to. setPlayback picks the player by its id: the
 * Cast player is RemotePlaybackChromecast, and any other remote player is driven by the page,
 * which gets each transport command as an ACTION_SEND_COMMAND broadcast through the UIMessenger.
 * The state and position shown in the media session are the ones the last report carried.
 */
package com.mb.android.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.media.VolumeProviderCompat;

import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.chromecast.RemotePlaybackChromecast;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class ForwardingRemotePlayback implements RemotePlayback {

    /**
     * The player id the page uses for its Cast player.
     */
    public static final String CHROMECAST_PLAYER_ID = "chromecast";

    private final Context context;
    private final ILogger logger;
    /**
     * Carries commands to the page, and is also passed to the Cast player when that player is
     * created.
     */
    private final MediaService.UIMessenger messenger;
    private final ConnectionManager connectionManager;
    /**
     * Created once and reused for every id that is not the Cast id.
     */
    private final PagePlayback pagePlayback = new PagePlayback();
    // Created on first use, so the Cast framework is only asked for when a Cast player is chosen.
    private RemotePlaybackChromecast chromecastPlayback;
    /**
     * Starts on the page player, so commands sent before any setPlayback call go to the page.
     */
    private RemotePlayback target = pagePlayback;
    private Callback callback;
    /**
     * State and position come from the reports below, not from the target; PagePlayback reads them
     * as well.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    /**
     * In milliseconds, as the last report gave it.
     */
    private long positionMs;

    public ForwardingRemotePlayback(Context context, ILogger logger, MediaService.UIMessenger messenger, ConnectionManager connectionManager) {
        this.context = context;
        this.logger = logger;
        this.messenger = messenger;
        this.connectionManager = connectionManager;
    }

    /**
     * Hands the following commands to the player with this id. Nothing has been reported for it
     * yet, so the state starts at none.
     */
    public void setPlayback(String playerId) {
        target = getPlayback(playerId);
        // State and position are reset even when the same player is chosen again.
        state = PlaybackStateCompat.STATE_NONE;
        positionMs = 0;
    }

    public RemotePlayback getPlayback(String playerId) {
        // Picks a player without switching to it. The Cast id, compared without regard to case,
        // gives the one Cast player, made on the first request and reused afterwards. Any other
        // id, null included, gives the single page player.
        if (CHROMECAST_PLAYER_ID.equalsIgnoreCase(playerId)) {
            if (chromecastPlayback == null) {
                chromecastPlayback = new RemotePlaybackChromecast(context, logger, messenger, connectionManager);
            }
            return chromecastPlayback;
        }
        return pagePlayback;
    }

    @Override
    public VolumeProviderCompat getVolumeProvider() {
        // Returns the target's volume provider; the page player's provider sends volume steps to
        // the page.
        return target.getVolumeProvider();
    }

    /**
     * The report's position is in milliseconds; a report that is not paused counts as playing.
     */
    @Override
    public void reportPlayback(Intent intent) {
        // A missing position gives 0 and a missing isPaused flag counts as playing, so a bare
        // report marks playback as playing at the start.
        positionMs = intent.getIntExtra("position", 0);
        state = intent.getBooleanExtra("isPaused", false) ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
        // The state is set before the target gets the report and the callback runs, so the
        // callback receives this report's state.
        target.reportPlayback(intent);
        notifyState();
    }

    @Override
    public void reportPlaybackStopped() {
        // A stop report sets the stopped state but keeps the last position.
        state = PlaybackStateCompat.STATE_STOPPED;
        target.reportPlaybackStopped();
        notifyState();
    }

    private void notifyState() {
        // Before setCallback there is nobody to tell, and the change is only stored.
        if (callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
        // The callback is kept here for state reports and is also handed to the current target.
        target.setCallback(callback);
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isPlaying() {
        // This is derived from the reported state only. Stopped, none and every other state are
        // neither playing nor paused.
        return state == PlaybackStateCompat.STATE_PLAYING;
    }

    @Override
    public boolean isPaused() {
        return state == PlaybackStateCompat.STATE_PAUSED;
    }

    @Override
    public long getCurrentStreamPosition() {
        // The position does not advance between reports; it is the value the last report carried.
        return positionMs;
    }

    /**
     * The calls below go to the player that setPlayback last chose. The target is read at each
     * call, so a switch takes effect from the very next command.
     */
    @Override public void destroyPlayer() { target.destroyPlayer(); }
    @Override public void destroyPlayer(Runnable onDestroyedCallback) { target.destroyPlayer(onDestroyedCallback); }
    @Override public void seekTo(long pos) { target.seekTo(pos); }
    @Override public void play(MediaMetadataCompat item, long positionMs, Bundle options) { target.play(item, positionMs, options); }
    @Override public void play(List<MediaMetadataCompat> playQueue, int initialIndex, Bundle options) { target.play(playQueue, initialIndex, options); }
    @Override public void pause() { target.pause(); }
    @Override public void unPause() { target.unPause(); }
    @Override public void movePlaylistItem(int currentIndex, int newIndex) { target.movePlaylistItem(currentIndex, newIndex); }
    @Override public void skipToIndex(int index) { target.skipToIndex(index); }
    @Override public void removePlaylistItem(int index) { target.removePlaylistItem(index); }
    @Override public void playPause() { target.playPause(); }
    @Override public void nextTrack() { target.nextTrack(); }
    @Override public void prevTrack() { target.prevTrack(); }
    @Override public void fastForward() { target.fastForward(); }
    @Override public void rewind() { target.rewind(); }
    @Override public void stop(boolean notifyListeners) { target.stop(notifyListeners); }
    @Override public void detachSurface() { target.detachSurface(); }
    @Override public void attachSurface(Surface holder) { target.attachSurface(holder); }
    @Override public void surfaceChanged(int format, int width, int height) { target.surfaceChanged(format, width, height); }
    @Override public void setAudioStreamIndex(int index) { target.setAudioStreamIndex(index); }
    @Override public void seekRelative(long difference) { target.seekRelative(difference); }
    @Override public void setSubtitleStreamIndex(int index) { target.setSubtitleStreamIndex(index); }
    @Override public void setVideoAspectRatio(String aspectRatio) { target.setVideoAspectRatio(aspectRatio); }
    @Override public boolean hasMedia(String trackType) { return target.hasMedia(trackType); }
    @Override public void queueItems(List<MediaMetadataCompat> itemsToPlay) { target.queueItems(itemsToPlay); }
    @Override public void queueItemsNext(List<MediaMetadataCompat> itemsToPlay) { target.queueItemsNext(itemsToPlay); }
    @Override public void setPlaybackRate(float rate) { target.setPlaybackRate(rate); }
    @Override public void setRepeatMode(String repeatMode) { target.setRepeatMode(repeatMode); }
    @Override public void setShuffleOn(boolean shuffle) { target.setShuffleOn(shuffle); }
    @Override public void setSubtitleOffset(long offset) { target.setSubtitleOffset(offset); }
    @Override public void incrementSubtitleOffset(long delta) { target.incrementSubtitleOffset(delta); }
    @Override public List<MediaMetadataCompat> getPlaylist() { return target.getPlaylist(); }
    @Override public MediaMetadataCompat getCurrentItem() { return target.getCurrentItem(); }
    @Override public int getCurrentPlaylistIndex() { return target.getCurrentPlaylistIndex(); }
    @Override public void setVideoOutputEnabled(boolean videoOutputEnabled) { target.setVideoOutputEnabled(videoOutputEnabled); }
    @Override public void setShouldReportEvents(boolean shouldReport) { target.setShouldReportEvents(shouldReport); }
    @Override public void onConfigurationChanged() { target.onConfigurationChanged(); }

    /**
     * A remote player that the page drives: transport commands and volume steps go to the page as
     * the command names it handles. The command carries no value, so seeks are not passed on.
     */
    private class PagePlayback implements RemotePlayback {

        /**
         * A relative volume control: the system sends only raise or lower steps, and these become
         * page commands. The level stays at the fixed 100 out of 100, because the page's real
         * volume is not tracked here.
         */
        private final VolumeProviderCompat volumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, 100) {
            @Override
            public void onAdjustVolume(int direction) {
                // Any other direction, such as no change, sends nothing.
                if (direction == AudioManager.ADJUST_RAISE) {
                    messenger.sendCommand("volumeup");
                } else if (direction == AudioManager.ADJUST_LOWER) {
                    messenger.sendCommand("volumedown");
                }
            }
        };

        @Override public VolumeProviderCompat getVolumeProvider() { return volumeProvider; }
        /**
         * Each transport call becomes one lowercase command name sent to the page; no answer is
         * awaited or checked.
         */
        @Override public void playPause() { messenger.sendCommand("playpause"); }
        @Override public void pause() { messenger.sendCommand("pause"); }
        @Override public void unPause() { messenger.sendCommand("play"); }
        /**
         * The page is asked to stop whatever notifyListeners says.
         */
        @Override public void stop(boolean notifyListeners) { messenger.sendCommand("stop"); }
        @Override public void nextTrack() { messenger.sendCommand("nexttrack"); }
        @Override public void prevTrack() { messenger.sendCommand("previoustrack"); }
        @Override public void fastForward() { messenger.sendCommand("fastforward"); }
        @Override public void rewind() { messenger.sendCommand("rewind"); }

        /**
         * Reports and the callback are handled by the outer class, so this player ignores them.
         */
        @Override public void reportPlaybackStopped() { }
        @Override public void reportPlayback(Intent intent) { }
        @Override public void setCallback(Callback callback) { }
        /**
         * State, the playing and paused flags, and the position are the outer class's reported
         * values.
         */
        @Override public int getState() { return state; }
        @Override public boolean isPlaying() { return ForwardingRemotePlayback.this.isPlaying(); }
        @Override public boolean isPaused() { return ForwardingRemotePlayback.this.isPaused(); }
        @Override public long getCurrentStreamPosition() { return positionMs; }
        /**
         * The page owns its player, so destroying does nothing here.
         */
        @Override public void destroyPlayer() { }
        @Override public void destroyPlayer(Runnable onDestroyedCallback) { }
        @Override public void seekTo(long pos) { }
        @Override public void seekRelative(long difference) { }
        @Override public void play(MediaMetadataCompat item, long positionMs, Bundle options) { }
        @Override public void play(List<MediaMetadataCompat> playQueue, int initialIndex, Bundle options) { }
        @Override public void movePlaylistItem(int currentIndex, int newIndex) { }
        @Override public void skipToIndex(int index) { }
        @Override public void removePlaylistItem(int index) { }
        /**
         * Surface, track, queue and rate calls have no page command and are dropped.
         */
        @Override public void detachSurface() { }
        @Override public void attachSurface(Surface holder) { }
        @Override public void surfaceChanged(int format, int width, int height) { }
        @Override public void setAudioStreamIndex(int index) { }
        @Override public void setSubtitleStreamIndex(int index) { }
        @Override public void setVideoAspectRatio(String aspectRatio) { }
        /**
         * No track types are known here, so none is reported as present.
         */
        @Override public boolean hasMedia(String trackType) { return false; }
        @Override public void queueItems(List<MediaMetadataCompat> itemsToPlay) { }
        @Override public void queueItemsNext(List<MediaMetadataCompat> itemsToPlay) { }
        @Override public void setPlaybackRate(float rate) { }
        @Override public void setRepeatMode(String repeatMode) { }
        @Override public void setShuffleOn(boolean shuffle) { }
        @Override public void setSubtitleOffset(long offset) { }
        @Override public void incrementSubtitleOffset(long delta) { }
        /**
         * These return empty results rather than null: a new empty list, an item built with no
         * fields, and index 0.
         */
        @Override public List<MediaMetadataCompat> getPlaylist() { return new ArrayList<>(); }
        @Override public MediaMetadataCompat getCurrentItem() { return new MediaMetadataCompat.Builder().build(); }
        @Override public int getCurrentPlaylistIndex() { return 0; }
        @Override public void setVideoOutputEnabled(boolean videoOutputEnabled) { }
        @Override public void setShouldReportEvents(boolean shouldReport) { }
        @Override public void onConfigurationChanged() { }
    }
}

/*
 * Defines what a player implementation offers the media service: lifecycle (play, stop, destroy),
 * transport controls, queue editing, stream, surface and subtitle settings, and reporting through
 * the one Callback given to setCallback. Callers drive the player through these methods and learn
 * of state, metadata, queue, shuffle and completion changes only through Callback;
 * displayModeChanged and setSleepTimer do nothing unless an implementation overrides them.
 */
package com.mb.android.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.Surface;

import com.mb.android.media.Display.Display;

import java.util.List;

public interface Playback {

    void destroyPlayer();

    int getState();

    boolean isPlaying();

    long getCurrentStreamPosition();

    /**
     * @param pos Position to move to, in milliseconds.
     */
    void seekTo(long pos);

    /**
     * Start/setup the playback.
     * Resources/listeners would be allocated by implementations.
     */
    void play(MediaMetadataCompat item, long positionMs, Bundle options);

    /**
     * Starts a whole queue at initialIndex, where the single-item overload takes a start position
     * instead.
     */
    void play(List<MediaMetadataCompat> playQueue, int initialIndex, Bundle options);

    void pause();

    void unPause();

    void movePlaylistItem(int currentIndex, int newIndex);

    void skipToIndex(int index);

    void removePlaylistItem(int index);

    void playPause();

    void nextTrack();

    void prevTrack();

    void fastForward();

    void rewind();

    /**
     * Stop the playback. All resources can be de-allocated by implementations
     */
    void stop(boolean notifyListeners);

    void detachSurface();

    void attachSurface(Surface holder);

    void surfaceChanged(int format, int width, int height);

    void setAudioStreamIndex(int index);

    /**
     * Takes a signed offset from the current position, unlike seekTo, which takes an absolute one.
     */
    void seekRelative(long difference);

    boolean isPaused();

    void setSubtitleStreamIndex(int index);

    void setVideoAspectRatio(String aspectRatio);

    boolean hasMedia(String trackType);

    void queueItems(List<MediaMetadataCompat> itemsToPlay);

    void queueItemsNext(List<MediaMetadataCompat> itemsToPlay);

    void setPlaybackRate(float rate);

    void setRepeatMode(String repeatMode);

    void setShuffleOn(boolean shuffle);

    void setSubtitleOffset(long offset);

    void incrementSubtitleOffset(long delta);

    List<MediaMetadataCompat> getPlaylist();

    MediaMetadataCompat getCurrentItem();

    int getCurrentPlaylistIndex();

    void setCallback(Callback callback);

    void setVideoOutputEnabled(boolean videoOutputEnabled);

    void setShouldReportEvents(boolean shouldReport);

    default void displayModeChanged(Display.Mode mode) {
    }

    void onConfigurationChanged();

    default void setSleepTimer(SleepTimerState sleepTimerState) {

    }

    /**
     * Overload of destroyPlayer that also takes a Runnable, named as the callback for when
     * destruction is done.
     */
    void destroyPlayer(Runnable onDestroyedCallback);

    interface Callback {
        void onPlaybackStatusChanged(int state);

        void onPlaybackStatusChanged(int state, String errorMessage);

        /**
         * Reports the finished item together with a PlayQueueState snapshot of the queue.
         */
        void onCompletion(MediaMetadataCompat metadata, PlayQueueState playQueueState);

        void onMetadataChanged(MediaMetadataCompat metadata);

        void onQueueChanged(List<MediaMetadataCompat> queue);

        void onShuffleModeChanged(boolean value);
    }
}

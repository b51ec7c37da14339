/*
 * Holds one user's playback state for an item: resume position in ticks, played percentage, and
 * the played and favorite flags. Played can only be set here. PlayedPercentage is boxed and may be
 * null; the primitives start at zero or false.
 */
package com.mb.android.model.dto;

public class UserItemDataDto {

    private long PlaybackPositionTicks;
    private Double PlayedPercentage;
    private boolean Played;
    private boolean IsFavorite;

    public long getPlaybackPositionTicks() {
        return PlaybackPositionTicks;
    }

    public void setPlaybackPositionTicks(long value) {
        PlaybackPositionTicks = value;
    }

    public Double getPlayedPercentage() {
        return PlayedPercentage;
    }

    public void setPlayedPercentage(Double value) {
        PlayedPercentage = value;
    }

    public void setPlayed(boolean value) {
        Played = value;
    }

    public boolean getIsFavorite() {
        return IsFavorite;
    }
}

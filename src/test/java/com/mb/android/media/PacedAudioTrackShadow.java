package com.mb.android.media;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test host part: Robolectric's AudioTrack counts each write as played at once, so a short item can
 * end on the player's thread before the app has acted on its start. Here the play head moves with
 * the clock while the track plays, as a device's does.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrackShadow extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long headAtStart;
    private long startedAt = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        headAtStart = getPlaybackHeadPosition();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        headAtStart = getPlaybackHeadPosition();
        startedAt = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        headAtStart = 0;
        if (startedAt >= 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long played = startedAt < 0 ? 0 : (SystemClock.uptimeMillis() - startedAt) * track.getSampleRate() / 1000;
        return (int) Math.min(super.getPlaybackHeadPosition(), headAtStart + played);
    }
}

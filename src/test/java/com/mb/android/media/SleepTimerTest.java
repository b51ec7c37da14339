package com.mb.android.media;

import static org.junit.Assert.assertEquals;

import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Job 11 from the page's side, in a process of its own: ProcessLifecycleOwner, which tells the
 * player whether the app is in the foreground, is set up once a process. Items play in step with
 * the clock, so the after-item timer's pause reaches the last item before that item has ended.
 */
@Config(shadows = PacedAudioTrackShadow.class)
public class SleepTimerTest extends AudioFromThePage {
    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return "\"" + format.format(new Date(time)) + "\"";
    }

    @Test
    public void sleepTimerFromThePage() throws Exception {
        playAndPause();

        // With the app in the foreground the page is told that the time is up, and playback goes on
        bridge.sendLocalPlaybackCommand(null, "setRepeatMode", "RepeatOne");
        bridge.setSleepTimer("\"AtTime\"", utc(System.currentTimeMillis() + 2500));
        // Commands go to the service before the unpause, which the controller hands on by itself
        runUntil(() -> pageMessages.contains("VlcAudioPlayer.onPropertyChange('repeat-mode', 'RepeatOne');"));
        bridge.sendLocalPlaybackCommand(null, "unpause", null);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        runUntil(() -> pageMessages.contains("VlcAudioPlayer.onEvent('sleep-timer-fired');"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // In the background playback is paused, when the time is up and after the item
        activityController.pause().stop();
        bridge.setSleepTimer("\"AtTime\"", utc(System.currentTimeMillis() + 2500));
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        bridge.sendLocalPlaybackCommand(null, "setRepeatMode", "RepeatNone");
        bridge.setSleepTimer("\"AfterItem\"", "null");
        runUntil(() -> pageMessages.stream().anyMatch(m -> m.contains("'sleep-timer'") && m.contains("AfterItem")));
        bridge.sendLocalPlaybackCommand(null, "unpause", null);
        runUntil(() -> player().getCurrentMediaItemIndex() == 2 && state() == PlaybackStateCompat.STATE_PAUSED);
    }
}

/*
 * Maps media session playback state codes to readable names for log lines, through one stateless
 * static lookup.
 */
package com.mb.android.media;

import android.support.v4.media.session.PlaybackStateCompat;

public class MediaUtils {

    /**
     * Name of a PlaybackStateCompat.STATE_* value, for logging.
     */
    public static String getPlaybackStateString(int state) {
        // Each case returns at once, so no state falls through to the next name.
        switch (state) {
            case PlaybackStateCompat.STATE_NONE: return "NONE";
            case PlaybackStateCompat.STATE_STOPPED: return "STOPPED";
            case PlaybackStateCompat.STATE_PAUSED: return "PAUSED";
            case PlaybackStateCompat.STATE_PLAYING: return "PLAYING";
            case PlaybackStateCompat.STATE_FAST_FORWARDING: return "FAST_FORWARDING";
            case PlaybackStateCompat.STATE_REWINDING: return "REWINDING";
            case PlaybackStateCompat.STATE_BUFFERING: return "BUFFERING";
            case PlaybackStateCompat.STATE_ERROR: return "ERROR";
            case PlaybackStateCompat.STATE_CONNECTING: return "CONNECTING";
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS: return "SKIPPING_TO_PREVIOUS";
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT: return "SKIPPING_TO_NEXT";
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM: return "SKIPPING_TO_QUEUE_ITEM";
            // Any value without a case comes back with its raw number, so logging does not fail on
            // an unexpected code; for example 42 gives "UNKNOWN (42)".
            default: return "UNKNOWN (" + state + ")";
        }
    }
}

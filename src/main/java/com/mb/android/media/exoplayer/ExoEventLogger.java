/*
 * Overrides EventLogger's two output hooks so that each debug and error line goes to the logger
 * passed in.
 */
package com.mb.android.media.exoplayer;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.util.EventLogger;

import com.mb.android.model.logging.ILogger;

/**
 * media3's EventLogger, writing the player's events to the app logger instead of logcat.
 */
public class ExoEventLogger extends EventLogger {
    private final ILogger logger;

    public ExoEventLogger(DefaultTrackSelector trackSelector, ExoPlayer player, ILogger logger) {
        super("ExoPlayer");
        this.logger = logger;
    }

    @Override
    protected void logd(String msg) {
        // The message is passed as an argument to a %s format, not used as the format itself, so
        // percent signs in event text print literally.
        logger.Debug("%s", msg);
    }

    @Override
    protected void loge(String msg) {
        logger.Error("%s", msg);
    }
}

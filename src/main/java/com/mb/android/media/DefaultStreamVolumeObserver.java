/*
 * Abstract observer of the music stream's volume, reporting it as a percentage with a fixed
 * maximum of 100. start records the current level and registers for the platform's volume
 * broadcast. Each broadcast recomputes the level and calls onVolumeChanged only when the
 * percentage differs from the last one, so a broadcast that leaves the music volume unchanged is
 * dropped.
 */
package com.mb.android.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

/**
 * Watches the music stream's volume while started and reports each change as a percentage of
 * the stream's maximum.
 */
public abstract class DefaultStreamVolumeObserver {
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private final Context context;
    private final AudioManager audioManager;
    private boolean started;
    private int lastVolume = -1;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int volume = getVolume();
            if (volume != lastVolume) {
                lastVolume = volume;
                onVolumeChanged(volume, 100);
            }
        }
    };

    public DefaultStreamVolumeObserver(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract void onVolumeChanged(int value, int maxValue);

    /**
     * The music stream's volume, 0 to 100.
     */
    public int getVolume() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A stream with no maximum gives 0 rather than dividing by zero. Otherwise, with a maximum
        // of 15 and a level of 7, 700/15 = 46.67 rounds to 47.
        return max <= 0 ? 0 : Math.round(100f * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        // The level is taken before registering, so the first broadcast is reported only if the
        // level has actually moved.
        lastVolume = getVolume();
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(VOLUME_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void stop() {
        if (started) {
            started = false;
            context.unregisterReceiver(receiver);
        }
    }
}

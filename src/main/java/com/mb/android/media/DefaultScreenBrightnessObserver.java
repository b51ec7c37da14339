/*
 * Abstract listener for brightness changes on the video window, heard through an in-process local
 * broadcast rather than a system one. Subclasses implement onBrightnessChanged, which receives a
 * percentage. start and stop register and unregister the receiver, and a repeated call to either
 * one does nothing.
 */
package com.mb.android.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * While started, hears the brightness VideoManager sets on the video window
 * (VideoManager.BRIGHTNESS_CHANGED) and reports it as a percentage; the window following the
 * system (-1) reports the system brightness.
 */
public abstract class DefaultScreenBrightnessObserver {
    private final Context context;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            float brightness = intent.getFloatExtra(VideoManager.BRIGHTNESS_VALUE_KEY, -1);
            // A negative value, or a broadcast without the extra, means the system setting
            // applies. It is read on its 0 to 255 scale (255 when unset) and scaled to 0..1, so
            // 128 gives 0.502 and reports 50.
            if (brightness < 0) {
                brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
            }
            onBrightnessChanged(Math.round(brightness * 100));
        }
    };

    public DefaultScreenBrightnessObserver(Context context) {
        this.context = context.getApplicationContext();
    }

    public abstract void onBrightnessChanged(int brightness);

    public void start() {
        if (!started) {
            started = true;
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(VideoManager.BRIGHTNESS_CHANGED));
        }
    }

    public void stop() {
        if (started) {
            started = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}

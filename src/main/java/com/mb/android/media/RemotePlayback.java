/*
 * A player that runs on another device. The page or the receiver reports its state, which
 * arrives through reportPlayback and reportPlaybackStopped, and the media session controls its
 * volume through the provider.
 */
package com.mb.android.media;

import android.content.Intent;

import androidx.media.VolumeProviderCompat;

public interface RemotePlayback extends Playback {

    void reportPlaybackStopped();

    void reportPlayback(Intent intent);

    VolumeProviderCompat getVolumeProvider();
}

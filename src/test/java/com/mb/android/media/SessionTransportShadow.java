package com.mb.android.media;

import android.media.session.MediaController;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test host part: Robolectric has no system media session service, so a controller's transport
 * controls reach no session. This shadow hands them to the media session's callback, as the system
 * does on a device.
 */
@Implements(MediaController.TransportControls.class)
public class SessionTransportShadow {
    static MediaSessionCompat.Callback session;

    @Implementation
    protected void play() {
        session.onPlay();
    }

    @Implementation
    protected void pause() {
        session.onPause();
    }

    @Implementation
    protected void stop() {
        session.onStop();
    }

    @Implementation
    protected void seekTo(long pos) {
        session.onSeekTo(pos);
    }

    @Implementation
    protected void playFromMediaId(String mediaId, Bundle extras) {
        session.onPlayFromMediaId(mediaId, extras);
    }

    @Implementation
    protected void sendCustomAction(String action, Bundle args) {
        session.onCustomAction(action, args);
    }
}

/*
 * Routes a separate subtitle Surface to the player's text renderers, apart from the video surface
 * the base player handles. A caller passes in a SurfaceHolder, and ComponentListener watches it so
 * each create, change or destroy of the surface re-sends the current Surface. Every send goes
 * through setSubtitleSurfaceInternal as an MSG_SET_SURFACE message to every text-track renderer,
 * where a renderer such as FfmpegSubtitleRenderer receives it in handleMessage.
 */
package com.mb.android.media.exoplayer;

import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.List;

public class ExtendedExoPlayer extends SimpleExoPlayer {
    /**
     * A single listener instance is both added and removed, so removeSurfaceCallbacks unregisters
     * exactly what was registered.
     */
    private final ComponentListener componentListener = new ComponentListener();
    
    private int subtitleSurfaceWidth;
    private int subtitleSurfaceHeight;
    private SurfaceHolder subtitleSurfaceHolder;
    @Nullable
    private Surface subtitleSurface;

    /**
     * True only when this player must release subtitleSurface itself once it is replaced.
     */
    private boolean ownsSurface;

    public ExtendedExoPlayer(SimpleExoPlayer.Builder builder) {
        super(builder);
    }

    public void setSubtitleSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
        // Detaching the previous holder first stops its callbacks from overwriting the surface
        // chosen below.
        this.removeSurfaceCallbacks();
        this.subtitleSurfaceHolder = surfaceHolder;
        if (surfaceHolder == null) {
            this.setSubtitleSurfaceInternal(null, false);
            this.maybeNotifySubtitleSurfaceSizeChanged(0, 0);
        } else {
            surfaceHolder.addCallback(this.componentListener);
            Surface surface = surfaceHolder.getSurface();
            // A surface that is not yet created or already destroyed is unusable, so null is sent
            // until surfaceCreated supplies one.
            if (surface != null && surface.isValid()) {
                this.setSubtitleSurfaceInternal(surface, false);
                Rect surfaceFrame = surfaceHolder.getSurfaceFrame();
                this.maybeNotifySubtitleSurfaceSizeChanged(surfaceFrame.width(), surfaceFrame.height());
            } else {
                this.setSubtitleSurfaceInternal(null, false);
                this.maybeNotifySubtitleSurfaceSizeChanged(0, 0);
            }
        }
    }

    private void setSubtitleSurfaceInternal(@Nullable Surface surface, boolean ownsSurface) {
        List<PlayerMessage> messages = new ArrayList<>();
        for (Renderer renderer : renderers) {
            if (renderer.getTrackType() == C.TRACK_TYPE_TEXT) {
                PlayerMessage message = super.createMessage(renderer).setType(C.MSG_SET_SURFACE).setPayload(surface).send();
                messages.add(message);
            }
        }

        // The wait happens only when a different surface replaces the old one, so no renderer
        // still draws into a surface that may be released next.
        if (this.subtitleSurface != null && this.subtitleSurface != surface) {
            try {
                for (PlayerMessage message : messages) {
                    message.blockUntilDelivered();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the swap then goes ahead without confirmed
                // delivery.
                Thread.currentThread().interrupt();
            }

            if (this.ownsSurface) {
                this.subtitleSurface.release();
            }
        }

        this.subtitleSurface = surface;
        this.ownsSurface = ownsSurface;
    }

    private void removeSurfaceCallbacks() {
        if (this.subtitleSurfaceHolder != null) {
            this.subtitleSurfaceHolder.removeCallback(this.componentListener);
            this.subtitleSurfaceHolder = null;
        }
    }

    private void maybeNotifySubtitleSurfaceSizeChanged(int width, int height) {
    }

    private final class ComponentListener implements SurfaceHolder.Callback {
        private ComponentListener() {
        }

        public void surfaceCreated(SurfaceHolder holder) {
            ExtendedExoPlayer.this.setSubtitleSurfaceInternal(holder.getSurface(), false);
        }

        /**
         * Re-sending the same Surface lets the renderer treat it as an output reset after a size
         * or format change.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            ExtendedExoPlayer.this.setSubtitleSurfaceInternal(holder.getSurface(), false);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            ExtendedExoPlayer.this.setSubtitleSurfaceInternal(null, false);
        }
    }
}

/*
 * Runs volume, mute, volume-listener and custom-message operations against whichever Cast session
 * is current. Every public method posts its work to a main-looper Handler, so callers on any
 * thread, such as the JavaScript bridge, reach the Cast framework on the main thread, in the order
 * posted. Each task looks up the session when it runs and does nothing if there is none. Errors
 * are logged, not thrown.
 */
package com.mb.android.chromecast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;

public class ChromecastPlaybackController {

    private final SessionManager sessionManager;
    private final ILogger logger;
    /**
     * Only read and written inside main-thread tasks, so starting and stopping the listener needs
     * no locking.
     */
    private CastVolumeListener castVolumeListener;
    private final Handler handler;
    private final IJsonSerializer jsonSerializer;

    public ChromecastPlaybackController(SessionManager sessionManager, ILogger logger) {
        this.sessionManager = sessionManager;
        this.logger = logger;
        this.handler = new Handler(Looper.getMainLooper());
        jsonSerializer = new GsonJsonSerializer();
    }

    /**
     * Serializes the message to a JSON string and passes it to the string overload.
     */
    public void sendMessage(final ChromecastMessage message) {

        sendMessage(jsonSerializer.SerializeToString(message));
    }

    public void sendMessage(final String message) {

        handler.post(() -> {
            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {

                try {
                    castSession.sendMessage(Chromecast.NAMESPACE, message);

                } catch (Exception ex) {
                    logger.ErrorException("Error sending Chromecast message", ex);
                }
            }
        });
    }

    /**
     * Takes a level from 0 to 100, clamps it, then scales it to the framework's 0.0 to 1.0 range.
     * For example, 40 becomes 0.4, 150 becomes 1.0 and -5 becomes 0.0.
     */
    public void setReceiverVolume(final double newLevel) {

        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {
                try {

                    double multiplier = Math.min(newLevel, 100);
                    multiplier = Math.max(multiplier, 0);

                    castSession.setVolume(multiplier / 100);

                } catch (Exception ex) {
                    logger.ErrorException("Error setting volume", ex);
                }
            }
        });
    }

    /**
     * Steps the current volume up by 0.05 and clamps it to the range 0 to 1, so 0.98 becomes 1.0
     * rather than 1.03.
     */
    public void volumeUp() {

        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {
                try {

                    double volume = castSession.getVolume();
                    volume += .05;

                    volume = Math.min(volume, 1);
                    volume = Math.max(volume, 0);

                    castSession.setVolume(volume);

                } catch (Exception ex) {
                    logger.ErrorException("Error setting volume", ex);
                }
            }
        });
    }

    /**
     * The same 0.05 step downward, so 0.03 becomes 0.0 rather than -0.02.
     */
    public void volumeDown() {
        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {
                try {

                    double volume = castSession.getVolume();
                    volume -= .05;

                    volume = Math.min(volume, 1);
                    volume = Math.max(volume, 0);

                    castSession.setVolume(volume);

                } catch (Exception ex) {
                    logger.ErrorException("Error setting volume", ex);
                }
            }
        });

    }

    public void setReceiverMuted(final boolean isMuted) {
        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {
                try {

                    castSession.setMute(isMuted);

                } catch (Exception ex) {
                    logger.ErrorException("Error setting mute", ex);
                }
            }
        });
    }

    /**
     * Reads and flips the mute state inside one main-thread task, so it acts on the state when the
     * task runs, not when the call was made.
     */
    public void toggleReceiverMuted() {

        handler.post(() -> {
            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {
                try {

                    castSession.setMute(!castSession.isMute());

                } catch (Exception ex) {
                    logger.ErrorException("Error setting Chromecast mute", ex);
                }
            }
        });
    }

    /**
     * The listener is bound to the session that is current when the task runs, and it stops
     * reporting once that session disconnects.
     */
    public void startVolumeListener(VolumeChangedListener listener) {

        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {

                castVolumeListener = new CastVolumeListener(castSession, listener);

                try {
                    castSession.addCastListener(castVolumeListener);

                } catch (Exception ex) {
                    logger.ErrorException("Error setting Chromecast mute", ex);
                }
            }
        });
    }

    /**
     * Removes the stored listener from the current session and clears the field. When no session
     * exists, the field is left unchanged.
     */
    public void stopVolumeListener() {

        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {

                try {
                    if (castVolumeListener != null) {
                        castSession.removeCastListener(castVolumeListener);
                        castVolumeListener = null;
                    }

                } catch (Exception ex) {
                    logger.ErrorException("Error setting Chromecast mute", ex);
                }
            }


        });
    }

    /**
     * Forwards volume and mute from the framework's change callback to the listener, and skips
     * updates once its session is no longer connected.
     */
    private static class CastVolumeListener extends Cast.Listener {

        private final VolumeChangedListener listener;
        private final CastSession session;

        CastVolumeListener(CastSession castSession, VolumeChangedListener listener) {

            session = castSession;
            this.listener = listener;
        }

        @Override
        public void onVolumeChanged() {
            super.onVolumeChanged();

            if (listener != null && session.isConnected())
                listener.onVolumeChanged(session.getVolume(), session.isMute());
        }
    }

    public interface VolumeChangedListener {
        void onVolumeChanged(double volume, boolean isMuted);
    }
}

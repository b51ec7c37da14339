/*
 * Keeps MediaService's playback notification in step with the service's own media session.
 * startNotification registers this object as a controller callback and draws the notification from
 * the current metadata and state. Each later change redraws it through update, which either puts
 * the service in the foreground with the notification or detaches the service and posts the
 * notification. A stopped, empty or missing state, or a destroyed session, leads to
 * stopNotification, which unregisters the callback and removes both the foreground status and the
 * notification.
 */
package com.mb.android.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.mb.android.R;
import com.mb.android.model.logging.ILogger;

/**
 * Shows the playback notification of the media session and keeps it in step with the session's
 * metadata and state. The service runs in the foreground while playing (or when asked to); the
 * notification stays, without foreground, while paused, and goes when playback stops. Its stop
 * button and its dismissal send "com.emby.stop", which MediaService handles.
 */
public class MediaNotificationManager extends MediaControllerCompat.Callback {

    /**
     * Every post uses the same id, so each update replaces the notification, and the foreground
     * start and the cancels all refer to it.
     */
    public static final int NOTIFICATION_ID = 412;
    private static final String CHANNEL_ID = "com.mb.android.MEDIA_PLAYBACK";
    private static final int REQUEST_CODE = 100;

    private final MediaService service;
    private final ILogger logger;
    private final MediaControllerCompat controller;
    private final NotificationManagerCompat notificationManager;
    private final int notificationColor;
    private final PendingIntent stopIntent;

    /**
     * Records whether this object is registered with the controller, so that registering and
     * unregistering are never done twice.
     */
    private boolean started;

    public MediaNotificationManager(MediaService service, ILogger logger) throws RemoteException {
        this.service = service;
        this.logger = logger;
        MediaSessionCompat.Token token = service.getSessionToken();
        // The session must exist before this manager is built, because no controller can be made
        // without its token.
        if (token == null) {
            throw new RemoteException("The media session has no token");
        }
        controller = new MediaControllerCompat(service, token);
        notificationManager = NotificationManagerCompat.from(service);
        notificationColor = ResourceHelper.getThemeColor(service, R.attr.colorPrimary, Color.DKGRAY);

        // Limiting the broadcast to this app's package means only the app's own receiver gets it.
        Intent stop = new Intent("com.emby.stop").setPackage(service.getPackageName());
        // FLAG_IMMUTABLE states the mutability that newer Android versions require.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code.
        stopIntent = PendingIntent.getBroadcast(service, REQUEST_CODE, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist from Android 8 on, and low importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.playback_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Any notification left by an earlier run of the service
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Shows or refreshes the notification and starts following the session. With forceForeground
     * the service is put in the foreground whatever the state.
     */
    public void startNotification(boolean forceForeground) {
        // The callback is registered once however often this method is called, but every call
        // still redraws the notification.
        if (!started) {
            controller.registerCallback(this);
            started = true;
        }
        update(controller.getMetadata(), controller.getPlaybackState(), forceForeground);
    }

    public void stopNotification() {
        if (started) {
            controller.unregisterCallback(this);
            started = false;
        }
        // REMOVE drops the notification when it is the foreground one. The cancel covers a
        // notification that was detached and posted.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        if (state == null || state.getState() == PlaybackStateCompat.STATE_STOPPED
                || state.getState() == PlaybackStateCompat.STATE_NONE) {
            // This unregisters the callback, so showing the notification again needs another
            // startNotification call.
            stopNotification();
        } else {
            update(controller.getMetadata(), state, false);
        }
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        update(metadata, controller.getPlaybackState(), false);
    }

    @Override
    public void onSessionDestroyed() {
        stopNotification();
    }

    private void update(MediaMetadataCompat metadata, PlaybackStateCompat state, boolean forceForeground) {
        try {
            Notification notification = build(metadata, state);
            // Buffering counts as playing here, so the service stays in the foreground while
            // buffering. build counts only STATE_PLAYING, so during buffering the notification
            // shows the play button and can be swiped away.
            boolean playing = state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                    || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
            if (forceForeground || playing) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 on, the foreground start names the media-playback type.
                    service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    service.startForeground(NOTIFICATION_ID, notification);
                }
            } else {
                // DETACH ends the foreground state but keeps the notification, and notify then
                // refreshes its content. A paused item therefore stays visible without holding the
                // service in the foreground.
                ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH);
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException ex) {
            // A refused foreground start or notification must not stop playback
            logger.ErrorException("Error updating the media notification", ex);
        }
    }

    private Notification build(MediaMetadataCompat metadata, PlaybackStateCompat state) {
        boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_white)
                .setColor(notificationColor)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(stopIntent);

        // Without metadata the notification has no title, text or image.
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setLargeIcon(description.getIconBitmap());
        }

        // The order of the actions matters: previous is 0, play or pause is 1, next is 2 and stop
        // is 3, the indexes the compact view uses.
        builder.addAction(android.R.drawable.ic_media_previous, service.getString(R.string.previous),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        if (playing) {
            builder.addAction(android.R.drawable.ic_media_pause, service.getString(R.string.pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, service.getString(R.string.play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY));
        }
        builder.addAction(android.R.drawable.ic_media_next, service.getString(R.string.next),
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, service.getString(R.string.stop), stopIntent);

        // The compact view shows previous, play or pause, and next; stop appears only when the
        // notification is expanded.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(service.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));

        return builder.build();
    }
}

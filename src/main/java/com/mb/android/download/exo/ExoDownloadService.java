/*
 * Foreground service that runs the shared DownloadManager. It builds the ongoing progress
 * notification only from downloads whose label is not blank. A listener, added in onCreate and
 * removed in onDestroy, posts a separate completed or failed notification for each labelled
 * download. Scheduling goes through WorkManager on API 21 and above. Every rebuild of the progress
 * notification also makes the tracker broadcast progress.
 */
package com.mb.android.download.exo;

import android.app.Notification;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;
import androidx.media3.exoplayer.workmanager.WorkManagerScheduler;

import com.mb.android.MainApp;
import com.mb.android.R;
import com.mb.android.download.DownloadNotificationHelper;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class ExoDownloadService extends DownloadService {
    private static final String CHANNEL_ID = "download_channel";
    private static final int FOREGROUND_NOTIFICATION_ID = 413;
    /**
     * Per-item notifications use ids above the foreground id, so they never replace the progress
     * notification.
     */
    private static int nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1;

    private DownloadNotificationHelper notificationHelper;

    private DownloadManager downloadManager;
    private ExoDownloadTracker downloadTracker;

    private ILogger logger;
    private static final String WORK_NAME = "emby_download_work";

    /**
     * Creates a DownloadService.
     */
    public ExoDownloadService() {
        // A description resource of 0 gives the channel no description.
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                CHANNEL_ID,
                R.string.download_notification_channel_name,
                /* channelDescriptionResourceId= */ 0);
        // Ids restart at 414 each time the service is constructed.
        nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger = AppLogger.getLogger(getApplicationContext());
        logger.Info("ExoDownloadService.onCreate");

        // The listener is added after super.onCreate, and the matching removal in onDestroy keeps
        // it from outliving the service.
        getDownloadManager().addListener(downloadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logger.Info("ExoDownloadService.onDestroy");


        // If downloads are paused when the service goes away, the current progress notification is
        // posted again under the foreground id, so the paused items stay visible.
        if (getDownloadManager().getDownloadsPaused()) {
            Notification notification =
                    getForegroundNotification(getDownloadManager().getCurrentDownloads(), 0);
            NotificationUtil.setNotification(this, FOREGROUND_NOTIFICATION_ID, notification);
        }

        getDownloadManager().removeListener(downloadListener);
    }

    private DownloadNotificationHelper getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new DownloadNotificationHelper(this, getDownloadManager(), CHANNEL_ID);
        }
        return notificationHelper;
    }

    @Override
    protected DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            // This is the same manager ExoDownloadManager queues into, so the service runs exactly
            // those requests.
            downloadManager = ((MainApp) getApplication()).getExoDownloadHelper().getDownloadManager();
        }

        return downloadManager;
    }

    private ExoDownloadTracker getDownloadTracker() {
        if (downloadTracker == null) {
            downloadTracker = ((MainApp) getApplication()).getExoDownloadHelper().getDownloadTracker();
        }

        return downloadTracker;
    }

    @Override
    protected @Nullable Scheduler getScheduler() {
        // Below API 21 no scheduler is returned, so requirement-based restarts are not scheduled.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new WorkManagerScheduler(this, WORK_NAME) : null;
    }

    @Override
    protected Notification getForegroundNotification(
            List<Download> downloads, int notMetRequirements) {

        // This is a side effect: progress is broadcast whenever the base class refreshes the
        // notification.
        getDownloadTracker().reportProgress();

        StringBuilder stringBuilder = new StringBuilder();
        List<Download> filteredDownloads = new ArrayList<>();
        for (Download download : downloads) {
            String downloadLabel = Util.fromUtf8Bytes(download.request.data);
            // For example, labels "A", "" and "B" yield the message "A\nB\n" and two downloads for
            // the progress bar.
            if (downloadLabel.trim().isEmpty()) {
                continue;
            }

            filteredDownloads.add(download);
            stringBuilder.append(downloadLabel).append('\n');
        }

        String message = stringBuilder.toString();

        return getNotificationHelper()
                .buildProgressNotification(
                        R.drawable.icon_white,
                        /* contentIntent= */ null,
                        message,
                        filteredDownloads);
    }

    private final DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, @Nullable Exception exception) {
            // Only finished downloads with a non-blank label get their own notification.
            if (download.isTerminalState()) {
                String downloadLabel = Util.fromUtf8Bytes(download.request.data);
                if (downloadLabel.trim().isEmpty()) {
                    return;
                }

                Notification notification;

                if (download.state == Download.STATE_COMPLETED) {
                    notification = getNotificationHelper().buildDownloadCompletedNotification(
                            R.drawable.icon_white,
                            /* contentIntent= */ null,
                            downloadLabel);
                } else if (download.state == Download.STATE_FAILED) {
                    notification = getNotificationHelper().buildDownloadFailedNotification(
                            R.drawable.icon_white,
                            /* contentIntent= */ null,
                            downloadLabel);
                } else {
                    return;
                }

                // Each notification gets a fresh id, so several finished items show side by side
                // instead of replacing each other.
                NotificationUtil.setNotification(ExoDownloadService.this, nextNotificationId++, notification);
            }
        }
    };

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        logger.Info("DownloadService onTimeout() called by system. Calling stopSelf() to terminate gracefully.");
        // stopSelf runs after the base class has handled the timeout.
        stopSelf();
    }
}

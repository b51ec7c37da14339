/*
 * Builds the download notifications and handles their Pause and Resume buttons. The constructor
 * creates two immutable broadcast PendingIntents and registers this same object as a non-exported
 * receiver for those actions. onReceive then forwards taps to ExoDownloadService as foreground
 * pause or resume commands. buildProgressNotification combines a list of downloads into one title,
 * average percentage and byte summary. buildNotification chooses the action button from the
 * download manager's paused state at build time, so the notification must be rebuilt after pausing
 * or resuming to show the other button.
 */
package com.mb.android.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;

import com.mb.android.R;
import com.mb.android.download.exo.ExoDownloadService;
import com.mb.android.media.ResourceHelper;

import java.util.List;
import java.util.Locale;

public class DownloadNotificationHelper extends BroadcastReceiver {

    private static final int REQUEST_CODE = 111;
    private static final int NULL_STRING_ID = 0;

    private final Context context;
    private final String channelId;
    private final DownloadManager downloadManager;
    private final int mNotificationColor;
    private final PendingIntent pauseIntent;
    private final PendingIntent resumeIntent;

    public DownloadNotificationHelper(Context context, DownloadManager downloadManager, String channelId) {

        // Uses the application context, so the registered receiver and the PendingIntents are not
        // tied to the caller's lifetime.
        this.context = context.getApplicationContext();
        this.downloadManager = downloadManager;
        this.channelId = channelId;

        mNotificationColor = ResourceHelper.getThemeColor(this.context, R.attr.colorPrimary, Color.DKGRAY);
        String packageName = this.context.getPackageName();
        Intent pauseIntent =
                new Intent(DownloadService.ACTION_PAUSE_DOWNLOADS).setPackage(packageName);
        Intent resumeIntent =
                new Intent(DownloadService.ACTION_RESUME_DOWNLOADS).setPackage(packageName);

        // Both intents use REQUEST_CODE, but their actions differ, so they are two separate
        // PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier intent with the same action
        // when another helper is constructed.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;

        this.pauseIntent = PendingIntent.getBroadcast(this.context, REQUEST_CODE, pauseIntent, flags);
        this.resumeIntent =
                PendingIntent.getBroadcast(this.context, REQUEST_CODE, resumeIntent, flags);

        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.ACTION_PAUSE_DOWNLOADS);
        filter.addAction(DownloadService.ACTION_RESUME_DOWNLOADS);
        ContextCompat.registerReceiver(this.context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public Notification buildProgressNotification(
            int smallIcon,
            PendingIntent contentIntent,
            @Nullable String message,
            List<Download> downloads) {

        float totalPercentage = 0;
        boolean downloadsRemoving = false;
        boolean downloadsRunning = false;
        int downloadTaskCount = 0;
        boolean allDownloadPercentagesUnknown = true;
        long totalSizeBytes = 0;
        long totalBytesDownloaded = 0;
        boolean haveDownloadedBytes = false;

        for (int i = 0; i < downloads.size(); i++) {
            Download download = downloads.get(i);
            if (download.state == Download.STATE_REMOVING) {
                downloadsRemoving = true;

            } else {

                // A queued download counts as a task only while the manager is paused. Otherwise a
                // queued download is ignored, like completed or failed ones.
                boolean isQueuedWhilePaused = downloadManager.getDownloadsPaused()
                        && download.state == Download.STATE_QUEUED;

                if (download.state == Download.STATE_RESTARTING
                        || download.state == Download.STATE_DOWNLOADING
                        || isQueuedWhilePaused) {
                    // The download is running, or waiting while downloads are paused.
                    downloadTaskCount++;
                    float downloadPercentage = download.getPercentDownloaded();
                    // Downloads with an unknown percentage still count in downloadTaskCount, so
                    // they pull the average down. For example, 40% and unknown gives 40 / 2 = 20.
                    if (downloadPercentage != C.PERCENTAGE_UNSET) {
                        allDownloadPercentagesUnknown = false;
                        totalPercentage += downloadPercentage;
                    }

                    float contentLength = download.contentLength;
                    // Downloads of unknown length add nothing to the size total, so the "of"
                    // figure can be less than the real total.
                    if (contentLength != C.LENGTH_UNSET) {
                        totalSizeBytes += contentLength;
                    }
                    totalBytesDownloaded += download.getBytesDownloaded();
                    haveDownloadedBytes = haveDownloadedBytes || totalBytesDownloaded > 0;

                    downloadsRunning = true;
                }
            }
        }

        String title = null;
        int progress = 0;
        boolean indeterminate = true;
        if (downloadsRunning) {
            title = String.format(Locale.US, "Downloading %d %s", downloadTaskCount, (downloadTaskCount > 1 ? "items" : "item"));
            progress = (int) (totalPercentage / downloadTaskCount);
            // The bar is indeterminate only when no running download reports a percentage but some
            // bytes have arrived. With no running downloads, it keeps the defaults of progress 0
            // and indeterminate.
            indeterminate = allDownloadPercentagesUnknown && haveDownloadedBytes;
            // Megabytes here are decimal and truncated. With an empty message, progress 20,
            // 1500000 bytes downloaded and 5000000 total, the text is "20% (1 MB/5 MB)".
            message =
                    (message == null ? "" : message)
                            + progress
                            + "%"
                            + " ("
                            + (int) (totalBytesDownloaded / 1000000)
                            + " MB"
                            + "/"
                            + (int) (totalSizeBytes / 1000000)
                            + " MB)";

        } else if (downloadsRemoving) {
            // When nothing is running or removing, the title stays null and the notification has
            // no title.
            title = "Removing Downloads";
        }
        return buildNotification(
                smallIcon,
                contentIntent,
                message,
                title,
                /* maxProgress= */ 100,
                progress,
                indeterminate,
                /* ongoing= */ !downloadManager.getDownloadsPaused(),
                /* showWhen= */ false);
    }

    public Notification buildDownloadCompletedNotification(
            int smallIcon, PendingIntent contentIntent, @Nullable String message) {
        return buildEndStateNotification(
                smallIcon, contentIntent, message, R.string.download_completed);
    }

    public Notification buildDownloadFailedNotification(
            int smallIcon, PendingIntent contentIntent, @Nullable String message) {
        return buildEndStateNotification(
                smallIcon, contentIntent, message, R.string.download_failed);
    }

    /**
     * Completed and failed notifications differ only in their title resource. NULL_STRING_ID (0)
     * means no title. They are dismissable and show their timestamp.
     */
    private Notification buildEndStateNotification(
            int smallIcon, PendingIntent contentIntent, @Nullable String message, int titleStringId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        return builder.setSmallIcon(smallIcon)
                .setContentTitle(titleStringId == NULL_STRING_ID ? null : context.getResources().getString(titleStringId))
                .setContentIntent(contentIntent)
                .setColor(mNotificationColor)
                .setContentText(message)
                .setOngoing(false)
                .setShowWhen(true)
                .build();
    }

    private Notification buildNotification(
            int smallIcon,
            PendingIntent contentIntent,
            @Nullable String message,
            @Nullable String titleString,
            int maxProgress,
            int currentProgress,
            boolean indeterminateProgress,
            boolean ongoing,
            boolean showWhen) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setSmallIcon(smallIcon)
                .setContentTitle(titleString)
                .setContentIntent(contentIntent)
                .setColor(mNotificationColor)
                .setStyle(message == null ? null : new NotificationCompat.BigTextStyle().bigText(message))
                .setProgress(maxProgress, currentProgress, indeterminateProgress)
                .setOngoing(ongoing)
                .setShowWhen(showWhen);
        // The button always offers the opposite of the current state: Resume while paused, Pause
        // while running.
        if (downloadManager.getDownloadsPaused()) {
            builder.addAction(0, "Resume",
                    resumeIntent);
        } else {
            builder.addAction(0, "Pause", pauseIntent);
        }
        return builder.build();
    }

    /**
     * Receives only the two actions registered in the constructor, which the notification buttons
     * send. Any other action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadService.ACTION_PAUSE_DOWNLOADS.equals(action)) {
            DownloadService.sendPauseDownloads(context, ExoDownloadService.class, /* foreground= */ true);
        } else if (DownloadService.ACTION_RESUME_DOWNLOADS.equals(action)) {
            DownloadService.sendResumeDownloads(context, ExoDownloadService.class, /* foreground= */ true);
        }
    }
}

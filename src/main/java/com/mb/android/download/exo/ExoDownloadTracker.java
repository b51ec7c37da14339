/*
 * Listens to the DownloadManager and keeps two maps keyed by request id. One holds labelled
 * downloads that are running or waiting, the other holds labelled ones finished since the current
 * batch began. Every change recomputes an averaged percentage and, when progress reporting is
 * enabled, broadcasts a JavaScript call through LocalBroadcastManager. On a terminal state it
 * updates the local sync records on a background thread. Success completes the media store entry
 * and reports the transfer to the server. Failure removes the entry and marks the item failed. The
 * maps are touched both by listener callbacks and by reportProgress, which the download service
 * also calls.
 */
package com.mb.android.download.exo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;

import com.mb.android.MainApp;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.logging.AppLogger;
import com.mb.android.media.MediaService;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.SyncJobStatus;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.LocalItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ExoDownloadTracker implements DownloadManager.Listener {

    private final Context context;
    private final ILogger logger;
    private final AndroidLocalDatabase localDatabase;
    private final AndroidFileRepository fileRepository;

    /**
     * These maps hold only labelled downloads, the ones checkIsBackgroundDownload rejects as
     * background. Entries are replaced on each update, so they always hold the latest Download
     * snapshot.
     */
    private final HashMap<String, Download> activeDownloads =
            new HashMap<>();
    private final HashMap<String, Download> completedDownloads =
            new HashMap<>();

    private ConnectionManager connectionManager() {
        return ((MainApp) context.getApplicationContext()).getConnectionManager();
    }

    public ExoDownloadTracker(Context context, DownloadManager downloadManager) {
        super();
        this.context = context;
        logger = AppLogger.getLogger(context);
        localDatabase = new AndroidLocalDatabase(context, logger);
        fileRepository = new AndroidFileRepository(context, logger);

        // Constructing the tracker is enough to start receiving events.
        downloadManager.addListener(this);
    }

    @Override
    public void onDownloadChanged(
            DownloadManager downloadManager, Download download, @Nullable Exception finalException) {

        if (download.isTerminalState()) {
            // The label is null when the request carries no data.
            final String requestLabel = download.request.data != null ? Util.fromUtf8Bytes(download.request.data) : null;

            if (download.state == Download.STATE_FAILED) {
                onDownloadFailed(downloadManager, download);
            } else {
                // Empty labels and the "..." placeholder skip the success handling, the database
                // and server updates.
                if (requestLabel != null && requestLabel.length() != 0 && !requestLabel.equalsIgnoreCase("...")) {
                    onSuccessfulDownload(download);
                } else if (!checkIsBackgroundDownload(download)) {
                    // The placeholder still moves from the active to the completed downloads.
                    activeDownloads.remove(download.request.id);
                    completedDownloads.put(download.request.id, download);
                    reportProgress();
                }
            }
        } else {
            if (!checkIsBackgroundDownload(download)) {
                // Each non-terminal update overwrites the entry, so the average uses the latest
                // percentage.
                activeDownloads.put(download.request.id, download);
                reportProgress();
            }
        }
    }

    private void onSuccessfulDownload(Download download) {
        activeDownloads.remove(download.request.id);
        if (!checkIsBackgroundDownload(download)) {
            // A background download is only dropped from the active map, while a labelled one
            // moves to completed so it keeps counting as 100% in the current batch.
            completedDownloads.put(download.request.id, download);
        }

        reportProgress();

        // The database, media store and server work runs off the listener's thread.
        AsyncTask.execute(() -> {

            LocalItem localItem = getLocalItem(download);
            if (localItem == null) {
                return;
            }

            fileRepository.finishMediaStoreInsert(context, localItem.LocalPath);

            // The item is marked Completed only after the server acknowledges the transfer, and
            // CompletedWithError if that report fails.
            connectionManager().getApiClient(localItem.ServerId)
                    .reportSyncJobItemTransferred(localItem.SyncJobItemId, new Response<String>() {
                        @Override
                        public void onResponse(String jobItemId) {

                            localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.Completed);
                        }

                        @Override
                        public void onError(Exception ex) {

                            localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.CompletedWithError);
                        }
                    });
        });
    }

    private void onDownloadFailed(DownloadManager downloadManager, Download download) {
        activeDownloads.remove(download.request.id);

        reportProgress();

        // A failed download is removed from the manager after its progress entry is cleared.
        downloadManager.removeDownload(download.request.id);

        AsyncTask.execute(() -> {
            LocalItem localItem = getLocalItem(download);
            if (localItem == null) {
                return;
            }

            fileRepository.removeMediaStoreInsert(context, localItem.LocalPath);
            localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.Failed);
        });
    }

    private LocalItem getLocalItem(Download download) {
        try {
            // A numeric request id is read as a local item id. Any other id falls back to a lookup
            // by customCacheKey, the local path set when the download was queued.
            int id = Integer.parseInt(download.request.id);
            return localDatabase.getLocalItem(id);
        } catch (NumberFormatException e) {
            return localDatabase.getLocalItemWithLocalPath(download.request.customCacheKey);
        }
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        activeDownloads.remove(download.request.id);
        completedDownloads.remove(download.request.id);

        reportProgress();
    }

    @Override
    public void onIdle(DownloadManager downloadManager) {
        // When the manager goes idle, both maps are cleared, so the counts start from zero.
        activeDownloads.clear();
        completedDownloads.clear();

        reportProgress();
    }

    @Override
    public void onInitialized(DownloadManager downloadManager) {
        DownloadIndex downloadIndex = downloadManager.getDownloadIndex();
        DownloadCursor cursor;
        try {
            // Running and waiting downloads are rebuilt from the persisted index at startup.
            // Completed, failed and removing ones are left out.
            cursor = downloadIndex.getDownloads(Download.STATE_DOWNLOADING,
                    Download.STATE_QUEUED, Download.STATE_STOPPED, Download.STATE_RESTARTING);
        } catch (IOException e) {
            logger.ErrorException("Failed to get download cursor for reportProgress", e);
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                Download download = cursor.getDownload();
                if (!checkIsBackgroundDownload(download)) {
                    activeDownloads.put(download.request.id, download);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        reportProgress();
    }

    private boolean checkIsBackgroundDownload(Download download) {
        String requestLabel = Util.fromUtf8Bytes(download.request.data);
        // An empty label marks a background download.
        return requestLabel.isEmpty();
    }

    public void reportProgress() {
        AppSettings appSettings = new AppSettings(context);
        if (!appSettings.getDownloadProgressEnabled()) {
            return;
        }

        float downloadProgress = 0;
        ArrayList<Download> exoDownloadList = new ArrayList<>();
        //activeDownloads contains both inProgress and waiting download, completed download will be in completedDownloads
        exoDownloadList.addAll(activeDownloads.values());
        exoDownloadList.addAll(completedDownloads.values());

        for (Download download : exoDownloadList) {
            float downloadProgressPercent = download.getPercentDownloaded();
            // A download with an unknown percentage adds 0 but still counts in the divisor. For
            // example, 40%, unset and 100% average to 140 / 3 ≈ 46.67.
            if (downloadProgressPercent != C.PERCENTAGE_UNSET) {
                downloadProgress += downloadProgressPercent;
            }
        }

        // The size check avoids dividing by zero when nothing is tracked.
        if (!exoDownloadList.isEmpty()) {
            downloadProgress /= exoDownloadList.size();
        }

        // Locale.ROOT keeps '.' as the decimal separator so the generated JavaScript stays valid
        String progressScript = String.format(Locale.ROOT, "if(window.LocalSync){window.LocalSync.onProgress(%d,%d,%f);}", exoDownloadList.size(), completedDownloads.size(), downloadProgress);
        Intent intent = new Intent(MediaService.ACTION_SEND_MESSAGE);
        intent.putExtra("message", progressScript);

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

        // Once nothing is active, the completed entries are dropped after this report, so the next
        // batch starts with a completed count of 0.
        if (activeDownloads.isEmpty()) {
            completedDownloads.clear();
        }
    }
}

/*
 * Extends the local item store so that deleting an item also removes its ExoPlayer download. The
 * download is keyed by the item's numeric Id written as a string. The constructor takes the
 * DownloadManager and its index from the application's download helper, then runs a stale-download
 * sweep once per process. The sweep reads completed and failed downloads from the index and, on a
 * background task, removes any whose local item no longer exists or whose target file is gone. In
 * every delete path the download is removed before the database row.
 */
package com.mb.android.sync.data.database;

import android.content.Context;
import android.os.AsyncTask;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.mb.android.MainApp;
import com.mb.android.model.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExoAwareLocalDatabase extends AndroidLocalDatabase {

    private final DownloadManager downloadManager;
    private final DownloadIndex exoDownloadIndex;
    /**
     * Static, so only the first instance runs the stale sweep; later constructions skip it.
     */
    private static boolean removedStaleDownloads = false;

    public ExoAwareLocalDatabase(Context context, ILogger logger) {
        super(context, logger);

        downloadManager = ((MainApp) context.getApplicationContext())
                .getExoDownloadHelper()
                .getDownloadManager();
        exoDownloadIndex = downloadManager.getDownloadIndex();

        // Runs last, after both fields are set, because the sweep reads exoDownloadIndex and
        // deletes through downloadManager.
        removeStaleExoDownloads();
    }

    @Override
    public void deleteLocalItem(LocalItem item) {
        // The download is removed first; a failure there is only logged, and the row is still
        // deleted.
        deleteExoDownload(item);

        super.deleteLocalItem(item);
    }

    @Override
    public List<LocalItem> deleteLocalItemsAndContainers(String serverId, List<LocalItem> localItemsToDelete) {
        for (LocalItem localItem : localItemsToDelete) {
            deleteExoDownload(localItem);
        }

        return super.deleteLocalItemsAndContainers(serverId, localItemsToDelete);
    }

    @Override
    public void deleteLocalItem(String serverId, String itemId) {
        // The row is read before deletion because its Id, not itemId, is the download key; if no
        // row is found, only the database delete runs.
        var item = super.getLocalItem(serverId, itemId);

        if (item != null)
            deleteExoDownload(item);

        super.deleteLocalItem(serverId, itemId);
    }

    private void deleteExoDownload(LocalItem item) {
        deleteExoDownload(String.valueOf(item.Id));
    }

    private void deleteExoDownload(String id) {
        if (downloadManager != null) {
            try {
                downloadManager.removeDownload(id);
            } catch (Exception e) {
                logger.ErrorException("Failed to remove ExoPlayer download", e);
            }
        }
    }

    private void removeStaleExoDownloads() {
        if (removedStaleDownloads || exoDownloadIndex == null) {
            return;
        }

        // Set before the query, so an IOException below does not lead to a second attempt on a
        // later construction.
        removedStaleDownloads = true;

        DownloadCursor downloads;
        try {
            downloads = exoDownloadIndex.getDownloads(Download.STATE_COMPLETED, Download.STATE_FAILED);
        } catch (IOException e) {
            logger.ErrorException("Error remove stale ExoPlayer downloads", e);
            return;
        }

        // An empty cursor returns early, and no background task is scheduled.
        if (!downloads.moveToFirst()) {
            downloads.close();
            return;
        }

        ArrayList<String> deleteIds = new ArrayList<>();
        // The cursor walk and file checks run off the calling thread; moveToFirst above has
        // already placed the cursor on the first row.
        AsyncTask.execute(() -> {
            do {
                DownloadRequest downloadRequest = downloads.getDownload().request;
                var targetFilePath = downloadRequest.customCacheKey;
                // Downloads with no custom cache key are left alone; continue in a do-while jumps
                // to moveToNext, so the walk still advances.
                if (targetFilePath == null) {
                    continue;
                }

                var itemId = downloadRequest.id;

                // check if item should not exist
                if (!itemId.contains("http")) {
                    try {
                        var downloadItemId = Long.parseLong(itemId);
                        var downloadShouldExist = super.getLocalItemExists(downloadItemId);
                        if (!downloadShouldExist) {
                            logger.Debug("ExoAwareLocalDatabase: Local item with ID %s does not exist. Removing from download cache...", downloadItemId);
                            deleteIds.add(itemId);
                            continue;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }

                // Reached by kept items and by ids the check above skipped; e.g. a completed
                // download whose cache-key path was deleted is queued for removal.
                var fileExistOnDevice = new File(targetFilePath).exists();
                if (!fileExistOnDevice) {
                    logger.Debug("ExoAwareLocalDatabase: Missing file at %s. Removing from download cache...", targetFilePath);
                    deleteIds.add(itemId);
                }
            }
            while (downloads.moveToNext());
            downloads.close();

            // Removals are issued only after the whole cursor walk has finished.
            for (var deleteId : deleteIds) {
                deleteExoDownload(deleteId);
            }
        });
    }
}

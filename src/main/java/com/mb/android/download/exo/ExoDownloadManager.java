/*
 * Entry point called from JavaScript that turns a URL and a local path into a DownloadRequest and
 * hands it to ExoDownloadService. The local path becomes the media item's custom cache key. The
 * shared DownloadManager comes lazily from the application's ExoDownloadHelper. Before each
 * download is queued, the Wi-Fi-only setting is applied as a network requirement and paused
 * downloads are resumed. queueDownload returns a ManagerDownloadInfo read from the download index,
 * or built from a placeholder when the index does not yet hold the request.
 */
package com.mb.android.download.exo;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Requirements;

import com.mb.android.MainApp;
import com.mb.android.download.ManagerDownloadInfo;
import com.mb.android.download.ManagerDownloadInfoList;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;

import java.io.IOException;
import java.util.List;

public class ExoDownloadManager {

    private final ILogger Logger;
    private ExoDownloadHelper exoDownloadHelper;
    private final Context context;

    public ExoDownloadManager(Context context, ILogger logger) {
        this.context = context;

        Logger = logger;
    }

    private AppSettings syncSettings() {
        return new AppSettings(context);
    }

    private DownloadManager downloadManager() {
        return exoDownloadHelper().getDownloadManager();
    }

    private ExoDownloadHelper exoDownloadHelper() {
        if (exoDownloadHelper == null) {
            // The helper is taken from the application object, so every caller shares one
            // DownloadManager.
            exoDownloadHelper = ((MainApp) context.getApplicationContext()).getExoDownloadHelper();
        }

        return exoDownloadHelper;
    }

    @JavascriptInterface
    public void queueInternalDownload(String url, String downloadPath) {

        try {
            Logger.Info("AndroidDownloadManager.queueInternalDownload %s", downloadPath);
            Uri downloadUri = Uri.parse(url);

            // No label data is attached, so this download has no item name for notifications or
            // progress tracking.
            DownloadRequest downloadRequest = getDownloadHelper(downloadUri, downloadPath).getDownloadRequest(null);

            setDownloadSettings();
            DownloadService.sendAddDownload(context, ExoDownloadService.class, downloadRequest, false);

        } catch (Exception ex) {
            Logger.ErrorException("Error in queueInternalDownload", ex);
            // The exception is rethrown after logging, so the JavaScript caller still sees the
            // failure.
            throw ex;
        }
    }

    @JavascriptInterface
    public ManagerDownloadInfo queueDownload(String url, String downloadPath, String itemName, boolean monitorSyncProgress, String transientTag) {
        return queueDownload(url, downloadPath, null, itemName, monitorSyncProgress, transientTag);
    }

    public ManagerDownloadInfo queueDownload(String url, String downloadPath, String requestId, String itemName, boolean monitorSyncProgress, String transientTag) {

        try {
            Logger.Info("AndroidDownloadManager.queueDownload %s", downloadPath);
            Uri downloadUri = Uri.parse(url);

            if (itemName == null || itemName.length() == 0) {
                // With monitorSyncProgress on and an empty name, the label becomes "..." so it is
                // not blank. The tracker skips its success handling for that exact label.
                itemName = "...";
            }

            byte[] data = null;
            // Only monitored downloads carry a label. The service and the tracker skip unlabelled
            // downloads in notifications and progress.
            if (monitorSyncProgress) {
                data = Util.getUtf8Bytes(itemName);
            }

            DownloadRequest downloadRequest;
            DownloadHelper downloadHelper = getDownloadHelper(downloadUri, downloadPath);

            // Without a requestId the helper chooses the id. The tracker turns a numeric id into a
            // local item id and otherwise looks the item up by the cache key, which is
            // downloadPath.
            if (requestId == null) {
                downloadRequest = downloadHelper.getDownloadRequest(data);
            } else {
                downloadRequest = downloadHelper.getDownloadRequest(requestId, data);
            }

            Logger.Info("DownloadManager.Request %s", downloadUri.toString());

            setDownloadSettings();
            // The add is delivered to the service asynchronously, so the index may not contain the
            // request right after this call.
            DownloadService.sendAddDownload(context, ExoDownloadService.class, downloadRequest, false);

            DownloadIndex downloadIndex = downloadManager().getDownloadIndex();
            Download download = null;

            try {
                download = downloadIndex.getDownload(downloadRequest.id);
            } catch (IOException e) {
                Logger.ErrorException("Error retrieving download", e);
            }

            if (download == null) {
                long currentTime = System.currentTimeMillis();
                download = new Download(downloadRequest, Download.STATE_QUEUED, currentTime, currentTime, C.LENGTH_UNSET, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE);
            }

            return ManagerDownloadInfo.fromExoDownload(download);

        } catch (Exception ex) {
            Logger.ErrorException("Error in queueDownload", ex);
            throw ex;
        }
    }

    @JavascriptInterface
    public ManagerDownloadInfoList getCurrentDownloads() {

        List<Download> downloads = downloadManager().getCurrentDownloads();

        ManagerDownloadInfoList list = new ManagerDownloadInfoList();
        for (Download downloadItem : downloads) {
            list.add(ManagerDownloadInfo.fromExoDownload(downloadItem));
        }

        return list;
    }

    private void setDownloadSettings() {
        AppSettings appSettings = syncSettings();

        DownloadManager downloadManager = downloadManager();
        // Downloads wait for a network, an unmetered one when Wi-Fi-only is enabled.
        int requirementsNetworkType = appSettings.getSyncOnlyOnWifi() ? Requirements.NETWORK_UNMETERED : Requirements.NETWORK;

        downloadManager.setRequirements(new Requirements(requirementsNetworkType));

        // Queuing always resumes a paused manager, so a new request is not left waiting behind an
        // earlier pause.
        if (downloadManager.getDownloadsPaused()) {
            downloadManager.resumeDownloads();
        }
    }

    private DownloadHelper getDownloadHelper(Uri uri, String downloadPath) {
        // Keying the cache by downloadPath makes cached data addressable by the item's local path
        // instead of its URL.
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setCustomCacheKey(downloadPath).build();
        return DownloadHelper.forMediaItem(context, mediaItem);
    }
}

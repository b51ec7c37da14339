/*
 * Builds and holds one shared set of download objects. These are a database provider, a
 * SimpleCache in its own folder of the files directory capped by a 50 MiB CustomCacheEvictor, and
 * a DownloadManager that fetches over OkHttp through that cache and writes each download to its
 * local path, together with the tracker listening to it.
 * getDownloadManager and getDownloadTracker both go through the synchronized initDownloadManager,
 * so the manager and tracker are created together exactly once. The cache and database provider
 * are created on first use and reused by everything built after them. A static helper turns a
 * download state and failure reason into text for JavaScript callers.
 */
package com.mb.android.download.exo;

import android.content.Context;
import android.webkit.JavascriptInterface;

import androidx.media3.common.util.Util;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.ExoDatabaseProvider;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;

import java.io.File;

import okhttp3.OkHttpClient;

public class ExoDownloadHelper {

    private final Context context;
    private String userAgent;
    private DatabaseProvider databaseProvider;
    private SimpleCache downloadCache;
    private final OkHttpClient okHttpClient;

    private DownloadManager downloadManager;
    private ExoDownloadTracker downloadTracker;

    public ExoDownloadHelper(Context context, OkHttpClient okHttpClient) {
        this.context = context;
        this.okHttpClient = okHttpClient;

        // Computed once and applied to every HTTP data source this helper builds.
        userAgent = Util.getUserAgent(context, "Emby");
    }

    public DownloadManager getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    ExoDownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

    public Cache getDownloadCache() {
        if (downloadCache == null) {
            // SimpleCache will not open a folder that is already locked; stock media3 releases a
            // folder's lock only through the instance holding it, which is this helper's.
            // 50 * 1024 * 1024 is 52,428,800 bytes. The cache's folder is its own: SimpleCache
            // deletes the files there that are not its spans.
            downloadCache = new SimpleCache(
                    new File(context.getFilesDir(), "exocache"),
                    new CustomCacheEvictor(context, 50 * 1024 * 1024),
                    getDatabaseProvider()
            );
        }

        return downloadCache;
    }

    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(context);
        }

        return databaseProvider;
    }

    /**
     * Returns a {@link HttpDataSource.Factory}.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new OkHttpDataSource.Factory(okHttpClient).setUserAgent(userAgent);
    }

    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            // The download index and the cache share one database provider.
            DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());
            // Reads go through the same cache instance that getDownloadCache returns, keyed by
            // each request's custom cache key when it has one.
            CacheDataSource.Factory cacheDataSourceFactory =
                    new CacheDataSource.Factory()
                            .setCache(getDownloadCache())
                            .setUpstreamDataSourceFactory(buildHttpDataSourceFactory())
                            // The entire resource is written as one file at its cache key, the
                            // item's local path.
                            .setCacheWriteDataSinkFactory(LocalPathDataSink::new)
                            .setCacheKeyFactory(CacheKeyFactory.DEFAULT);
            // Downloads of every request are fetched through the cache-backed factory above.
            downloadManager = new DownloadManager(
                    context,
                    downloadIndex, new DefaultDownloaderFactory(cacheDataSourceFactory));

            // The tracker registers itself as a listener in its constructor, so it receives every
            // event from this manager from the start.
            downloadTracker = new ExoDownloadTracker(context, downloadManager);
        }
    }

    @JavascriptInterface
    public static String backgroundTransferStatusToString(
            @Download.State int state, int failureReason) {
        String stateString = getStatusString(state);
        String failureString = getReasonString(state, failureReason);
        // For example, STATE_FAILED with FAILURE_REASON_UNKNOWN gives "Failed -
        // FAILURE_REASON_UNKNOWN", and STATE_QUEUED gives "Queued" with no suffix.
        return stateString + (failureString.length() > 0 ? " - " + failureString : failureString);
    }

    private static String getStatusString(@Download.State int state) {
        switch (state) {
            case Download.STATE_QUEUED:
                return "Queued";
            case Download.STATE_STOPPED:
                return "Stopped";
            case Download.STATE_DOWNLOADING:
                return "Downloading";
            case Download.STATE_FAILED:
                return "Failed";
            case Download.STATE_REMOVING:
                return "Removing";
            case Download.STATE_RESTARTING:
                return "Restarting";
            case Download.STATE_COMPLETED:
                return "Completed";
            default:
                return "Unknown";
        }
    }

    private static String getReasonString(@Download.State int state, int failureReason) {
        // A failure reason is only reported for failed downloads. Every other reason, including
        // none, yields an empty string, so no suffix is added.
        if (state != Download.STATE_FAILED) {
            return "";
        }
        switch (failureReason) {
            case Download.FAILURE_REASON_NONE:
                return "";
            case Download.FAILURE_REASON_UNKNOWN:
                return "FAILURE_REASON_UNKNOWN";
            default:
                return "";
        }
    }
}

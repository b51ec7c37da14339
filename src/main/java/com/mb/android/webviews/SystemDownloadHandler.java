/*
 * Hands web downloads to the Android DownloadManager, which saves them under the public Downloads
 * folder, and logs how they end. download checks the URL and builds a PendingDownload. Before
 * Android Q, without storage write permission, it parks the request in pending and asks for
 * permission once; the host activity must then pass the answer to onPermissionResult, which
 * enqueues or drops the parked requests. enqueue registers the completion receiver on first use,
 * picks a free filename, and records the download id and reserved name. The receiver frees that
 * name and logs the result on a worker thread, and release unregisters it and clears all state.
 */
package com.mb.android.webviews;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mb.android.model.logging.ILogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SystemDownloadHandler {
    private final Activity activity;
    private final ILogger logger;
    /**
     * Request code passed to requestPermissions; the activity uses it to route the permission
     * answer back to onPermissionResult.
     */
    private final int permissionRequestCode;

    /**
     * Downloads waiting for the storage permission answer; emptied by onPermissionResult, by a
     * failure in download and by release.
     */
    private final ArrayList<PendingDownload> pending = new ArrayList<>();
    /**
     * Maps each DownloadManager id this handler queued to its chosen filename, so the completion
     * receiver can ignore other ids and free the right name.
     */
    private final Map<Long, String> queuedDownloads = new HashMap<>();
    /**
     * Names already queued but possibly not yet on disk, so two downloads started before either
     * finishes cannot pick the same file.
     */
    private final Set<String> reservedFilenames = new HashSet<>();

    /**
     * Set while a permission request is open, so further downloads join pending instead of asking
     * again.
     */
    private boolean requestingPermission;
    /**
     * Guards against registering the completion receiver twice and against unregistering it when
     * it was never registered, which would throw.
     */
    private boolean receiverRegistered;

    public SystemDownloadHandler(Activity activity, ILogger logger, int permissionRequestCode) {
        this.activity = activity;
        this.logger = logger;
        this.permissionRequestCode = permissionRequestCode;
    }

    public void download(String url, String filename, String userAgent,
                         String contentDisposition, String mimeType, String referer) {
        try {
            // A null url becomes a null uri and falls into the rejection branch below.
            Uri uri = url == null ? null : Uri.parse(url);
            if (uri == null
                    || (!"http".equalsIgnoreCase(uri.getScheme())
                    && !"https".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null) {
                Toast.makeText(
                        activity,
                        "Only HTTP and HTTPS downloads are supported.",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            PendingDownload download = new PendingDownload();
            download.uri = uri;
            // An empty or null filename is replaced by one guessed from the URL,
            // Content-Disposition and MIME type, and either way the result is stripped of any
            // path.
            download.filename = sanitizeFilename(
                    filename == null || filename.isEmpty()
                            ? URLUtil.guessFileName(url, contentDisposition, mimeType)
                            : filename
            );
            download.mimeType = mimeType;
            download.userAgent = userAgent;
            download.referer = referer;

            // Only releases before Q need WRITE_EXTERNAL_STORAGE here; from Q onward the request
            // goes straight to enqueue.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
                pending.add(download);
                // A second download during an open request is only added to pending, so it rides
                // on the first request's answer.
                if (!requestingPermission) {
                    requestingPermission = true;
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionRequestCode
                    );
                }
                return;
            }

            enqueue(download);
        } catch (Exception e) {
            // Dropping pending and the flag keeps a failed call from leaving later downloads
            // waiting on a permission answer that may never come.
            pending.clear();
            requestingPermission = false;
            failed(e);
        }
    }

    public void onPermissionResult(boolean granted) {
        requestingPermission = false;
        // Copies and clears first, so pending is already empty while the parked downloads are
        // being enqueued.
        ArrayList<PendingDownload> downloads = new ArrayList<>(pending);
        pending.clear();

        if (!granted) {
            // The toast appears only if some download was actually waiting.
            if (!downloads.isEmpty()) {
                Toast.makeText(
                        activity,
                        "Storage permission is required to download files.",
                        Toast.LENGTH_LONG
                ).show();
            }
            return;
        }

        for (PendingDownload download : downloads) {
            enqueue(download);
        }
    }

    private void enqueue(PendingDownload download) {
        try {
            DownloadManager downloadManager =
                    (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                throw new IllegalStateException("System DownloadManager is unavailable.");
            }

            // Registration happens lazily on the first enqueue; after release it would register
            // again here.
            if (!receiverRegistered) {
                ContextCompat.registerReceiver(
                        activity,
                        completionReceiver,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                        ContextCompat.RECEIVER_EXPORTED
                );
                receiverRegistered = true;
            }

            File downloadDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
            );
            // A name counts as taken if this handler already reserved it or a file with that name
            // exists in the Downloads folder, since queued files may not exist yet.
            String requestedFilename = availableFilename(
                    download.filename,
                    name -> reservedFilenames.contains(name)
                            || new File(downloadDirectory, name).exists()
            );

            DownloadManager.Request request = new DownloadManager.Request(download.uri);
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    requestedFilename
            );
            request.setTitle(requestedFilename);
            if (download.mimeType != null && !download.mimeType.isEmpty()) {
                request.setMimeType(download.mimeType);
            }
            if (download.userAgent != null && !download.userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", download.userAgent);
            }
            // URLUtil.isNetworkUrl accepts only http or https URLs, so other referer values are
            // not sent.
            if (download.referer != null
                    && URLUtil.isNetworkUrl(download.referer)) {
                request.addRequestHeader("Referer", download.referer);
            }
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            // Media scanning is requested only on releases before Q.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                request.allowScanningByMediaScanner();
            }

            long downloadId = downloadManager.enqueue(request);
            // The name is reserved only after enqueue returns an id; if enqueue throws, nothing is
            // recorded and failed reports it.
            reservedFilenames.add(requestedFilename);
            queuedDownloads.put(downloadId, requestedFilename);
            logger.Info("Queued system download %s", downloadId);
            Toast.makeText(
                    activity,
                    "Download started.",
                    Toast.LENGTH_SHORT
            ).show();
        } catch (Exception e) {
            failed(e);
        }
    }

    /**
     * Existence check used by availableFilename, so the search logic can be tested apart from the
     * filesystem and the reservations.
     */
    interface FilenameExists {
        boolean test(String filename);
    }

    // Appends " (n)" before the extension until the name is not taken.
    static String availableFilename(String requestedFilename, FilenameExists exists) {
        // A dot at index 0 does not count as an extension, so ".profile" becomes ".profile (1)"
        // while "report.pdf" becomes "report (1).pdf", then "report (2).pdf".
        int extensionIndex = requestedFilename.lastIndexOf('.');
        String name = extensionIndex > 0
                ? requestedFilename.substring(0, extensionIndex)
                : requestedFilename;
        String extension = extensionIndex > 0
                ? requestedFilename.substring(extensionIndex)
                : "";
        String filename = requestedFilename;
        int duplicate = 1;

        while (exists.test(filename)) {
            // The counter starts at 1 and goes up by one per clash; the original name is tried
            // first without any suffix.
            filename = name + " (" + duplicate++ + ")" + extension;
        }
        return filename;
    }

    private final BroadcastReceiver completionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }

            // A missing extra gives -1, which is never a key in queuedDownloads, so the broadcast
            // is ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Removing the entry means a repeated broadcast for the same id is ignored, and ids
            // from other apps or from before release never match.
            String requestedFilename = queuedDownloads.remove(downloadId);
            if (requestedFilename == null) {
                return;
            }
            // Frees the name so a later download may reuse it if the file was not kept on disk.
            reservedFilenames.remove(requestedFilename);

            // The DownloadManager query runs on its own thread; it reads only the activity and
            // logger, not the maps.
            new Thread(
                    () -> logResult(downloadId),
                    "DownloadResult"
            ).start();
        }
    };

    /**
     * Looks up one finished download by id and logs its row; a vanished row logs a warning, and
     * any exception is logged by class name only.
     */
    private void logResult(long downloadId) {
        try {
            DownloadManager downloadManager =
                    (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                return;
            }

            try (Cursor cursor = downloadManager.query(
                    new DownloadManager.Query().setFilterById(downloadId)
            )) {
                if (cursor == null || !cursor.moveToFirst()) {
                    logger.Warn("System download %s is no longer in DownloadManager", downloadId);
                    return;
                }

                logDownload(cursor);
            }
        } catch (Exception e) {
            logger.Error("Unable to read system download result (%s)", e.getClass().getSimpleName());
        }
    }

    /**
     * Logs up to ten rows from an unfiltered DownloadManager query on a worker thread, in the
     * order the query returns them.
     */
    public void logRecentDownloads() {
        new Thread(() -> {
            try {
                DownloadManager downloadManager =
                        (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager == null) {
                    logger.Warn("System DownloadManager is unavailable");
                    return;
                }

                try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
                    if (cursor == null || !cursor.moveToFirst()) {
                        logger.Info("No system downloads found for this app");
                        return;
                    }

                    int count = 0;
                    // The first row is logged because moveToFirst succeeded; count is checked
                    // before moveToNext, so the cursor stops after the tenth row.
                    do {
                        logDownload(cursor);
                        count++;
                    } while (count < 10 && cursor.moveToNext());
                }
            } catch (Exception e) {
                logger.Error(
                        "Unable to query recent system downloads (%s)",
                        e.getClass().getSimpleName()
                );
            }
        }, "RecentDownloads").start();
    }

    /**
     * Reads columns by name; getColumnIndexOrThrow throws if a column is missing, and the calling
     * thread's catch logs that.
     */
    private void logDownload(Cursor cursor) {
        long downloadId = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
        );
        int status = cursor.getInt(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
        );
        int reason = cursor.getInt(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
        );
        long downloadedBytes = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
        );
        long totalBytes = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
        );

        logger.Info(
                "System download %s: status=%s, reason=%s, bytes=%s/%s",
                downloadId,
                describeStatus(status),
                reason,
                downloadedBytes,
                totalBytes
        );

        // Failed rows get a readable reason, and successful rows also log the local URI; other
        // statuses get only the summary line above.
        if (status == DownloadManager.STATUS_FAILED) {
            logger.Error(
                    "System download %s failed: %s (reason %s)",
                    downloadId,
                    describeFailure(reason),
                    reason
            );
        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
            String localUri = cursor.getString(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
            );
            logger.Info("System download %s completed: %s", downloadId, localUri);
        }
    }

    /**
     * Maps a status to a short word for logs; an unlisted value such as 42 gives "unknown (42)".
     */
    static String describeStatus(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                return "pending";
            case DownloadManager.STATUS_RUNNING:
                return "running";
            case DownloadManager.STATUS_PAUSED:
                return "paused";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "successful";
            case DownloadManager.STATUS_FAILED:
                return "failed";
            default:
                return "unknown (" + status + ")";
        }
    }

    /**
     * Named DownloadManager error constants get fixed text; other reasons from 400 to 599 are
     * treated as HTTP status codes, so 404 gives "HTTP 404", and anything else gives a generic
     * message.
     */
    static String describeFailure(int reason) {
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "Download cannot be resumed";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "Download storage unavailable";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "Destination file already exists";
            case DownloadManager.ERROR_FILE_ERROR:
                return "Unable to write destination file";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "HTTP connection or data error";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "Insufficient storage space";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "Too many redirects";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "Unsupported HTTP response";
            default:
                if (reason >= 400 && reason < 600) {
                    return "HTTP " + reason;
                }
                return "Unknown download error";
        }
    }

    /**
     * Unregisters the receiver if it was registered and forgets all pending, queued and reserved
     * state; completions that arrive afterwards are no longer seen.
     */
    public void release() {
        if (receiverRegistered) {
            activity.unregisterReceiver(completionReceiver);
        }
        receiverRegistered = false;
        pending.clear();
        queuedDownloads.clear();
        reservedFilenames.clear();
    }

    /**
     * Keeps only the part after the last slash or backslash and replaces control characters with
     * "_"; for example "..\\a\\b.txt" gives "b.txt", and "", "." or ".." gives "download".
     */
    static String sanitizeFilename(String filename) {
        String withoutPath = filename.replace('\\', '/');
        int slash = withoutPath.lastIndexOf('/');
        String name = withoutPath.substring(slash + 1)
                .replaceAll("[\\p{Cntrl}]", "_");
        return name.isEmpty() || ".".equals(name) || "..".equals(name)
                ? "download"
                : name;
    }

    /**
     * Logs only the exception's class name, then tells the user the download did not start.
     */
    private void failed(Exception e) {
        logger.Error(
                "Unable to enqueue system download (%s)",
                e.getClass().getSimpleName()
        );
        Toast.makeText(
                activity,
                "Unable to start download.",
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Holds one request's inputs between download and enqueue, including while it waits in pending
     * for the permission answer.
     */
    private static final class PendingDownload {
        private Uri uri;
        private String filename;
        private String mimeType;
        private String userAgent;
        private String referer;
    }
}

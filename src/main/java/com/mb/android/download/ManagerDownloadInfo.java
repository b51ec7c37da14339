/*
 * Read-only snapshot of a media3 Download whose getters are annotated with JavascriptInterface, so
 * they can be called from JavaScript bridged into a WebView. Instances are created only by
 * fromExoDownload. That factory copies the request URI, turns the custom cache key into a file
 * path, and decodes the request data as the title. It also keeps the Download object, which
 * isTerminalState uses. Fields that fromExoDownload never assigns keep their Java defaults, 0 or
 * null.
 */
package com.mb.android.download;

import android.webkit.JavascriptInterface;

import androidx.media3.exoplayer.offline.Download;

import com.mb.android.download.exo.ExoDownloadHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class ManagerDownloadInfo {
    private int id;
    private String hint;
    private String mediaProviderUri;
    private String mediaType;
    private long bytesDownloaded;
    private int reason;
    private int status;
    private long totalSize;
    private int destination;
    private String localUri;
    private String localFilename;
    private int lastModified;
    private String description;
    private String title;
    private String uri;

    private Download download;

    private ManagerDownloadInfo(){
    }

    @JavascriptInterface
    public int getId() {
        return id;
    }

    @JavascriptInterface
    public String getUri() {
        return uri;
    }

    @JavascriptInterface
    public String getTitle() {
        return title;
    }

    @JavascriptInterface
    public String getDescription(){
        return description;
    }

    @JavascriptInterface
    public int getLastModified() {
        return lastModified;
    }

    @JavascriptInterface
    public String getLocalFilename() {
        return localFilename;
    }

    @JavascriptInterface
    public String getLocalUri() {
        return localUri;
    }

    @JavascriptInterface
    public int getDestination() {
        return destination;
    }

    @JavascriptInterface
    public int getStatus() {
        return status;
    }

    @JavascriptInterface
    public int getReason() {
        return reason;
    }

    @JavascriptInterface
    public long getTotalSize() {
        return totalSize;
    }

    @JavascriptInterface
    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    @JavascriptInterface
    public String getMediaType() {
        return mediaType;
    }

    @JavascriptInterface
    public String getMediaProviderUri() {
        return mediaProviderUri;
    }

    @JavascriptInterface
    public String getHint() {
        return hint;
    }

    @Override
    public String toString() {
        // The status text comes from ExoDownloadHelper using both status and reason.
        String statusString = ExoDownloadHelper.backgroundTransferStatusToString(status, reason);

        return String.format("\nManagerDownloadInfo:" +
                        "\nID: %s " +
                        "\nURI: %s " +
                        "\nTitle: %s " +
                        "\nDescription: %s " +
                        "\nLocalURI: %s " +
                        "\nStatus: %s", id, uri, title, description, localUri, statusString);
    }

    /**
     * Defers to the stored Download when there is one. Otherwise it treats only the completed and
     * failed states as terminal.
     */
    public boolean isTerminalState(){
        if(download != null){
            return download.isTerminalState();
        }

        return status == Download.STATE_COMPLETED || status == Download.STATE_FAILED;
    }

    public static ManagerDownloadInfo fromExoDownload(Download download){

        // Returns null when there is no download or no custom cache key, because the local path is
        // built from that key.
        if(download == null || download.request.customCacheKey == null){
            return null;
        }

        ManagerDownloadInfo mdi = new ManagerDownloadInfo();

        mdi.uri = download.request.uri.toString();
        // The cache key is used as a file path. localFilename is its absolute form, and localUri
        // is the path part of its file URI.
        File f = new File(download.request.customCacheKey);
        mdi.localFilename = f.getAbsolutePath();
        mdi.localUri = f.toURI().getPath();

        if(download.request.data != null) {
            // The request's data bytes are read as UTF-8 text to form the title, which is also
            // copied to the description. With no data, both stay null.
            mdi.title = new String(download.request.data, StandardCharsets.UTF_8);
        }

        mdi.description = mdi.title;

        // An unknown content length (C.LENGTH_UNSET, which is -1) is kept as -1.
        mdi.totalSize = download.contentLength;
        mdi.bytesDownloaded = download.getBytesDownloaded();

        mdi.status = download.state;
        // On failure, reason holds the failure reason; in every other state it holds the stop
        // reason.
        mdi.reason = download.state == Download.STATE_FAILED
                ? download.failureReason
                : download.stopReason;

        mdi.download = download;

        return mdi;
    }
}

/*
 * Moves a finished streamed-playback cache file into the local library as a downloaded item and
 * reports it to the server as synced. saveCachedStream runs the checks in order: the server is
 * listed for stream saving and has an access token, the item is not already downloaded, and the
 * file's duration matches the expected playable duration. It then picks an extension from the MIME
 * type and hands off to an asynchronous chain: determineServerUrl, then getItem, then the move or
 * copy into the repository path, then reportItemSynced. A failed check leaves the file alone,
 * while every failure inside the asynchronous chain deletes it.
 */
package com.mb.android.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.mb.android.MainApp;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.MediaSync;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.LocalAssetHelper;
import com.mb.android.sync.data.SyncJobStatus;
import com.mb.android.sync.data.database.AndroidLocalDatabase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class StreamRecord {

    private final Context context;
    private final ILogger logger;

    private final ConnectionManager connectionManager;
    private final AndroidLocalDatabase localDatabase;

    private final AndroidFileRepository fileRepository;

    private final LocalAssetHelper assetHelper;

    /**
     * Platform MIME-to-extension lookup, consulted before the static fallback table.
     */
    private final MimeTypeMap mimeTypeMap;

    /**
     * Fallback extensions for audio MIME types, filled once in the static block and used only when
     * the platform lookup returns null.
     */
    private static final Map<String, String> MIME_Map;

    /**
     * The application context must be a MainApp, or the cast throws ClassCastException; the
     * database, repository and asset helper are built here once per instance.
     */
    StreamRecord(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;

        connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
        localDatabase = new AndroidLocalDatabase(context, logger);
        fileRepository = new AndroidFileRepository(context, logger);
        assetHelper = new LocalAssetHelper(context, fileRepository);

        mimeTypeMap = MimeTypeMap.getSingleton();
    }

    /**
     * Defaults to also checking free disk space.
     */
    boolean getStreamRecordEnabled(String serverId) {
        return getStreamRecordEnabled(serverId, true);
    }

    boolean getStreamRecordEnabled(String serverId, boolean checkDiskSpace) {
        ApiClient apiClient = getApiClientForStreamRecord(serverId);
        if (apiClient == null) {
            return false;
        }

        // The repository path built from an empty relative path is the volume measured; with
        // checkDiskSpace false only the server checks apply.
        if (checkDiskSpace && !checkDiskSpace(fileRepository.getFullPath("", false, false, false))) {
            logger.Info("Not enough disk space to start stream record.");
            return false;
        }

        return true;
    }

    /**
     * Returns null for a null id, an id not in the saved-stream server list, or a client without
     * an access token, so callers only need one null check.
     */
    private ApiClient getApiClientForStreamRecord(String serverId) {
        if (serverId == null) {
            return null;
        }

        // only servers listed in the save-stream setting are recorded
        String[] streamRecordServers = new AppSettings(context).getSaveStreamServers();
        ApiClient apiClient = null;
        // Matching ignores case, so "ABC" in settings matches a serverId of "abc"; the loop does
        // not stop early, so a duplicate entry just fetches the same client again.
        for (String streamRecordServerId : streamRecordServers) {
            if (serverId.equalsIgnoreCase(streamRecordServerId)) {
                apiClient = connectionManager.getApiClient(serverId);
            }
        }

        if (apiClient == null) {
            return null;
        }

        if (apiClient.getAccessToken() == null) {
            logger.Error("Stream Record: Missing credentials for server");
            return null;
        }

        return apiClient;
    }

    /**
     * Each early return leaves the cached file in place; only the asynchronous save deletes it on
     * failure.
     */
    void saveCachedStream(File file, String mimeType, String fileName, String serverId, String itemId, long playableDuration) {
        ApiClient apiClient = getApiClientForStreamRecord(serverId);
        if (apiClient == null) {
            return;
        }

        if (checkDownloadExists(serverId, itemId)) {
            return;
        }

        if (!checkComplete(file, playableDuration)) {
            return;
        }

        // Example: fileName "track" with an audio/x-ms-wax type unknown to the platform becomes
        // "track.wax", and a type found in neither map becomes "track.mp3".
        fileName += "." + getFileExtension(mimeType);
        saveLocalFile(apiClient, file, fileName, itemId);
    }

    private boolean checkDownloadExists(String serverId, String itemId) {
        // Ids starting with "local:" count as already present, so such items are never saved.
        if(itemId.startsWith("local:")) return true;
        SyncJobStatus status = localDatabase.getSyncStatusForLibraryItem(serverId, itemId);
        // Any recorded status except Failed means a download exists or is underway; no record, or
        // a failed one, allows saving.
        return status != null && status != SyncJobStatus.Failed;
    }

    private boolean checkDiskSpace(String path) {
        // don't export if phone is running out space (10%)
        StatFs stat = new StatFs(path);

        // Example: with 64,000,000,000 total bytes the threshold is 6,400,000,000, so
        // 6,000,000,000 available bytes returns false.
        return stat.getAvailableBytes() > (stat.getTotalBytes() / 10);
    }

    private boolean checkComplete(File file, double playableDuration) {
        if (file.exists() && file.length() != 0) {
            double recordedDuration = getFileDuration(file);
            // Both values are compared in milliseconds, the unit of METADATA_KEY_DURATION; with
            // 180000 expected and 179700 recorded the gap of 300 passes, and a recording longer
            // than expected always passes. A metadata failure yields 0, so the file fails unless
            // the expected duration is under 500.
            if (playableDuration - recordedDuration < 500) {
                return true;
            }

            logger.Info("Incomplete Stream Recording. Expected duration: '%f', recorded duration: '%f'",
                    playableDuration, recordedDuration);
        }
        return false;
    }

    private double getFileDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // A missing duration makes parseDouble throw NullPointerException and a malformed one
            // NumberFormatException; both are RuntimeExceptions, so both fall through to return 0.
            return Double.parseDouble(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            logger.ErrorException("Failed to retrieve metadata for cached file.", e);
        } finally {
            try {
                // release() is declared to throw IOException; swallowing it keeps the computed
                // duration or 0 as the result.
                retriever.release();
            } catch (IOException ignored) {
                // nothing more is read from it
            }
        }

        return 0;
    }

    private void saveLocalFile(ApiClient apiClient, File file, String fileName, String itemId) {
        // The server URL is resolved before the item request so that getItem runs on a live
        // connection.
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo server, String url, ConnectionMode mode) {
                afterDetermineServerUrl(apiClient, file, fileName, itemId);
            }

            @Override
            public void onServerConnectionFailed(ServerInfo server) {
                logger.Info("Failed to connect to server.");
                file.delete();
            }
        });
    }

    private void afterDetermineServerUrl(ApiClient apiClient, File file, String fileName, String itemId) {
        apiClient.getItem(apiClient.getUserId(), itemId, new Response<BaseItemDto>() {
            @Override
            public void onResponse(BaseItemDto item) {
                if (item == null) {
                    file.delete();
                    return;
                }

                // The item's directory parts plus its local file name form the destination, for
                // example ["Music", "Artist", "Album", "01 Song.mp3"].
                ArrayList<String> localPathParts = assetHelper.getDirectoryPath(item);
                localPathParts.add(assetHelper.getLocalFileName(item, fileName));

                // The parts are joined as "Music##Artist##Album##01 Song.mp3" and handed to the
                // repository, which builds the full path from that string.
                String pathSeparator = "##";
                String relativePath = TextUtils.join(pathSeparator, localPathParts);

                String fullPath = fileRepository.getFullPath(relativePath, true, false, false);
                File destFile = new File(fullPath);

                File parentDir = destFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // renameTo fails across file systems, so a failed rename falls back to copying,
                // which also removes the source.
                if (!file.renameTo(destFile)) {
                    logger.Info("Could not move temp file to %s. Attempting to copy.", fullPath);
                    if (!copyFile(file, destFile)) {
                        file.delete();
                        return;
                    }
                }

                logger.Info("Stream record finished successfully. Reporting download to server...");
                // Reporting happens only after the file sits at fullPath, so the synced item
                // points at real data.
                MediaSync mediaSync = new MediaSync(context, logger, apiClient, localDatabase, assetHelper, new AppSettings(context));
                mediaSync.reportItemSynced(item, fullPath);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("Stream record: Failed to get library item from server.", exception);
                // Without the item no destination path can be built, so the temporary file is
                // discarded.
                file.delete();
            }
        });
    }

    /**
     * The source file is deleted in every case, so after this call only destFile can hold the data.
     * Returns false on IOException.
     */
    private boolean copyFile(File file, File destFile) {
        // Throws FileNotFoundException if file doesn't exist and can't be opened
        boolean isSuccess = false;
        // Both files are closed by try-with-resources before the finally block deletes the source.
        try (RandomAccessFile src = new RandomAccessFile(file, "r");
             RandomAccessFile dest = new RandomAccessFile(destFile, "rw")) {
            FileChannel srcChannel = src.getChannel();
            FileChannel destChannel = dest.getChannel();

            // The whole source length is transferred starting at offset 0.
            srcChannel.transferTo(0, srcChannel.size(), destChannel);
            isSuccess = true;
        } catch (IOException e) {
            isSuccess = false;
            e.printStackTrace();
        } finally {
            file.delete();
        }

        return isSuccess;
    }

    private String getFileExtension(String mimeType) {
        // Lookup falls back from the platform map to MIME_Map and finally to "mp3", so the result
        // is never null.
        String extension = this.mimeTypeMap.getExtensionFromMimeType(mimeType);

        if (extension == null) {
            extension = MIME_Map.get(mimeType);
        }

        if (extension == null) {
            extension = "mp3";
        }

        return extension;
    }

    static {
        // Several types share an extension, e.g. audio/mpeg and audio/x-mpeg both give "mp3".
        MIME_Map = new HashMap<>();
        MIME_Map.put("audio/3gpp", "3gpp");
        MIME_Map.put("audio/amr", "amr");
        MIME_Map.put("audio/basic", "snd");
        MIME_Map.put("audio/midi", "mid");
        MIME_Map.put("audio/mobile-xmf", "mxmf");
        MIME_Map.put("audio/mpeg", "mp3");
        MIME_Map.put("audio/mpegurl", "m3u");
        MIME_Map.put("audio/prs.sid", "sid");
        MIME_Map.put("audio/x-aiff", "aif");
        MIME_Map.put("audio/x-gsm", "gsm");
        MIME_Map.put("audio/x-mpegurl", "m3u");
        MIME_Map.put("audio/x-ms-wma", "wma");
        MIME_Map.put("audio/x-ms-wax", "wax");
        MIME_Map.put("audio/x-realaudio", "ra");
        MIME_Map.put("audio/x-scpls", "pls");
        MIME_Map.put("audio/x-sd2", "sd2");
        MIME_Map.put("audio/x-wav", "wav");
        MIME_Map.put("audio/mp4a-latm", "m4a");
        MIME_Map.put("audio/x-mpeg", "mp3");
        MIME_Map.put("audio/ogg", "ogg");
        MIME_Map.put("audio/x-pn-realaudio", "rmvb");
        MIME_Map.put("audio/x-ms-wmv", "wmv");
    }
}

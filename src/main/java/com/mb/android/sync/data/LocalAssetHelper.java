package com.mb.android.sync.data;

import android.content.Context;

import com.mb.android.logging.AppLogger;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.sync.data.database.LocalItem;

import java.util.ArrayList;

/**
 * Where a synced item's files go on the device: its media under the download folder, its images
 * under the metadata folder.
 */
public class LocalAssetHelper {

    private final Context context;
    private final AndroidFileRepository fileRepository;

    public LocalAssetHelper(Context context) {
        this(context, new AndroidFileRepository(context, AppLogger.getLogger(context)));
    }

    public LocalAssetHelper(Context context, AndroidFileRepository fileRepository) {
        this.context = context;
        this.fileRepository = fileRepository;
    }

    /**
     * Example: server "s1", item "42", type "Primary", index 0 gives
     * files/metadata/s1/images/42/Primary_0.
     */
    public String getLocalMetadataPath(String serverId, String itemId, String imageType, int index) {
        return fileRepository.getFullPath(new String[]{serverId, "images", itemId, imageType + "_" + index}, true, true, false);
    }

    private String getItemImagesPath(LocalItem item) {
        return fileRepository.getFullPath(new String[]{item.ServerId, "images", item.ItemId}, false, true, false);
    }

    /**
     * The folders for an item below the download folder: series and season for episodes, album
     * artist and album for tracks, else the item's type.
     */
    public ArrayList<String> getDirectoryPath(BaseItemDto item) {
        ArrayList<String> parts = new ArrayList<>();
        if (item.getSeriesName() != null) {
            parts.add(item.getSeriesName());
            if (item.getSeasonName() != null) {
                parts.add(item.getSeasonName());
            }
        } else if (item.getAlbum() != null) {
            parts.add(item.getAlbumArtist() != null ? item.getAlbumArtist() : "Various Artists");
            parts.add(item.getAlbum());
        } else {
            parts.add(item.getType() != null ? item.getType() : "Other");
        }
        for (int i = 0; i < parts.size(); i++) {
            parts.set(i, fileRepository.getValidFileName(parts.get(i)));
        }
        return parts;
    }

    /**
     * The item's name with the original file's extension, e.g. "03 - Song.mp3" for track 3.
     */
    public String getLocalFileName(BaseItemDto item, String originalFileName) {
        int dot = originalFileName.lastIndexOf('.');
        String extension = dot >= 0 ? originalFileName.substring(dot) : "";
        String name = item.getName() != null ? item.getName() : (dot >= 0 ? originalFileName.substring(0, dot) : originalFileName);
        if ("Audio".equals(item.getType()) && item.getIndexNumber() != null) {
            name = String.format("%02d - %s", item.getIndexNumber(), name);
        }
        return fileRepository.getValidFileName(name + extension);
    }

    /**
     * Deletes the item's media file with its media store entry and emptied folders, and its
     * images.
     */
    public void removeLocalFiles(LocalItem item) {
        if (item.LocalPath != null && fileRepository.fileExists(item.LocalPath)) {
            fileRepository.removeMediaStoreInsert(context, item.LocalPath);
            fileRepository.deleteFile(item.LocalPath);
            fileRepository.deleteEmptyParentFolders(item.LocalPath);
        }
        fileRepository.deleteDirectory(getItemImagesPath(item));
    }
}

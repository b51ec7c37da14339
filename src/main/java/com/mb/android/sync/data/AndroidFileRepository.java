/*
 * Maps sync paths to storage locations and performs file operations for a web view, mostly through
 * the methods marked for JavaScript. getFullPath builds paths on one of two bases: an internal
 * metadata folder, or a download base taken from the saved sync setting. That setting is resolved
 * against the storage list from getExternalStorageDirs, which on Android 11 and above also
 * includes the public Downloads collection. Content-scheme targets go through
 * insertNewMediaStoreItem, which creates a MediaStore row and returns its file path.
 * finishMediaStoreInsert or removeMediaStoreInsert later scan that path to publish or drop the
 * row. getItemFileSize asks the download manager so that files still being written report zero.
 */
package com.mb.android.sync.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mb.android.download.ManagerDownloadInfo;
import com.mb.android.download.exo.ExoDownloadManager;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class AndroidFileRepository {

    /**
     * Name of the subfolder created under a chosen storage volume for downloads;
     * deleteEmptyParentFolders also stops climbing when it reaches a folder with this name.
     */
    public static String EMBY_DOWNLOADS_ALBUM = "emby_downloads";

    private final ILogger Logger;
    private final Context context;
    /**
     * Created once per repository and only queried by checkIsStillDownloading for downloads that
     * are not yet in a terminal state.
     */
    private final ExoDownloadManager downloadManager;
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";

    public AndroidFileRepository(Context context,
            ILogger logger) {
        this.Logger = logger;
        this.context = context;
        downloadManager = new ExoDownloadManager(context, logger);
    }

    /**
     * True only on API levels above Q (29), that is Android 11 and later, where the MediaStore
     * Downloads collection is used as a public target.
     */
    public static boolean supportsPublicDownloads() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    /**
     * Checks whether the given uri points to a local location or not.
     * 
     * @param uriString The string representation of the URI to check.
     * @return true if the location points to a file that can be directly read on the device (e.g. file:// or content://), or false otherwise.
     */
    public static boolean isLocalUri(String uriString) {
        if (!TextUtils.isEmpty(uriString)) {
            return isLocalUri(Uri.parse(uriString));
        }
        return false;
    }

    /**
     * Checks whether the given uri points to a local location or not.
     * 
     * @param uri The URI to check.
     * @return true if the location points to a file that can be directly read on the device (e.g. file:// or content://), or false otherwise.
     */
    public static boolean isLocalUri(Uri uri) {
        // A URI with no scheme, such as a bare absolute path like /sdcard/x, counts as local; http
        // or https does not.
        final String scheme = uri.getScheme();
        return TextUtils.isEmpty(scheme) || SCHEME_FILE.equals(scheme) || SCHEME_CONTENT.equals(scheme);
    }

    /**
     * Root for download paths: the custom sync location when a sync id is saved in settings, else
     * the app-specific external Downloads folder, else internal app storage when
     * getExternalFilesDir returns null because external storage is unavailable.
     */
    private Uri getBasePath() {

        String customPath = getCustomSyncPath();

        if (customPath != null && customPath.length() > 0) {
            return Uri.parse(customPath);
        }

        final File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return Uri.fromFile(externalFilesDir != null ? externalFilesDir : context.getFilesDir());
    }

    /**
     * Wraps the raw string as a File without resolving or validating it; a relative string
     * resolves against the process working directory.
     */
    private File getFile(String path) {
        return new File(path);
    }

    @JavascriptInterface
    public boolean fileExists(String path) {
        final File file = getFile(path);
        return file != null && file.exists();
    }

    @JavascriptInterface
    public void deleteFile(String path) {
        Logger.Info("deleteFile: %s", path);
        final File file = getFile(path);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Walks upward from the file's parent, deleting each empty directory, and stops at the first
     * one that is missing, not writable, non-empty, or named like the downloads album or the
     * standard Downloads folder, so those roots survive. Example: for
     * .../emby_downloads/Show/Season 1/ep.mkv, with Season 1 empty and Show holding only Season 1,
     * both are removed and the walk halts at emby_downloads. The folder where the walk stopped is
     * then passed to the media scanner, whose callback only logs.
     */
    public void deleteEmptyParentFolders(String path) {
        File parent = new File(path).getParentFile();
        while (true) {
            if (parent == null //
                    || !(parent.exists() && parent.isDirectory() && parent.canWrite()) //
                    || EMBY_DOWNLOADS_ALBUM.equals(parent.getName()) //
                    || Environment.DIRECTORY_DOWNLOADS.equals(parent.getName())) {
                break;
            }
            try {
                // list() returns null when the directory cannot be read; that is treated like an
                // empty folder and delete() decides the outcome.
                if (!(parent.list() == null || parent.list().length == 0)) {
                    break;
                }
                // A failed delete ends the walk, so the loop cannot keep retrying the same folder.
                if (parent.delete()) {
                    parent = parent.getParentFile();
                } else {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }
        // parent is null only when the path had no parent or the walk climbed past the root;
        // otherwise it is the first folder that was kept.
        if (parent != null) {
            MediaScannerConnection.scanFile(context, new String[] { parent.getAbsolutePath() }, null, //
                    (cPath, cUri) -> AppLogger.getLogger(context).Info("MediaScannerConnection scanned %s", cPath));
        }
    }

    /**
     * Depth-first removal: children go before the directory itself, because File.delete fails on a
     * non-empty directory. listFiles returns null for a plain file, so a file argument is simply
     * deleted.
     */
    private void deleteDir(File dir) {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File childFile : list) {
                deleteDir(childFile);
            }
        }
        dir.delete();
    }

    @JavascriptInterface
    public void deleteDirectory(String path) {
        Logger.Info("deleteDirectory: %s", path);
        File dir = getFile(path);
        deleteDir(dir);
    }

    /**
     * Replaces FAT-invalid characters, then strips every trailing dot, e.g. "Who? Me..." becomes
     * "Who_ Me". A null name is rejected with IllegalArgumentException.
     */
    @JavascriptInterface
    public String getValidFileName(String filename) {

        if (filename == null) {
            throw new IllegalArgumentException("name");
        }

        return trimEnd(buildValidFatFilename(filename), ".");
    }

    /**
     * Replaces characters that are not valid in FAT filenames with underscores.
     *
     * @return a string fit for use as an FAT filename.
     */
    public static String buildValidFatFilename(String input) {
        // Empty, "." and ".." become the literal "(invalid)"; any other input keeps its length,
        // with one underscore per rejected char, e.g. "a:b*c" becomes "a_b_c".
        if (TextUtils.isEmpty(input) || ".".equals(input) || "..".equals(input)) {
            return "(invalid)";
        }
        StringBuilder res = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (isValidFatFilenameChar(c)) {
                res.append(c);
            } else {
                res.append('_');
            }
        }
        return res.toString();
    }

    /**
     * Determine if a Unicode character is valid in a filename on a FAT filesystem. That is, it's not a control character and not one of the reserved
     * characters.
     *
     * @param c
     *            the Unicode character
     * @return true if the character is valid
     */
    private static boolean isValidFatFilenameChar(char c) {
        // Rejects the control range 0x00 to 0x1F, and the switch adds DEL and the listed
        // punctuation; characters outside ASCII pass through unchanged.
        if ((0x00 <= c && c <= 0x1f)) {
            return false;
        }
        switch (c) {
            case '\"':
            case '%':
            case '*':
            case '/':
            case ':':
            case '<':
            case '>':
            case '?':
            case '\\':
            case '|':
            case 0x7F:
                return false;
            default:
                return true;
        }
    }

    /**
     * Metadata lives in a "metadata" folder under internal app storage, independent of the sync
     * path setting.
     */
    private File getLegacyBaseMetadataPath() {
        final File filesDir = context.getFilesDir();
        return new File(filesDir, "metadata");
    }

    private Uri getBaseMetadataPath() {
        return Uri.fromFile(getLegacyBaseMetadataPath());
    }

    /**
     * The returned URI serves as a prefix: resolveMediaStoreCollection matches targets against it,
     * and the finish and remove fallbacks query rows inside it.
     */
    private static Uri getPublicDownloadsUri(Context context) {
        // Android 11 and above.
        if (AndroidFileRepository.supportsPublicDownloads()) {
            return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        }
        // Fall back to the application specific files directory on pre-Android 11.
        final File downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Return the parent of the actual Downloads folder on pre-Android 11.
        return Uri.fromFile(downloadsDir.getParentFile());
    }

    /**
     * Builds the storage choices offered to the web layer: removable volumes, or emulated ones if
     * none is removable. On Android 11 and above it then adds the Downloads collection URI, with
     * the standard Downloads folder name appended, under the fixed id "%publicdownloads%".
     * getExternalStoragePath later matches saved sync ids against these entries.
     */
    public static ExternalStorageInfoList getExternalStorageDirs(Context context) {
        ExternalStorageInfoList externalStorageDirs = getRemovableOrEmulatedStorageDirs(context);

        // Includes the Public Downloads at the end of the list.
        if (AndroidFileRepository.supportsPublicDownloads()) {
            Uri publicDownloadsUri = Uri.withAppendedPath(getPublicDownloadsUri(context),
                    Environment.DIRECTORY_DOWNLOADS);
            externalStorageDirs.add(new ExternalStorageInfo(publicDownloadsUri.toString(), "%publicdownloads%", "Downloads"));
        }

        return externalStorageDirs;
    }

    @JavascriptInterface
    public ExternalStorageInfoList getExternalStorageDirs() {
        return getExternalStorageDirs(context);
    }

    /**
     * getExternalFilesDirs can hold null entries for volumes that are not mounted, hence the null
     * checks. Emulated storage is scanned only when no removable volume was added. A false return
     * from addDirectoryToList (below API 24) ends the scan after the first entry.
     */
    private static ExternalStorageInfoList getRemovableOrEmulatedStorageDirs(Context context) {
        ExternalStorageInfoList dirs = new ExternalStorageInfoList();
        for (File file : context.getExternalFilesDirs(null)) {
            if (file != null && Environment.isExternalStorageRemovable(file)) {
                if (!addDirectoryToList(file, dirs, context)) {
                    return dirs;
                }
            }
        }

        if (dirs.isEmpty()) {
            for (File file : context.getExternalFilesDirs(null)) {
                if (file != null && Environment.isExternalStorageEmulated(file)) {
                    if (!addDirectoryToList(file, dirs, context)) {
                        return dirs;
                    }
                }
            }
        }

        return dirs;
    }

    /**
     * On API 24 and above, the first entry gets the fixed id "%externalstorage%" and later ones
     * the volume UUID, with the system's description as the display name; it then returns true so
     * scanning continues. Below API 24 only a first entry labelled "SD Card" is added, and false
     * tells the caller to stop.
     */
    private static boolean addDirectoryToList(File externalDir, ExternalStorageInfoList dirs, Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            StorageVolume volume = sm.getStorageVolume(externalDir);
            String uuid;

            if (dirs.isEmpty()) {
                uuid = "%externalstorage%";
            } else {
                // Secondary storage.
                uuid = volume.getUuid();
            }

            // Note: StorageVolume.getDescription() requires API 24, so we can use it only when calling it on Android 7 and higher.
            dirs.add(new ExternalStorageInfo(externalDir, uuid, volume.getDescription(context)));

            return true;
        }

        if (dirs.isEmpty()) {
            dirs.add(new ExternalStorageInfo(externalDir, "%externalstorage%", "SD Card"));
        }

        return false;
    }

    /**
     * Resolves a saved storage id to a location by a case-insensitive match against the
     * getExternalStorageDirs ids. A content entry returns its URI with subFolder appended, and
     * nothing is created. Any other entry, or no match at all (which falls back to the external
     * storage root), becomes a directory with subFolder created inside it. Example: id
     * "%externalstorage%" whose path is .../Android/data/<pkg>/files gives
     * .../files/emby_downloads.
     */
    private Uri getExternalStoragePath(String uuid, String subFolder) {

        File dir = null;
        for (ExternalStorageInfo storageInfo : getExternalStorageDirs(context)) {
            if (uuid.equalsIgnoreCase(storageInfo.getUuid())) {
                Uri uri = Uri.parse(storageInfo.getPath());
                // Only the public Downloads entry stores a content URI; volume entries store bare
                // absolute paths with no scheme and so take the last branch.
                if (SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                    // Try custom public directories.
                    return Uri.withAppendedPath(uri, subFolder);
                } else if (SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                    // Try external private directories.
                    dir = new File(uri.getPath());
                } else {
                    // Fall back to external storage dirs
                    dir = new File(storageInfo.getPath());
                }
                break;
            }
        }

        if (dir == null) {
            // Fall back to default external storage directory.
            dir = Environment.getExternalStorageDirectory();
        }

        // Create the sub folder inside the chosen directory.
        dir = new File(dir, subFolder);
        dir.mkdirs();

        return Uri.fromFile(dir);
    }

    /**
     * The setting holds a storage id rather than a path; it is turned into a location under
     * EMBY_DOWNLOADS_ALBUM on that storage.
     */
    private String getCustomSyncPath() {
        AppSettings appSettings = new AppSettings(context);
        String path = appSettings.getSyncPath();

        if (path != null && !path.isEmpty()) {
            return getExternalStoragePath(path, EMBY_DOWNLOADS_ALBUM).toString();
        }

        return null;
    }

    /**
     * Plain substring test against the app's external (or internal) files dir; used only to decide
     * whether a failed MediaStore update gets logged.
     */
    private boolean isInternalApplicationPath(String path) {
        File externalFilesDir = context.getExternalFilesDir(null);
        File filesDir = externalFilesDir != null ? externalFilesDir : context.getFilesDir();
        return path.contains(getReturnPath(filesDir));
    }

    @JavascriptInterface
    public String getFullPath(String pathParts, boolean isFile, boolean isMetadataPath, boolean checkLegacyPath) {
        // Parts arrive joined by "##", quoted so the text is split literally, e.g.
        // "Server##Show##ep.mkv" yields three segments.
        String[] pathArray = pathParts.split(Pattern.quote("##"));
        return getFullPath(pathArray, isFile, isMetadataPath, checkLegacyPath);
    }

    /**
     * Appends each part as an encoded path segment to the chosen base. A file URI comes back as a
     * decoded path and a content URI as the full URI string, e.g. base .../Download with parts "a
     * b" and "c.mkv" gives .../Download/a b/c.mkv.
     */
    public String getFullPath(String[] pathParts, boolean isFile, boolean isMetadataPath, boolean checkLegacyPath) {

        Uri uri = isMetadataPath ? getBaseMetadataPath() : getBasePath();

        for (String pathPart : pathParts) {
            uri = Uri.withAppendedPath(uri, pathPart);
        }

        return getReturnPath(uri);
    }

    /**
     * Reads the DATA column, the row's filesystem path, for a single MediaStore row; on Q and
     * above setIncludePending lets rows still flagged pending match. Returns null for a null URI
     * or when no row comes back.
     */
    private String resolveContentUriPath(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }

        String path = null;
        String[] projection = new String[] { MediaStore.MediaColumns.DATA };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri = MediaStore.setIncludePending(contentUri);
        }
        final Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            final int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            path = cursor.getString(index);
        }
        if (cursor != null) {
            cursor.close();
        }

        return path;
    }

    /**
     * Uses the URI returned by insert when there is one; when insert returned null, it looks the
     * row up in the collection by relative folder and display name instead.
     */
    private String resolveContentUriPath(Context context, Uri itemUri, Uri baseUri, String relativePath,
            String displayName) {
        if (itemUri != null) {
            return resolveContentUriPath(context, itemUri);
        }
        String path = null;
        String[] projection = new String[] { MediaStore.MediaColumns.DATA };
        String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME
                + "=?";
        String[] selectionArgs = new String[] { relativePath, displayName };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            baseUri = MediaStore.setIncludePending(baseUri);
        }
        final Cursor cursor = context.getContentResolver().query(baseUri, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            final int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            path = cursor.getString(index);
        }
        if (cursor != null) {
            cursor.close();
        }

        return path;
    }

    /**
     * Example: the Downloads collection URI followed by /Download/emby_downloads/x.mkv maps back
     * to the bare collection, while file URIs and unrelated content URIs are returned unchanged.
     */
    private Uri resolveMediaStoreCollection(Uri targetDirectory) {
        // Converts the Uri of one of the top-level public directories into the base MediaStore uri before creating a new item.
        // This will allow Android to create the required hierarchy where the parent folders may not exist yet.
        if (SCHEME_CONTENT.equalsIgnoreCase(targetDirectory.getScheme())) {
            Uri collectionUri = getPublicDownloadsUri(context);
            if (targetDirectory.toString().startsWith(collectionUri.toString())) {
                return collectionUri;
            }
        }
        return targetDirectory;
    }

    // Android local file paths and MediaStore Uri start with a separator and this has to be removed in order for the
    // file creation to work properly.
    private File getRelativeFile(Uri collectionUri, Uri targetDirectory) {
        String uri = targetDirectory.toString();
        String collectionPath = collectionUri.toString();
        // Example: with collection C and target C/Download/emby_downloads/Show/ep.mkv, the prefix
        // is cut to leave /Download/emby_downloads/Show/ep.mkv, and the leading separator is then
        // dropped. A target equal to the collection is not cut.
        if (uri.startsWith(collectionPath) && uri.length() > collectionPath.length()) {
            // We want to subtract the size of the collection path from this Uri. The Uri is obtained from the (potentially
            // customized JS) directory and can have a different base URI than the actual MediaStore collection.
            uri = targetDirectory.toString().substring(collectionPath.length());
        }
        if (uri.startsWith(File.separator)) {
            uri = uri.substring(1);
        }
        return new File(uri);
    }

    /**
     * For a file target, the target comes back unchanged as a URI string rather than a path. For a
     * content target, a row is inserted whose RELATIVE_PATH and DISPLAY_NAME come from the
     * target's path relative to its collection, and the filesystem path stored for that row is
     * returned, or null if none is found.
     */
    public String insertNewMediaStoreItem(Context context, Uri targetDirectory, BaseItemDto item) {
        if (!SCHEME_CONTENT.equalsIgnoreCase(targetDirectory.getScheme())) {
            return targetDirectory.toString();
        }

        Uri collectionUri = resolveMediaStoreCollection(targetDirectory);
        File targetFile = getRelativeFile(collectionUri, targetDirectory);
        // RELATIVE_PATH is stored with a trailing separator, e.g.
        // Download/emby_downloads/Show/ep.mkv gives "Download/emby_downloads/Show/" and the name
        // "ep.mkv".
        String relativePath = targetFile.getParent() + File.separator;
        String filename = targetFile.getName();

        ContentValues details = new ContentValues();
        details.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        details.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

        // Stores the MIME type based on the item: video if any media source has a video stream, audio otherwise.
        String mimeType = "audio/*";
        if (item.getMediaSources() != null) {
            for (MediaSourceInfo mediaSource : item.getMediaSources()) {
                if (mediaSource.getVideoStream() != null) {
                    mimeType = "video/*";
                    break;
                }
            }
        }
        details.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        Uri itemUri = context.getContentResolver().insert(collectionUri, details);
        String path = resolveContentUriPath(context, itemUri, collectionUri, relativePath, filename);

        // The path is handed out only if an output stream on the new row can be opened and closed;
        // an IOException turns the result into null.
        if (path != null) {
            try {
                OutputStream out = context.getContentResolver().openOutputStream(itemUri);
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                AppLogger.getLogger(context).Info("insertNewMediaStoreItem Failed to open output stream at %s", itemUri);
                path = null;
            }
        }

        return path;
    }

    /**
     * Asynchronous: the outcome arrives in the scanner callback. A null result URI means the
     * scanner did not map the file, so the fallback publishes the row by clearing IS_PENDING where
     * DATA equals the path.
     */
    public void finishMediaStoreInsert(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, //
                (cPath, cUri) -> {
                    AppLogger.getLogger(context).Info("finishMediaStoreInsert scanned %s to %s", cPath, cUri);
                    if (cUri == null) {
                        finishMediaStoreInsertFallback(context, path);
                    }
                });
    }

    /**
     * Runs its update only on Android 11 and above; update errors for paths inside the app's own
     * files dir are not logged.
     */
    private void finishMediaStoreInsertFallback(Context context, String path) {
        // Android 11 and above.
        if (AndroidFileRepository.supportsPublicDownloads()) {
            String[] selectionArgs = { path };
            ContentValues details = new ContentValues();
            details.put(MediaStore.Downloads.IS_PENDING, false);
            try {
                int count = context.getContentResolver().update(
                        MediaStore.setIncludePending(getPublicDownloadsUri(context)), details,
                        MediaStore.MediaColumns.DATA + "=?", selectionArgs);
                AppLogger.getLogger(context).Debug("finishMediaStoreInsert updated %d row(s) for %s", count, path);
            } catch (Exception e) {
                if (!isInternalApplicationPath(path)) {
                    AppLogger.getLogger(context).ErrorException(String.format("finishMediaStoreInsert updated failed for %s", path), e);
                }
            }
        }
    }

    /**
     * Scans the path to learn its MediaStore URI and deletes that row. When the scan yields no URI
     * or the delete throws, the fallback deletes by a DATA match in the Downloads collection
     * instead.
     */
    public void removeMediaStoreInsert(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, //
                (cPath, cUri) -> {
                    if (cUri != null) {
                        try {
                            int count = context.getContentResolver().delete(cUri, null, null);
                            AppLogger.getLogger(context).Debug("removeMediaStoreInsert deleted %d row(s) for %s", count, path);
                        } catch (Exception e) {
                            AppLogger.getLogger(context).ErrorException(String.format("removeMediaStoreInsert Failed for %s", path), e);
                            removeMediaStoreInsertFallback(context, path);
                        }
                    } else {
                        removeMediaStoreInsertFallback(context, path);
                    }
                });
    }

    /**
     * Includes pending rows, so entries that were never published can also be removed.
     */
    private void removeMediaStoreInsertFallback(Context context, String path) {
        // Android 11 and above.
        if (!AndroidFileRepository.supportsPublicDownloads()) {
            return;
        }

        String[] selectionArgs = { path };
        try {
            int count = context.getContentResolver().delete(MediaStore.setIncludePending(getPublicDownloadsUri(context)),
                    MediaStore.MediaColumns.DATA + "=?", selectionArgs);
            AppLogger.getLogger(context).Debug("removeMediaStoreInsert deleted %d row(s) for %s", count, path);
        } catch (Exception e) {
            AppLogger.getLogger(context).ErrorException(String.format("removeMediaStoreInsert Failed for %s", path), e);
        }
    }

    @JavascriptInterface
    public String getParentPath(String path) {
        return getReturnPath(getFile(path).getParentFile());
    }

    @JavascriptInterface
    public String combinePath(String path, String filename) {
        // Result is absolute; a relative base resolves against the working directory.
        File file = getFile(path);
        return getReturnPath(new File(file, filename));
    }

    private String getReturnPath(File file) {
        return file.getAbsolutePath();
    }

    /**
     * File URIs become a plain decoded path; any other scheme keeps the full URI string, so
     * content URIs survive the round trip.
     */
    private String getReturnPath(Uri uri) {
        return SCHEME_FILE.equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /**
     * Removes repeated occurrences, e.g. "name.." with "." becomes "name".
     */
    private static String trimEnd(String input, String suffixToRemove) {
        while (input.endsWith(suffixToRemove)) {
            input = input.substring(0, input.length() - suffixToRemove.length());
        }
        return input;
    }

    /**
     * Zero stands for missing, still downloading and error alike, so a partly written file is
     * never reported by its current length.
     */
    @JavascriptInterface
    public long getItemFileSize(String path) {

        final File file = getFile(path);

        if (file != null && file.exists()) {
            Logger.Info("getItemFileSize: file exists: %s", path);
            try {
                boolean stillDownloading = checkIsStillDownloading(file);
                if (stillDownloading) {
                    return 0L;
                }
                return file.length();
            } catch (Exception e) {
                Logger.ErrorException("Error in getItemFileSize", e);
                return 0L;
            }
        } else {
            Logger.Info("getItemFileSize: file does not exist: %s", path);
            return 0L;
        }
    }

    /**
     * Compares the file's absolute path, case-insensitively, with the local target of each
     * download that is not in a terminal state; terminal entries are skipped, so their files
     * report their real size.
     */
    private boolean checkIsStillDownloading(File file) {

        String filePath = file.getAbsolutePath();

        for (ManagerDownloadInfo downloadInfo : downloadManager.getCurrentDownloads()) {

            if (downloadInfo.isTerminalState()) {
                continue;
            }

            String localPath = new File(
                    downloadInfo.getLocalUri()).getAbsolutePath();

            Logger.Warn("checkIsStillDownloading");
            Logger.Warn(">>>>" + localPath);
            Logger.Warn(">>>>" + filePath);

            if (filePath.equalsIgnoreCase(localPath)) {
                return true;
            }
        }

        return false;
    }
}

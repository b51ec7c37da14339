/*
 * Queries MediaStore's external files table for image and video rows and turns each row into a
 * LocalFileInfo whose id is a content uri.
 */
package com.mb.android.sync;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's photos and videos as MediaStore lists them on external storage, oldest first.
 */
public class CameraRoll {

    /**
     * Column order matters: getFiles reads positions 0 to 3, so reordering this array breaks those
     * reads.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE
    };

    private final Context context;

    public CameraRoll(Context context) {
        this.context = context;
    }

    public List<LocalFileInfo> getFiles() {
        List<LocalFileInfo> files = new ArrayList<>();
        // LIKE with image/% and video/% keeps only rows with such a MIME type, so column 3 is
        // never null below.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), PROJECTION,
                MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ? OR " + MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ?",
                new String[]{"image/%", "video/%"},
                MediaStore.Files.FileColumns.DATE_ADDED)) {
            // A null cursor skips the loop and returns an empty list; try-with-resources does not
            // close a null resource.
            while (cursor != null && cursor.moveToNext()) {
                Uri collection = cursor.getString(3).startsWith("image/")
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                LocalFileInfo file = new LocalFileInfo();
                file.Id = ContentUris.withAppendedId(collection, cursor.getLong(0)).toString();
                file.Name = cursor.getString(1);
                file.Album = cursor.getString(2);
                file.MimeType = cursor.getString(3);
                files.add(file);
            }
        }
        return files;
    }

    /**
     * One photo or video. Id is its content uri, which the upload reads; Id, Name and Album are
     * what the server keeps of an upload.
     */
    public static class LocalFileInfo {
        public String Id;
        public String Name;
        public String Album;
        public String MimeType;
    }
}

/*
 * Content provider that opens downloaded image files read only for other processes. It refuses any
 * path that does not resolve inside the app's metadata folder. Only openFile does real work:
 * query, insert, delete and update do nothing, and the type is a generic image type.
 */
package com.mb.android.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves a synced item's downloaded images, read only. The URI's one path segment is the image
 * file's path (ApiClient.getScaledImageUrl); only files under the app's metadata folder are given.
 */
public class ArtworkProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(uri.getLastPathSegment());
        try {
            File metadataDir = new File(getContext().getFilesDir(), "metadata").getCanonicalFile();
            // Both sides are canonical, so a path with .. segments or a symbolic link that leads
            // out of the folder fails the prefix test. The trailing separator keeps a sibling
            // folder such as metadata2 from matching.
            if (!file.getCanonicalPath().startsWith(metadataDir.getPath() + File.separator)) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException e) {
            // A path that cannot be resolved is reported as not found, the same as one outside the
            // folder.
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

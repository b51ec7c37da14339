// Stand-in for a TV's home-screen provider (the system's TV provider under android.media.tv), which
// is not here: it keeps channels, preview programs and Watch Next programs in memory, and channel
// logos as files in the cache folder, so that the app's TV channel code runs. Not part of the app:
// a run registers it, e.g. Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY).
// Selections are not supported; a preview program list can be narrowed by its "channel" parameter.
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TvProvider extends ContentProvider {

    private final Map<String, TreeMap<Long, ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private TreeMap<Long, ContentValues> table(Uri uri) {
        return tables.computeIfAbsent(uri.getPathSegments().get(0), name -> new TreeMap<>());
    }

    /** The ids a uri names: one row (table/id), or the table's rows, of one channel if asked. */
    private List<Long> rows(Uri uri) {
        TreeMap<Long, ContentValues> table = table(uri);
        List<Long> ids = new ArrayList<>();
        if (uri.getPathSegments().size() > 1) {
            long id = ContentUris.parseId(uri);
            if (table.containsKey(id)) {
                ids.add(id);
            }
            return ids;
        }
        String channel = uri.getQueryParameter("channel");
        for (Map.Entry<Long, ContentValues> row : table.entrySet()) {
            if (channel == null || channel.equals(row.getValue().getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))) {
                ids.add(row.getKey());
            }
        }
        return ids;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        TreeMap<Long, ContentValues> table = table(uri);
        List<Long> ids = rows(uri);
        if (projection == null) {
            Set<String> columns = new LinkedHashSet<>();
            columns.add(BaseColumns._ID);
            for (long id : ids) {
                columns.addAll(table.get(id).keySet());
            }
            projection = columns.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long id : ids) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = BaseColumns._ID.equals(projection[i]) ? id : table.get(id).get(projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put(TvContract.Channels.COLUMN_PACKAGE_NAME, getCallingPackage());
        table(uri).put(id, row);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Long> ids = rows(uri);
        for (long id : ids) {
            table(uri).get(id).putAll(values);
        }
        return ids.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Long> ids = rows(uri);
        for (long id : ids) {
            table(uri).remove(id);
        }
        return ids.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Channel logos: channel/#/logo. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = new File(getContext().getCacheDir(), "tv-logos");
        dir.mkdirs();
        File logo = new File(dir, uri.getPathSegments().get(1) + ".png");
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }
}

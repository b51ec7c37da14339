/*
 * Runs one query of the provider's channel table on the AsyncTask background thread and turns each
 * row into an OreoChannel. The list is delivered in onPostExecute, and the listener gets an empty
 * list when the query returns no cursor.
 */
package com.mb.android.media.tv;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.tvprovider.media.tv.TvContractCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the app's channels from the TV provider in the background and hands them to the listener
 * on the main thread.
 */
public class LoadPublishedChannels extends AsyncTask<Void, Void, List<OreoChannel>> {

    public interface Listener {
        void onPublishedChannelsLoaded(List<OreoChannel> channels);
    }

    private final Context context;
    private final Listener listener;

    public LoadPublishedChannels(Context context, Listener listener) {
        // Keeps the application context, so the running task does not hold the caller's context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected List<OreoChannel> doInBackground(Void... params) {
        List<OreoChannel> channels = new ArrayList<>();
        // Columns are read by their position in this projection: 0 is the id, 1 the internal
        // provider id, 2 browsable.
        try (Cursor cursor = context.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI,
                new String[]{TvContractCompat.Channels._ID, TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID, TvContractCompat.Channels.COLUMN_BROWSABLE},
                null, null, null)) {
            // A null cursor leaves the list empty, and try-with-resources does not call close on
            // null.
            while (cursor != null && cursor.moveToNext()) {
                // Browsable only when the column holds exactly 1.
                channels.add(new OreoChannel(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1));
            }
        }
        return channels;
    }

    @Override
    protected void onPostExecute(List<OreoChannel> channels) {
        listener.onPublishedChannelsLoaded(channels);
    }
}

package com.mb.android.sync.data.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/**
 * The Room database of synced library items and queued offline actions, one per process.
 * OfflineActionDao's implementation is the hand-kept OfflineActionDao_Impl, so only LocalItemDao
 * is left for Room to generate.
 */
@Database(entities = {LocalItem.class, OfflineAction.class}, version = 1, exportSchema = false)
@TypeConverters({Converters.class})
public abstract class LibraryDatabase extends RoomDatabase {

    private static LibraryDatabase instance;
    private static Context instanceContext;
    private OfflineActionDao offlineActionDao;

    public abstract LocalItemDao localItemDao();

    public synchronized OfflineActionDao offlineActionDao() {
        if (offlineActionDao == null) {
            offlineActionDao = new OfflineActionDao_Impl(this);
        }
        return offlineActionDao;
    }

    // Callers query from the page's bridge thread, the player and the download tracker alike.
    public static synchronized LibraryDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instanceContext != appContext) {
            instance = Room.databaseBuilder(appContext, LibraryDatabase.class, "library.db")
                    .allowMainThreadQueries()
                    .build();
            instanceContext = appContext;
        }
        return instance;
    }
}

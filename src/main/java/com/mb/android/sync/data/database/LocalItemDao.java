/*
 * Declares Room queries over the library_items table, nearly all filtered by ServerId and, where a
 * single item is meant, also by ItemId. Reads that return whole LocalItem rows run in a
 * transaction, and status filters take an array of status codes. Besides plain inserts, updates
 * and deletes, it walks parent links recursively and finds music containers left with no children.
 * deleteItemsAndContainers combines a delete with that lookup.
 */
package com.mb.android.sync.data.database;

import android.database.sqlite.SQLiteException;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Transaction;
import androidx.room.Update;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.google.common.util.concurrent.ListenableFuture;
import com.mb.android.sync.data.SyncJobStatus;

import java.util.List;

@Dao
public abstract class LocalItemDao {

    /**
     * Shared by the serverId overload of getAllLibraryItems.
     */
    private final static String GET_ALL_ITEMS_SQL = "SELECT * FROM library_items WHERE ServerId = :serverId";

    @Transaction
    @Query("SELECT * FROM library_items")
    public abstract List<LocalItem> getAllLibraryItems();

    @Transaction
    @Query(GET_ALL_ITEMS_SQL)
    public abstract List<LocalItem> getAllLibraryItems(String serverId);

    @Transaction
    @Query("SELECT * FROM library_items WHERE Id = :id")
    public abstract LocalItem getLibraryItem(long id);

    /**
     * EXISTS yields 0 or 1, which Room reads as false or true.
     */
    @Transaction
    @Query("SELECT EXISTS(SELECT * FROM library_items WHERE Id = :id)")
    public abstract boolean getlibraryItemExists(long id);

    /**
     * Get sync status of an item with given serverId and itemId.
     * If didn't find anything, return null.
     */
    @Transaction
    @Query("SELECT Status FROM library_items WHERE ServerId = :serverId AND ItemId = :itemId")
    public abstract SyncJobStatus getSyncStatusForLibraryItem(String serverId, String itemId);

    /**
     * Get item with given serverId and includes types of statuses.
     * If didn't find anything, return null.
     */
    @Transaction
    @Query("SELECT * FROM library_items WHERE ServerId = :serverId AND ItemId = :itemId AND Status in (:statuses)")
    public abstract LocalItem getLibraryItem(String serverId, String itemId, int[] statuses);

    /**
     * Same filter as the blocking overload; Room runs the query on its executor and completes the
     * future with the row or null.
     */
    @Transaction
    @Query("SELECT * FROM library_items WHERE ServerId = :serverId AND ItemId = :itemId AND Status in (:statuses)")
    public abstract ListenableFuture<LocalItem> getLibraryItemAsync(String serverId, String itemId, int[] statuses);

    @Query("SELECT Id FROM library_items WHERE ServerId = :serverId AND ItemId = :itemId")
    public abstract long getLibraryItemId(String serverId, String itemId);

    @Query("SELECT LocalPath FROM library_items WHERE ServerId = :serverId AND ItemId = :itemId")
    public abstract String getLocalPathForLibraryItem(String serverId, String itemId);

    /**
     * Get all items with given serverId and includes the type of statuses.
     * If didn't find anything, return an empty list.
     */
    @Transaction
    @Query("SELECT * FROM library_items WHERE ServerId = :serverId AND Status in (:statuses)")
    public abstract List<LocalItem> getItemsByStatuses(String serverId, int[] statuses);

    @Query("SELECT Type FROM library_items WHERE ServerId = :serverId AND ItemId = :itemId")
    public abstract String getLibraryItemType(String serverId, String itemId);

    /**
     * ItemIds with no matching row are simply absent from the result.
     */
    @Query("SELECT LocalPath, ItemId FROM library_items WHERE ServerId = :serverId AND ItemId in (:itemIds)")
    public abstract List<LocalItem.ItemIdPathPair> getLibraryItemIdAndPath(String serverId, String[] itemIds);

    @Transaction
    @Query("SELECT * FROM library_items WHERE ServerId = :serverId AND ItemId in (:itemIds)")
    public abstract List<LocalItem> getLibraryItems(String serverId, String[] itemIds);

    /**
     * Under LIKE, % and _ in localPath act as wildcards, and SQLite compares ASCII letters without
     * regard to case.
     */
    @Transaction
    @Query("SELECT * FROM library_items WHERE LocalPath LIKE :localPath")
    public abstract LocalItem getLibraryItemWithLocalPath(String localPath);

    @Transaction
    @Query("SELECT * FROM library_items WHERE ServerId = :serverId AND Type IN (:types)")
    public abstract List<LocalItem> getLibraryItemsByType(String serverId, String[] types);

    /**
     * The caller's query must select columns that match LocalItem's fields.
     */
    @Transaction
    @RawQuery
    public abstract List<LocalItem> getItemsByQuery(SupportSQLiteQuery query);

    /**
     * The query must return a single value, which is read as an int.
     */
    @Transaction
    @RawQuery
    public abstract int getItemCountForQuery(SupportSQLiteQuery query);

    @Transaction
    @Query("DELETE FROM library_items WHERE ServerId = :serverId AND ItemId = :itemId")
    public abstract void delete(String serverId, String itemId);

    @Delete
    public abstract void delete(LocalItem item);

    @Delete
    public abstract void delete(List<LocalItem> localItems);

    /**
     * Matches rows by primary key Id; an object whose Id has no row changes nothing.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void update(LocalItem localItem);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void update(List<LocalItem> localItem);

    /**
     * A duplicate ServerId and ItemId breaks the unique index and aborts with an exception; on
     * success the new row Id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    public abstract long insert(LocalItem localItem) throws SQLiteException;

    @Insert(onConflict = OnConflictStrategy.ABORT)
    public abstract List<Long> insert(LocalItem... localItem) throws SQLiteException;

    /**
     * The anchor picks rows whose ParentId equals the given ItemId; each recursive step adds rows
     * whose ParentId equals the ItemId of a row already found. UNION drops repeats, so the walk
     * ends even if links loop. The ItemId of every row gathered is returned.
     */
    @Query("WITH RECURSIVE cte_children AS ( SELECT Id as Id, ParentId FROM library_items WHERE ParentId = :ItemId AND ServerId = :ServerId UNION SELECT library_items.Id, library_items.ParentId FROM library_items JOIN cte_children ON library_items.ParentId = (SELECT ItemId FROM library_items AS parent WHERE parent.Id = cte_children.Id) WHERE ServerId = :ServerId ) SELECT ItemId FROM library_items JOIN cte_children ON cte_children.Id = library_items.Id")
    public abstract List<String> getChildItemIdsRecursive(String ServerId, String ItemId);

    @Query("UPDATE library_items SET Status = :status WHERE Id = :id")
    public abstract void updateSyncStatusForItem(long id, SyncJobStatus status);

    /**
     * GROUP BY returns each distinct Type once; profileId is matched against ServerId.
     */
    @Query("SELECT Type FROM library_items WHERE ServerId = :profileId GROUP BY Type")
    public abstract List<String> getLibraryItemTypes(String profileId);

    /**
     * Deletes the given rows, then makes one pass for empty containers, and returns the containers
     * it removed. A container that becomes empty only because another container was removed in
     * this same pass is left for a later call.
     */
    public List<LocalItem> deleteItemsAndContainers(String profileId, List<LocalItem> localItemsToDelete) {
        delete(localItemsToDelete);
        List<LocalItem> emptyContainers = getEmptyContainerItems(profileId);
        delete(emptyContainers);
        return emptyContainers;
    }

    /**
     * Containers are rows of the three listed types that have no row on the same server whose
     * ParentId equals their ItemId.
     */
    @Query("SELECT *\n" +
            "FROM library_items\n" +
            "WHERE ServerId = :profileId\n" +
            "  AND Type IN ('MusicArtist', 'Genre', 'MusicAlbum')\n" +
            "  AND NOT EXISTS (\n" +
            "    SELECT 1\n" +
            "    FROM library_items AS children\n" +
            "    WHERE children.ServerId = :profileId\n" +
            "      AND children.ParentId = library_items.ItemId\n" +
            ")")
    public abstract List<LocalItem> getEmptyContainerItems(String profileId);
}

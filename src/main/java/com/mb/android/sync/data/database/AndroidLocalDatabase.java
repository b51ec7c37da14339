/*
 * Wraps the two DAOs of the shared LibraryDatabase, and most methods hand their arguments straight
 * to LocalItemDao or OfflineActionDao. Two methods add logic of their own. updateLocalItem turns a
 * save into an insert or an update keyed by server id and item id. getLocalItemsByQuery builds SQL
 * at run time, binding every value as a parameter and taking the sort column only from a fixed
 * list.
 */
package com.mb.android.sync.data.database;

import android.content.Context;

import androidx.sqlite.db.SimpleSQLiteQuery;

import com.google.common.util.concurrent.ListenableFuture;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.data.SyncJobStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's store of synced library items and queued offline actions, over the Room database.
 */
public class AndroidLocalDatabase {

    /**
     * Statuses under which a synced item is on the device and can be used in place of the
     * server's.
     */
    private static final int[] AVAILABLE_STATUSES = {SyncJobStatus.Completed.getValue(), SyncJobStatus.CompletedWithError.getValue()};

    /**
     * Columns the page may sort by.
     */
    private static final List<String> SORT_COLUMNS = Arrays.asList("SortName", "DateCreated", "IndexNumber", "ParentIndexNumber", "Type");

    protected final ILogger logger;
    private final LocalItemDao localItemDao;
    private final OfflineActionDao offlineActionDao;

    public AndroidLocalDatabase(Context context, ILogger logger) {
        this.logger = logger;
        LibraryDatabase database = LibraryDatabase.getInstance(context);
        localItemDao = database.localItemDao();
        offlineActionDao = database.offlineActionDao();
    }

    public ListenableFuture<LocalItem> getLocalItemAsync(String serverId, String itemId) {
        // Only this lookup passes AVAILABLE_STATUSES to the DAO; the synchronous getLocalItem
        // below passes no statuses.
        return localItemDao.getLibraryItemAsync(serverId, itemId, AVAILABLE_STATUSES);
    }

    public LocalItem getLocalItem(String serverId, String itemId) {
        List<LocalItem> items = localItemDao.getLibraryItems(serverId, new String[]{itemId});
        // Reuses the list query with a single id and returns its first row, or null when none
        // matched.
        return items.isEmpty() ? null : items.get(0);
    }

    public LocalItem getLocalItem(long id) {
        return localItemDao.getLibraryItem(id);
    }

    public LocalItem getLocalItemWithLocalPath(String localPath) {
        return localItemDao.getLibraryItemWithLocalPath(localPath);
    }

    public boolean getLocalItemExists(long id) {
        return localItemDao.getlibraryItemExists(id);
    }

    public List<LocalItem> getAllLocalItems(String serverId) {
        return localItemDao.getAllLibraryItems(serverId);
    }

    public List<LocalItem> getLocalItemsByType(String serverId, String[] types) {
        return localItemDao.getLibraryItemsByType(serverId, types);
    }

    public List<LocalItem> getLocalItemsByIds(String serverId, String[] itemIds) {
        return localItemDao.getLibraryItems(serverId, itemIds);
    }

    public List<LocalItem.ItemIdPathPair> getLocalItemIdAndPaths(String serverId, String[] itemIds) {
        return localItemDao.getLibraryItemIdAndPath(serverId, itemIds);
    }

    public List<String> getLibraryItemTypes(String serverId) {
        return localItemDao.getLibraryItemTypes(serverId);
    }

    public List<String> getChildItemIds(String serverId, String itemId) {
        return localItemDao.getChildItemIdsRecursive(serverId, itemId);
    }

    public String getLocalPathForLibraryItem(String serverId, String itemId) {
        return localItemDao.getLocalPathForLibraryItem(serverId, itemId);
    }

    public SyncJobStatus getSyncStatusForLibraryItem(String serverId, String itemId) {
        return localItemDao.getSyncStatusForLibraryItem(serverId, itemId);
    }

    /**
     * Stores the item: a row already held for its server and item id is replaced, otherwise a new
     * row is added. Changes made to the loaded item are written into its JSON first.
     */
    public void updateLocalItem(LocalItem localItem) {
        localItem.saveLibraryItem();
        // Id 0 marks an item not yet known to be stored. The row id is looked up by server and
        // item id, so saving a freshly built LocalItem for an item already held updates that row
        // instead of adding a second one.
        if (localItem.Id == 0) {
            localItem.Id = localItemDao.getLibraryItemId(localItem.ServerId, localItem.ItemId);
        }
        // Still 0 after the lookup means no row exists, so the row is inserted and its new id is
        // kept. Example: the first save of server s1 item 42 inserts a row and sets Id; a later
        // new LocalItem for s1/42 finds that Id and goes to update.
        if (localItem.Id == 0) {
            localItem.Id = localItemDao.insert(localItem);
        } else {
            localItemDao.update(localItem);
        }
    }

    public void updateSyncStatusForItem(LocalItem localItem, SyncJobStatus status) {
        // The object's status is set as well so the caller's copy matches the stored row.
        localItem.Status = status;
        localItemDao.updateSyncStatusForItem(localItem.Id, status);
    }

    public void insertOfflineAction(OfflineAction action) {
        offlineActionDao.insert(action);
    }

    public List<OfflineAction> getOfflineActions(String serverId) {
        return offlineActionDao.getAllByServerId(serverId);
    }

    public void deleteOfflineActions(List<OfflineAction> actions) {
        offlineActionDao.delete(actions);
    }

    public void deleteLocalItem(LocalItem item) {
        localItemDao.delete(item);
    }

    public void deleteLocalItem(String serverId, String itemId) {
        localItemDao.delete(serverId, itemId);
    }

    public List<LocalItem> deleteLocalItemsAndContainers(String serverId, List<LocalItem> localItemsToDelete) {
        return localItemDao.deleteItemsAndContainers(serverId, localItemsToDelete);
    }

    /**
     * Reads one page of the server's items that match the options, with the count of all matches.
     */
    public GetLibraryItemsResponse getLocalItemsByQuery(String serverId, Options options) {
        // The clause starts at FROM so the same text and arguments serve both the count query and
        // the page query.
        StringBuilder where = new StringBuilder(" FROM library_items WHERE ServerId = ?");
        List<Object> args = new ArrayList<>();
        args.add(serverId);

        // Column names are literals here. Only the values from options go in, as bound arguments,
        // and a null value adds no condition.
        String[][] filters = {{"ParentId", options.ParentId}, {"AlbumId", options.AlbumId},
                {"SeriesId", options.SeriesId}, {"SeasonId", options.SeasonId}, {"MediaType", options.MediaType}};
        for (String[] filter : filters) {
            if (filter[1] != null) {
                where.append(" AND ").append(filter[0]).append(" = ?");
                args.add(filter[1]);
            }
        }
        if (options.IncludeItemTypes != null && options.IncludeItemTypes.length > 0) {
            where.append(" AND Type IN (").append(String.join(",", Collections.nCopies(options.IncludeItemTypes.length, "?"))).append(")");
            args.addAll(Arrays.asList(options.IncludeItemTypes));
        }
        if (options.IsFolder != null) {
            where.append(" AND IsFolder = ?");
            // Stored as 1 or 0, the way SQLite keeps booleans.
            args.add(options.IsFolder ? 1 : 0);
        }

        GetLibraryItemsResponse response = new GetLibraryItemsResponse();
        // The count runs before the LIMIT and OFFSET arguments are added, so its placeholders
        // match its args and the total ignores paging.
        response.TotalRecordCount = localItemDao.getItemCountForQuery(new SimpleSQLiteQuery("SELECT COUNT(*)" + where, args.toArray()));

        StringBuilder sql = new StringBuilder("SELECT *").append(where);
        // A column name can't be a bound parameter, so SortBy is used only when it is in
        // SORT_COLUMNS; anything else, null included, sorts by SortName.
        String sortColumn = options.SortBy != null && SORT_COLUMNS.contains(options.SortBy) ? options.SortBy : "SortName";
        // Only "Descending", in any letter case, sorts downward; every other value, null included,
        // gives ASC.
        sql.append(" ORDER BY ").append(sortColumn).append("Descending".equalsIgnoreCase(options.SortOrder) ? " DESC" : " ASC");
        sql.append(" LIMIT ? OFFSET ?");
        // SQLite reads a negative LIMIT as no limit, so a null Limit returns every row from the
        // offset. Example: StartIndex 20 with Limit 10 returns matches 21 to 30.
        args.add(options.Limit != null ? options.Limit : -1);
        args.add(options.StartIndex != null ? options.StartIndex : 0);
        response.Items = localItemDao.getItemsByQuery(new SimpleSQLiteQuery(sql.toString(), args.toArray()));
        return response;
    }

    /**
     * The page's query for getLibraryItems; unset members don't filter.
     */
    public static class Options {
        public String ParentId;
        public String AlbumId;
        public String SeriesId;
        public String SeasonId;
        public String MediaType;
        public String[] IncludeItemTypes;
        public Boolean IsFolder;
        public String SortBy;
        public String SortOrder;
        public Integer StartIndex;
        public Integer Limit;
    }

    public static class GetLibraryItemsResponse {
        public List<LocalItem> Items;
        /**
         * Counts every match of the filters, so it exceeds the size of Items when only one page is
         * requested.
         */
        public int TotalRecordCount;
    }
}

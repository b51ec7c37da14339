/*
 * Declares three operations on queued offline actions: list them by server, add one, and remove a
 * batch matched by ActionId.
 */
package com.mb.android.sync.data.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface OfflineActionDao {

    @Query("SELECT * FROM offline_action WHERE ServerId = :serverId")
    List<OfflineAction> getAllByServerId(String serverId);

    /**
     * ABORT fails the insert on an ActionId clash; an ActionId of zero always receives a new id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(OfflineAction offlineAction);

    @Delete
    void delete(List<OfflineAction> offlineActionList);
}

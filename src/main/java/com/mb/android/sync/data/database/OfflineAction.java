/*
 * Defines the Room row for an action recorded while offline for one item, server and user, with an
 * optional playback position and an int Type code.
 */
package com.mb.android.sync.data.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import java.util.Date;

@Entity(tableName = "offline_action")
public class OfflineAction {
    /**
     * Zero on a new object, which makes the insert assign a fresh id.
     */
    @PrimaryKey(autoGenerate = true)
    @TypeConverters({Converters.class})
    public int ActionId;

    @TypeConverters({Converters.class})
    public Date Date;

    @TypeConverters({Converters.class})
    public String ItemId;

    @TypeConverters({Converters.class})
    public String ServerId;

    /**
     * Null when no position applies; stored as NULL.
     */
    @TypeConverters({Converters.class})
    @ColumnInfo
    public Long PositionTicks = null;

    @TypeConverters({Converters.class})
    public int Type;

    @TypeConverters({Converters.class})
    public String UserId;
}

/*
 * Lets Room store Date and SyncJobStatus fields as numbers and read them back, keeping null as
 * null in both directions.
 */
package com.mb.android.sync.data.database;

import androidx.room.TypeConverter;

import com.mb.android.sync.data.SyncJobStatus;

import java.util.Date;

/**
 * Room column conversions: dates as millisecond timestamps, sync status as its int value.
 */
public class Converters {

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Integer fromSyncJobStatus(SyncJobStatus status) {
        return status == null ? null : status.getValue();
    }

    @TypeConverter
    public static SyncJobStatus toSyncJobStatus(Integer value) {
        // An int that matches no status comes back from forValue as null.
        return value == null ? null : SyncJobStatus.forValue(value);
    }
}

package com.mb.android.sync.data;

/**
 * State of a synced item's transfer, stored in library_items.Status as its int value.
 */
public enum SyncJobStatus {
    Transferring(0),
    Completed(1),
    CompletedWithError(2),
    Failed(3);

    private final int intValue;

    SyncJobStatus(int value) {
        intValue = value;
    }

    public int getValue() {
        return intValue;
    }

    public static SyncJobStatus forValue(int value) {
        for (SyncJobStatus status : values()) {
            if (status.intValue == value) {
                return status;
            }
        }
        return null;
    }
}

/*
 * Holds a target id and a list of local item ids, both assigned once by the constructor and never
 * reassigned.
 */
package com.mb.android.model.sync;

import java.util.List;

public class SyncDataRequest {
    public SyncDataRequest(String targetId, List<String> localItemIds) {
        TargetId = targetId;
        LocalItemIds = localItemIds;
    }

    private final String TargetId;
    private final List<String> LocalItemIds;
}

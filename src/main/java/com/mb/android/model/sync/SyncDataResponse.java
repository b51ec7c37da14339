package com.mb.android.model.sync;

import java.util.List;

public class SyncDataResponse {

    /**
     * Local item ids that the server no longer has or no longer syncs to this device.
     */
    public List<String> ItemIdsToRemove;
}

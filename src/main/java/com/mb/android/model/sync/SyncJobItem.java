package com.mb.android.model.sync;

/**
 * One item of a sync job, as the server lists it.
 */
public class SyncJobItem {

    public int Id;
    public String JobId;
    public String ItemId;
    public String Status;
}

/*
 * Public fields of a sync job request; the booleans default to false and ItemLimit may be null.
 */
package com.mb.android.model.sync;

public class SyncJobRequest {

    public String TargetId;
    public String[] ItemIds;
    public String ParentId;
    public String UserId;
    public boolean UnwatchedOnly;
    public boolean SyncNewContent;
    public Integer ItemLimit;
    public boolean Downloaded;
}

/*
 * Holds the job items returned for a newly created sync job.
 */
package com.mb.android.model.sync;

public class SyncJobCreationResult {

    public SyncJobItem[] JobItems;
}

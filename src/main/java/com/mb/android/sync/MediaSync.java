package com.mb.android.sync;

import android.content.Context;

import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.sync.SyncJobCreationResult;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.LocalAssetHelper;
import com.mb.android.sync.data.SyncJobStatus;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.LocalItem;
import com.mb.android.sync.data.database.OfflineAction;

import java.io.File;
import java.util.List;

/**
 * Records media that reached the device outside a server sync job as a synced item of the server,
 * and sends the actions queued while offline.
 */
public class MediaSync {

    private final Context context;
    private final ILogger logger;
    private final ApiClient apiClient;
    private final AndroidLocalDatabase localDatabase;

    public MediaSync(Context context, ILogger logger, ApiClient apiClient, AndroidLocalDatabase localDatabase,
            LocalAssetHelper localAssetHelper, AppSettings appSettings) {
        this.context = context;
        this.logger = logger;
        this.apiClient = apiClient;
        this.localDatabase = localDatabase;
    }

    /**
     * Asks the server for a sync job for the item, which is already on the device at localPath,
     * stores it as a local item and reports its transfer. Without a job the file is deleted.
     */
    public void reportItemSynced(BaseItemDto item, String localPath) {
        apiClient.getSyncJobForDownloadedItem(item, new Response<SyncJobCreationResult>() {
            @Override
            public void onResponse(SyncJobCreationResult result) {
                if (result == null || result.JobItems == null || result.JobItems.length == 0) {
                    onError(new IllegalStateException("No sync job item for " + item.getId()));
                    return;
                }

                LocalItem localItem = new LocalItem();
                localItem.setItem(item);
                localItem.ItemId = item.getId();
                localItem.ServerId = apiClient.getServerId();
                localItem.LocalPath = localPath;
                localItem.SyncJobItemId = result.JobItems[0].Id;
                localItem.Status = SyncJobStatus.Transferring;
                localDatabase.updateLocalItem(localItem);
                new AndroidFileRepository(context, logger).finishMediaStoreInsert(context, localPath);

                apiClient.reportSyncJobItemTransferred(localItem.SyncJobItemId, new Response<String>() {
                    @Override
                    public void onResponse(String response) {
                        localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.Completed);
                    }

                    @Override
                    public void onError(Exception ex) {
                        localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.CompletedWithError);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("Failed to create a sync job for %s", ex, item.getId());
                new File(localPath).delete();
            }
        });
    }

    /**
     * Once the server's address is found, sends its queued offline actions and deletes those sent
     * when the server has accepted them; on error they stay queued for the next time.
     */
    public void reportOfflineActions() {
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {
                List<OfflineAction> actions = localDatabase.getOfflineActions(apiClient.getServerId());
                if (actions.isEmpty()) {
                    return;
                }
                apiClient.reportOfflineActions(actions, new Response<String>() {
                    @Override
                    public void onResponse(String response) {
                        localDatabase.deleteOfflineActions(actions);
                    }

                    @Override
                    public void onError(Exception ex) {
                        logger.ErrorException("Failed to report offline actions to %s", ex, apiClient.getServerName());
                    }
                });
            }
        });
    }
}

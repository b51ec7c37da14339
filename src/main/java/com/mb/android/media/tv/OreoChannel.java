package com.mb.android.media.tv;

import android.content.Context;

import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.logging.ILogger;

/**
 * One of the app's channels on the TV home screen, known by the TV provider's channel id and the
 * app's own internal id.
 */
public class OreoChannel {

    private final long channelId;
    private final String internalId;
    private final boolean browsable;

    public OreoChannel(long channelId, String internalId, boolean browsable) {
        this.channelId = channelId;
        this.internalId = internalId;
        this.browsable = browsable;
    }

    public String getInternalId() {
        return internalId;
    }

    public void clearPrograms(Context context, ILogger logger) {
        int deleted = context.getContentResolver().delete(TvContractCompat.buildPreviewProgramsUriForChannel(channelId), null, null);
        logger.Info("Removed %d program(s) from channel %s", deleted, internalId);
    }

    /**
     * Adds the item as a program that opens it in the app; a higher weight ranks it earlier.
     */
    public void addNewProgram(Context context, ILogger logger, BaseItemDto item, ApiClient apiClient, int weight) {
        String mediaId = item.getServerId() + "/" + item.getId();

        PreviewProgram.Builder builder = new PreviewProgram.Builder()
                .setChannelId(channelId)
                .setWeight(weight)
                .setIntent(RecommendationManager.getIntent(context, item))
                .setContentId(mediaId)
                .setInternalProviderId(mediaId);

        RecommendationManager.setProperties(builder, item, apiClient);

        context.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
        logger.Debug("Added %s to channel %s", mediaId, internalId);
    }
}

/*
 * Publishes the server's resumable video items to the Android TV home screen, as rows in the
 * system Watch Next provider and, when enabled, as programs in a custom continue-watching channel.
 * loadAllChannels loads the already-published channels once, resolves the last-used client's
 * server URL, then fetches up to 25 resume items. The broadcast receiver runs the same fetch after
 * an episode finishes playing. refreshWatchNext reconciles provider rows against the fetched
 * items, and the static helpers fill a preview-program builder with title, type, progress, date
 * and artwork.
 */
package com.mb.android.media.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.tvprovider.media.tv.BasePreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.mb.android.MainActivity;
import com.mb.android.R;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.media.MediaSource;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.entities.ImageType;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecommendationManager extends BroadcastReceiver {

    /**
     * Internal id used both to find the custom channel among the published ones and to create it
     * when it is missing.
     */
    private final String CONTINUE_WATCHING_CHANNEL = "CONTINUE_WATCHING";

    private final ConnectionManager connectionManager;
    private final Context context;
    private final ILogger logger;

    /**
     * Set only on API 26 or later with the live TV feature; loadAllChannels does nothing when it
     * is false.
     */
    private boolean isEnabled;
    private boolean isCustomChannelEnabled;
    /**
     * Set after the first load of published channels, so later calls skip the async load and go
     * straight to fetching items.
     */
    private boolean channelsLoaded;

    /**
     * Replaced by the loader's result, and appended to when the custom channel has to be created.
     */
    private List<OreoChannel> mPublishedChannels = new ArrayList<>();

    public RecommendationManager(ConnectionManager connectionManager, Context context, ILogger logger) {

        this.connectionManager = connectionManager;
        this.context = context;
        this.logger = logger;

        isEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_TV);

        // The custom channel follows the same platform check and has no separate switch here.
        isCustomChannelEnabled = isEnabled;
    }

    public void loadAllChannels() {

        if (!isEnabled) return;

        if (!channelsLoaded) {
            // The listener stores the loaded list before fetching items, so findChannel sees
            // channels that already exist instead of creating a second one.
            LoadPublishedChannels task = new LoadPublishedChannels(context, new LoadPublishedChannels.Listener() {
                @Override
                public void onPublishedChannelsLoaded(List<OreoChannel> channels) {

                    channelsLoaded = true;

                    mPublishedChannels = channels;

                    loadAllChannelsInternal();
                }
            });

            task.execute();

        } else {

            loadAllChannelsInternal();
        }
    }

    private void loadAllChannelsInternal() {

        final ApiClient apiClient = connectionManager.getLastUsedApiClient();

        // With no last-used client there is no server to query, so nothing is refreshed.
        if (apiClient == null) return;

        // Items are fetched only after the server URL has been resolved.
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo server, String url, ConnectionMode mode) {

                loadNextUpChannel(apiClient);
            }
        });
    }

    /**
     * Rebuilds the custom channel: it finds or creates it, removes every existing program, then
     * adds one program per item in list order. An empty list leaves the channel empty.
     */
    private synchronized void refreshContinueWatching(final ApiClient apiClient, List<BaseItemDto> items) {

        OreoChannel channel = findChannel(CONTINUE_WATCHING_CHANNEL);

        if (channel == null) {
            // A new channel is registered through OreoChannelHelper, wrapped under the same
            // internal id, and remembered so the next refresh reuses it.
            channel = new OreoChannel(OreoChannelHelper.addChannel(
                    context,
                    logger,
                    CONTINUE_WATCHING_CHANNEL,
                    context.getString(R.string.HeaderContinueWatching),
                    "Continue Watching",
                    R.drawable.icon,
                    true),
                    CONTINUE_WATCHING_CHANNEL,
                    true);
            mPublishedChannels.add(channel);
        }

        channel.clearPrograms(context, logger);

        for (BaseItemDto item : items) {
            channel.addNewProgram(context, logger, item, apiClient, 99);
        }
    }

    /**
     * Linear search by internal id; returns null when the list is null or nothing matches.
     */
    private OreoChannel findChannel(String internalId) {

        if (mPublishedChannels != null) {
            for (OreoChannel channel : mPublishedChannels) {
                if (internalId.equals(channel.getInternalId())) {
                    return channel;
                }
            }
        }
        return null;
    }

    private void loadNextUpChannel(final ApiClient apiClient) {

        // Without an access token, both outputs are refreshed with an empty list, so entries from
        // an earlier session are removed.
        if (!apiClient.hasAccessToken()) {
            refreshWatchNext(apiClient, new ArrayList<BaseItemDto>());
            if (isCustomChannelEnabled) {
                refreshContinueWatching(apiClient, new ArrayList<BaseItemDto>());
            }
            return;
        }

        // Requests at most 25 recursive video items with the fields that setProperties reads.
        HashMap<String, String> options = new HashMap<>();
        options.put("Limit", "25");
        options.put("Fields", "ProductionYear,PremiereDate,Overview,PrimaryImageAspectRatio");
        options.put("Recursive", "true");
        options.put("MediaTypes", "Video");

        apiClient.getResumeItems(options, new Response<ApiClient.GetItemsResponse>() {

            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {

                // Watch Next is always refreshed, and the custom channel only when it is enabled.
                refreshWatchNext(apiClient, result.Items);

                if (isCustomChannelEnabled) {
                    refreshContinueWatching(apiClient, result.Items);
                }
            }

            @Override
            public void onError(Exception exception) {

                super.onError(exception);

                // On failure nothing is refreshed, so existing rows and programs stay as they
                // were.
                logger.ErrorException("Error adding NextUp items", exception);
            }
        });
    }

    /**
     * Reconciles provider rows with items by media id. A row whose content id is not among the
     * items is deleted, and a matched item is dropped from the map; the items left over are
     * inserted. Example: items A,B with rows B,C deletes C, keeps B and inserts A. Items with a
     * repeated media id collapse to the last one.
     */
    private synchronized void refreshWatchNext(ApiClient apiClient, List<BaseItemDto> items) {

        final Set<String> mediaIds = new HashSet<>();
        final Map<String, BaseItemDto> itemsMap = new HashMap<>();

        for (BaseItemDto item : items) {
            String id = item.getMediaId();
            mediaIds.add(id);
            itemsMap.put(id, item);
        }

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms.CONTENT_URI,
                    new String[]{
                            androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms._ID,
                            androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms.COLUMN_CONTENT_ID},
                    null,
                    null,
                    null);
            // A null cursor returns before the insert loop, so nothing is deleted or added.
            if (cursor == null) {
                return;
            }
            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms._ID);
                int contentIdColumn = cursor.getColumnIndex(androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms.COLUMN_CONTENT_ID);

                do {
                    final long id = cursor.getLong(idColumn);
                    final String mediaId = cursor.getString(contentIdColumn);

                    if (!mediaIds.contains(mediaId)) {
                        // This episode is no longer valid in next up, remove it
                        deleteWatchNext(androidx.tvprovider.media.tv.TvContractCompat.buildWatchNextProgramUri(id));
                    } else {
                        itemsMap.remove(mediaId);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure partway keeps the deletions already made, and the remaining items are
            // still inserted below.
            logger.ErrorException("Error deleting existing watch next entry", e);
        } finally {
            // The finally block closes the cursor on every path, including the early return and
            // the exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // These were left over, add them now
        for (BaseItemDto item : itemsMap.values()) {
            addWatchNext(apiClient, item);
        }
    }

    public static Intent getIntent(Context context, BaseItemDto item) {

        // The application context plus a fixed action and the server and item ids let MainActivity
        // start playback of this item.
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.setAction("com.mb.android.ACTION_START_PLAYBACK");
        intent.putExtra("serverId", item.getServerId());
        intent.putExtra("itemId", item.getId());

        return intent;
    }

    private void addWatchNext(final ApiClient apiClient, final BaseItemDto item) {

        // The content id and the provider id are both "serverId/itemId", for example "s1/42".
        String mediaId = item.getServerId() + "/" + item.getId();

        WatchNextProgram.Builder builder = new WatchNextProgram.Builder();
        // Movie is only a default type; setProperties replaces it with episode, movie or clip. The
        // engagement time is the moment of insertion.
        builder.setType(androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                .setWatchNextType(androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT)
                .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                .setIntent(getIntent(context, item))
                .setContentId(mediaId)
                .setInternalProviderId(mediaId);

        setProperties(builder, item, apiClient);

        context.getContentResolver()
                .insert(androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms.CONTENT_URI,
                        builder.build().toContentValues());
    }

    private void deleteWatchNext(Uri watchNextProgramUri) {

        // A delete count below one means no row was removed; this is only logged.
        if (context.getContentResolver().delete(watchNextProgramUri, null, null) < 1) {
            logger.Error("Error deleting existing watch next entry at %s", watchNextProgramUri);
        }
    }

    /**
     * Refreshes only for the playback-end action with an episode item type, both compared
     * case-insensitively; any other broadcast is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The Watch Next provider needs Android O or later as well as the live TV feature.
        boolean isOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_TV);

        if (isOreo) {

            final ApiClient apiClient = connectionManager.getLastUsedApiClient();

            if (apiClient == null) {
                return;
            }

            if ("com.mb.android.ACTION_PLAYBACK_END".equalsIgnoreCase(intent.getAction())
                    && "episode".equalsIgnoreCase(intent.getStringExtra("itemType"))) {
                apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
                    @Override
                    public void onUrlDetermined(ServerInfo server, String url, ConnectionMode mode) {

                        loadNextUpChannel(apiClient);
                    }
                });
            }
        }
    }

    /**
     * Title and description come first. For an episode, the title is then replaced by the series
     * name and the season and episode titles are set. Any type other than episode or movie becomes
     * a clip.
     */
    public static void setProperties(BasePreviewProgram.Builder builder, BaseItemDto item, ApiClient apiClient) {

        builder.setTitle(item.getFullName())
                .setDescription(item.getDescription());

        if ("episode".equalsIgnoreCase(item.getType())) {

            builder.setType(androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE)
                .setTvSeriesItemType(0)
                .setSeasonTitle(item.getSeasonName())
                .setEpisodeTitle(item.getEpisodeTitle())
                .setTitle(item.getSeriesName());
            // Season and episode numbers are set only when they are present, so a missing number
            // is not written.
            if (item.getParentIndexNumber() != null) {
                builder.setSeasonNumber(item.getParentIndexNumber());
            }
            if (item.getIndexNumber() != null) {
                builder.setEpisodeNumber(item.getIndexNumber());
            }

        } else if ("movie".equalsIgnoreCase(item.getType())) {

            builder.setType(androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns.TYPE_MOVIE);
        } else {

            builder.setType(androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns.TYPE_CLIP);
        }

        if (item.getUserData() != null) {
            // Position ticks divided by 10,000 give milliseconds, for example 600,000,000 ticks
            // gives 60,000 ms.
            builder.setLastPlaybackPositionMillis((int) (item.getUserData().getPlaybackPositionTicks() / 10000));
        }

        if (item.getPremiereDate() != null) {
            builder.setReleaseDate(item.getPremiereDate());
        }

        setImage(builder, item, apiClient);
    }

    /**
     * Sets the thumbnail whenever a thumb URL exists. The poster defaults to the item's primary
     * image with its own ratio. For an episode, the poster is the series primary image at ratio
     * 2:3 when the series id and tag exist, otherwise the thumb at 16:9. If no primary image is
     * found, the thumb is used; with neither, no poster is set.
     */
    public static void setImage(BasePreviewProgram.Builder builder, BaseItemDto item, ApiClient apiClient) {

        String thumb = MediaSource.getThumbUrl(apiClient, item);
        if (thumb != null) {
            builder.setThumbnailUri(Uri.parse(thumb));
        }
        String primary = MediaSource.getImageUrl(apiClient, item);
        Double aspectRatio = item.getPrimaryImageAspectRatio();

        if ("episode".equalsIgnoreCase(item.getType())) {

            if (item.getSeriesId() != null && item.getSeriesPrimaryImageTag() != null) {
                primary = MediaSource.getImageUrl(apiClient, item.getSeriesId(), item.getSeriesPrimaryImageTag(), ImageType.Primary);
                // 1/1.5 is about 0.667, which getImageAspect maps to 2:3.
                aspectRatio = 1.0d / 1.5d;
            } else if (thumb != null) {
                primary = thumb;
                aspectRatio = 16d / 9d;
            }
        }

        if (primary == null) {
            primary = thumb;
            aspectRatio = 16d / 9d;
        }

        if (primary != null) {
            builder.setPosterArtUri(Uri.parse(primary));
            builder.setPosterArtAspectRatio(getImageAspect(aspectRatio));
        }
    }

    /**
     * Buckets the ratio: 1.4 or more gives 16:9 (for example 1.78), 1.2 or more gives 4:3 (1.33),
     * 0.9 or more gives 1:1 (1.0). Anything lower, or null, gives 2:3 (0.667).
     */
    public static int getImageAspect(Double aspectRatio) {

        if (aspectRatio == null) return androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3;

        if (aspectRatio >= 1.4) {
            return androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9;
        }
        if (aspectRatio >= 1.2) {
            return androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_4_3;
        }
        if (aspectRatio >= .9) {
            return androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_1_1;
        }

        return androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3;
    }
}

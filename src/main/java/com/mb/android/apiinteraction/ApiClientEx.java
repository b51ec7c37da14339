/*
 * Extends ApiClient so that items stored for offline use, marked by ids starting with "local:",
 * are read from and updated in the local AndroidLocalDatabase instead of the server. getItem looks
 * every id up locally first and falls back to the server on a miss or a failed lookup. For local
 * ids, playback start is dropped, progress updates the saved resume point of resumable audio, and
 * stop also queues an OfflineAction for a later sync. If the local lookup fails, the prefix is
 * stripped and the server is told instead. Callbacks run on directExecutor, on whichever thread
 * completes the database future.
 */
package com.mb.android.apiinteraction;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.UserItemDataDto;
import com.mb.android.model.extensions.StringHelper;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.session.PlaybackProgressInfo;
import com.mb.android.model.session.PlaybackStopInfo;
import com.mb.android.sync.data.LocalAssetHelper;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.LocalItem;
import com.mb.android.sync.data.database.OfflineAction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public class ApiClientEx extends ApiClient {
    private static final String LOCAL_PREFIX = "local:";

    private final AndroidLocalDatabase itemRepository;

    public ApiClientEx(ServerInfo serverInfo, Context context, ILogger logger, Executor backgroundExecutor, LocalAssetHelper localAssetHelper) {
        super(serverInfo, context, logger, backgroundExecutor, localAssetHelper);
        itemRepository = new AndroidLocalDatabase(context, logger);
    }

    /**
     * A null or empty id is never local.
     */
    private boolean isLocalId(String id) {
        return !TextUtils.isEmpty(id) && id.startsWith(LOCAL_PREFIX);
    }

    /**
     * Example: "local:abc" becomes "abc", while "abc" and null are returned unchanged.
     */
    private String stripLocalPrefix(String val) {
        if (isLocalId(val)) {
            return val.substring(LOCAL_PREFIX.length());
        }
        return val;
    }

    @Override
    public void getItem(final String userId, String itemId, final Response<BaseItemDto> response) {
        // The prefix is stripped for every id, so the local lookup runs even for plain server ids,
        // and both lookups use the bare id.
        itemId = stripLocalPrefix(itemId);
        // The anonymous callback needs an effectively final copy because itemId was reassigned
        // above.
        final String finalItemId = itemId;
        Futures.addCallback(itemRepository.getLocalItemAsync(getServerId(), itemId), new FutureCallback<LocalItem>() {
            @Override
            public void onSuccess(@NullableDecl LocalItem result) {

                if (result != null) {
                    response.onResponse(result.getItem());
                } else {
                    // ApiClientEx.super calls the base implementation; a plain getItem call here
                    // would re-enter this override.
                    ApiClientEx.super.getItem(userId, finalItemId, response);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                ApiClientEx.super.getItem(userId, finalItemId, response);
            }

        }, MoreExecutors.directExecutor());
    }

    @Override
    public void getItems(String userId, HashMap<String, String> map, Response<GetItemsResponse> response) {
        // Pure delegation, with no local lookup for item lists.
        super.getItems(userId, map, response);
    }

    @Override
    public void reportPlaybackStart(PlaybackProgressInfo info) {
        // Start reports for local items are never sent anywhere.
        if (!isLocalId(info.ItemId)) {
            super.reportPlaybackStart(info);
        }
    }

    @Override
    public void reportPlaybackProgressInternal(final PlaybackProgressInfo info) {


        // When the lookup succeeds, nothing goes to the server, even if the item is missing or is
        // not audio.
        if (isLocalId(info.ItemId)) {

            // Update data for audio books locally only
            Futures.addCallback(itemRepository.getLocalItemAsync(getServerId(), stripLocalPrefix(info.ItemId)), new FutureCallback<LocalItem>() {
                @Override
                public void onSuccess(@NullableDecl LocalItem result) {
                    if (result != null && result.getItem() != null) {
                        BaseItemDto item = result.getItem();

                        //Update resume point for audio books
                        if ("Audio".equals(item.getMediaType()) && item.getSupportsResume()) {

                            // Changes the item in memory, then persists the whole LocalItem that
                            // holds it.
                            updateUserItemData(item, info.PositionTicks);
                            itemRepository.updateLocalItem(result);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // Mutates the caller's info object so that the server receives the bare id.
                    info.ItemId = stripLocalPrefix(info.ItemId);
                    ApiClientEx.super.reportPlaybackProgressInternal(info);
                }

            }, MoreExecutors.directExecutor());

            return;
        }

        super.reportPlaybackProgressInternal(info);
    }

    @Override
    public void reportPlaybackStop(final PlaybackStopInfo info) {
        if (isLocalId(info.ItemId)) {

            // Update data for audio books locally only
            Futures.addCallback(itemRepository.getLocalItemAsync(getServerId(), stripLocalPrefix(info.ItemId)), new FutureCallback<LocalItem>() {
                @Override
                public void onSuccess(@NullableDecl LocalItem result) {
                    if (result != null && result.getItem() != null) {
                        BaseItemDto item = result.getItem();

                        // The OfflineAction is queued for every local audio item, including items
                        // that do not support resume.
                        if ("Audio".equals(item.getMediaType())) {

                            if (item.getSupportsResume()) {
                                updateUserItemData(item, info.PositionTicks);
                                itemRepository.updateLocalItem(result);
                            }

                            // Queue event for the sync
                            OfflineAction action = new OfflineAction();
                            // The stop time is recorded so that the later sync knows when playback
                            // ended.
                            action.Date = Calendar.getInstance().getTime();
                            action.ItemId = stripLocalPrefix(info.ItemId);
                            action.PositionTicks = info.PositionTicks;
                            action.ServerId = getServerId();
                            action.Type = 0;
                            action.UserId = getUserId();

                            itemRepository.insertOfflineAction(action);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    info.ItemId = stripLocalPrefix(info.ItemId);
                    ApiClientEx.super.reportPlaybackStop(info);
                }

            }, MoreExecutors.directExecutor());

            return;
        }

        super.reportPlaybackStop(info);
    }

    /**
     * Sets the resume position and played percentage, creating UserItemData when it is missing.
     * Once the position passes the completion threshold, it marks the item played and resets both
     * values to zero.
     */
    private void updateUserItemData(BaseItemDto item, long positionTicks) {
        UserItemDataDto userData = item.getUserData();

        if (userData == null) {
            userData = new UserItemDataDto();
            item.setUserData(userData);
        }

        userData.setPlaybackPositionTicks(positionTicks);
        // Example: runtime 1000 ticks at position 500 gives 50.0, and a null runtime gives 0. The
        // percentage is capped at 100.
        double percentage = item.getRunTimeTicks() == null ? 0 : ((positionTicks * 100.0) / item.getRunTimeTicks());
        userData.setPlayedPercentage(Math.min(percentage, 100));

        // Example: audio with runtime 10,000 has a threshold of 9,800, so position 9,900 marks it
        // played. The shown callers only pass audio items.
        double factor = StringHelper.EqualsIgnoreCase(item.getMediaType(), "Audio") ? .98 : .90;

        if (item.getRunTimeTicks() != null && positionTicks > (item.getRunTimeTicks() * factor)) {
            // Mark as played once past the threshold
            userData.setPlayed(true);
            userData.setPlaybackPositionTicks(0L);
            userData.setPlayedPercentage(0.0);
        }
    }
}

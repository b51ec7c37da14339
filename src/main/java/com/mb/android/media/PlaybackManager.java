/*
 * Drives media playback for the media service. It keeps one active Playback, which is either the
 * fixed local player or the remote one, and turns media-session commands, search requests and
 * browse media ids into server queries that build queues of MediaMetadataCompat tracks. The server
 * work is chained through asynchronous callbacks (server URL, then bitrate detection, then item
 * queries) and ends in Playback.play followed by a buffering state. Playback reports back through
 * the Callback methods, which update QueueManager and re-publish PlaybackStateCompat through
 * updatePlaybackState. That state carries custom actions drawn from the shared shuffle, repeat and
 * favorite state. Finished audio queues are saved to AppSettings so that a later bare play request
 * can restore them.
 */
package com.mb.android.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.util.CollectionUtils;
import com.mb.android.MainApp;
import com.mb.android.R;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.media.Display.Display;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.dto.NameIdPair;
import com.mb.android.model.dto.UserItemDataDto;
import com.mb.android.model.extensions.StringHelper;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.data.database.AndroidLocalDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_ALL;
import static android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_GROUP;
import static android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_ONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;

public class PlaybackManager implements Playback.Callback {

    /**
     * Broadcast locally after a favorite toggle succeeds, so other screens can refresh their
     * favorite state.
     */
    public static final String ACTION_FAVORITES_CHANGED = "com.mb.android.ACTION_FAVORITES_CHANGED";
    private final PlaybackServiceCallback mServiceCallback;
    private final MediaSource mediaSource;
    private final Resources mResources;
    /**
     * The currently active player, either localPlayback or remotePlayback. Almost every public
     * command is forwarded to whichever one this holds at the time of the call.
     */
    private Playback mPlayback;
    private final QueueManager mQueueManager;
    private final MediaSessionCallback mMediaSessionCallback;
    private final ILogger logger;
    private final ConnectionManager connectionManager;

    /**
     * Custom action id added to the published state by setCustomAction and matched again in
     * onCustomAction.
     */
    private static final String CUSTOM_ACTION_FAVORITE = "com.mb.android.FAVORITE";
    private final AndroidLocalDatabase localDatabase;
    private final IJsonSerializer jsonSerializer;

    /**
     * Mirror of the player's shuffle flag. It changes only when the player reports back through
     * onShuffleModeChanged, not when shuffle is requested.
     */
    private boolean currentShuffleModeEnabled;
    /**
     * The Playback passed to the constructor. It never changes, and setPlayback switches back to
     * it for local playback.
     */
    private final Playback localPlayback;
    private final ForwardingRemotePlayback remotePlayback;
    private final MediaService.UIMessenger messenger;
    /**
     * True for car-mode requests (playFromMediaId, or onPlayFromSearch without reportEvents). It
     * decides whether the premiere-status check applies to a search.
     */
    private boolean isCarPlay;
    /**
     * Drives the repeat icon in setCustomAction. It is changed only by handleSetRepeatModeAction,
     * not by onSetRepeatMode or setRepeatMode.
     */
    private int currentRepeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;

    /**
     * The service is both the state and notification sink (PlaybackServiceCallback) and the source
     * of the application context for the ConnectionManager, the local database and the remote
     * player.
     */
    public PlaybackManager(MediaService context, Resources resources, QueueManager queueManager,
                           MediaSource mediaSource, Playback playback, MediaService.UIMessenger messenger, ILogger logger) {

        mServiceCallback = context;
        mResources = resources;
        mQueueManager = queueManager;
        this.mediaSource = mediaSource;
        this.logger = logger;
        this.messenger = messenger;
        mMediaSessionCallback = new MediaSessionCallback(logger);
        mPlayback = playback;
        // Registers this manager as the player's callback so status, metadata, queue and
        // completion events arrive here.
        mPlayback.setCallback(this);
        connectionManager = ((MainApp)context.getApplicationContext()).getConnectionManager();
        localDatabase = new AndroidLocalDatabase(context, logger);
        jsonSerializer = new GsonJsonSerializer();
        localPlayback = mPlayback;
        remotePlayback = new ForwardingRemotePlayback(context.getApplicationContext(), logger, this.messenger, connectionManager);
    }


    /**
     * Switches the active player and the session's volume handling between remote and local. The
     * order matters: both callbacks are cleared first so the player being switched away from can
     * no longer report into this manager. A remote switch publishes STATE_NONE before the new
     * player's callback is attached, which resets the published state. The callback is attached
     * last.
     */
    public void setPlayback(boolean isRemote, String id, MediaSessionCompat mediaSessionCompat) {
        clearPlayerCallbacks();
        logger.Info("Setting playback to %s", id);
        if (isRemote) {
            remotePlayback.setPlayback(id);
            mediaSessionCompat.setPlaybackToRemote(remotePlayback.getVolumeProvider());
            mPlayback = remotePlayback;
            onPlaybackStatusChanged(STATE_NONE);
        } else {
            mPlayback = localPlayback;
            mediaSessionCompat.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        }
        mPlayback.setCallback(this);
    }

    private void clearPlayerCallbacks() {
        remotePlayback.setCallback(null);
        localPlayback.setCallback(null);
    }

    /**
     * Resolves a player id from a command. A null or empty id means the active player; the two exo
     * ids always map to the local player; any other id is looked up through remotePlayback.
     */
    private Playback getPlaybackForId(String id) {
        if (TextUtils.isEmpty(id)) {
            return mPlayback;
        }
        if (id.equalsIgnoreCase("exoaudioplayer") || id.equalsIgnoreCase("exovideoplayer")) {
            return localPlayback;
        }
        return remotePlayback.getPlayback(id);
    }

    /**
     * Car-mode playback stops the active player from reporting events. This applies only to the
     * Playback that is active when the call is made.
     */
    public void setIsCarPlay(boolean isCarPlay) {
        this.isCarPlay = isCarPlay;
        mPlayback.setShouldReportEvents(!isCarPlay);
    }

    /**
     * Mirrors playback happening on another device. The queue's current media is replaced only
     * when the reported itemId differs from the current queue item, or when there is no current
     * item, so repeated position reports for the same item do not rebuild it. The itemId extra is
     * expected to be present.
     */
    public void reportRemotePlayback(Intent intent) {
        String itemId = intent.getStringExtra("itemId");

        MediaSessionCompat.QueueItem currentMusic = mQueueManager.getCurrentMusic();
        String currentlyPlayingId = currentMusic != null ? currentMusic.getDescription().getMediaId() : "-1";
        if (currentMusic == null || !itemId.equals(currentlyPlayingId)) {

            String artist = intent.getStringExtra("artist");
            String album = intent.getStringExtra("album");
            String title = intent.getStringExtra("title");
            String imageUrl = intent.getStringExtra("imageUrl");
            boolean isPaused = intent.getBooleanExtra("isPaused", false);
            boolean canSeek = intent.getBooleanExtra("canSeek", false);
            int position = intent.getIntExtra("position", 0);
            long duration = intent.getIntExtra("duration", 0);

            BaseItemDto item = new BaseItemDto();
            item.setId(itemId);
            item.setName(title);
            item.setAlbum(album);

            // An artist entry is added only when the extra is present and non-empty; otherwise the
            // item keeps its default artist list.
            if (artist != null && artist.length() > 0) {
                ArrayList artists = new ArrayList();
                NameIdPair pair = new NameIdPair();
                pair.setName(artist);
                artists.add(pair);
                item.setArtistItems(artists);
            }

            // Duration is converted to run-time ticks at 10,000 per millisecond, the same scale
            // getPlaybackExtras divides by. For example, 240000 becomes 2,400,000,000 ticks. The
            // value is already a long, so the multiplication cannot overflow an int.
            if (duration > 0) {
                item.setRunTimeTicks(duration * 10000);
            }

            mQueueManager.setCurrentMedia(item, imageUrl);
        }
        // Position and pause state are always forwarded to the remote player, even when the item
        // itself did not change.
        remotePlayback.reportPlayback(intent);
    }

    /**
     * Clears the current queue media so that neither the session nor getIsCurrentItemFavorite
     * still sees the remote item.
     */
    public void reportRemotePlaybackStopped() {
        remotePlayback.reportPlaybackStopped();
        mQueueManager.setCurrentMedia(null);
    }

    public Playback getPlayback() {
        return mPlayback;
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mMediaSessionCallback;
    }

    public void handlePauseRequest() {
        mPlayback.pause();
    }

    public void detachSurface() {
        mPlayback.detachSurface();
    }

    public void handlePlayPauseRequest() {
        handlePlayPauseRequest(mPlayback);
    }

    public void handlePlayPauseRequest(Playback playback) {
        playback.playPause();
    }

    public void handleStopRequest(boolean stopPlaybackOnOtherDevices, boolean stopPlayer) {
        handleStopRequest(mPlayback, stopPlaybackOnOtherDevices, stopPlayer);
    }

    /**
     * A remote player is stopped only when stopPlaybackOnOtherDevices is true, while a local
     * player is always stopped. When stopPlayer is true the service is told that playback ended
     * and STATE_NONE is published, whichever player was targeted.
     */
    public void handleStopRequest(Playback playback, boolean stopPlaybackOnOtherDevices, boolean stopPlayer) {
        if (stopPlaybackOnOtherDevices || playback != remotePlayback) {
            playback.stop(stopPlayer);
        }
        if (stopPlayer) {
            onPlayerDestroy();
        }
    }

    /**
     * Shared teardown path for stop and destroy requests: the service is notified first, then an
     * empty state is published.
     */
    private void onPlayerDestroy() {
        mServiceCallback.onPlaybackStop();
        updatePlaybackState(STATE_NONE, null);
    }

    public boolean hasMedia(String trackType) {
        return mPlayback.hasMedia(trackType);
    }

    public void setVideoOutputEnabled(boolean enabled) {
        mPlayback.setVideoOutputEnabled(enabled);
    }

    /**
     * Convenience overload that uses the unknown-error code. It is what the Playback.Callback
     * status methods call.
     */
    public void updatePlaybackState(int state, String error) {
        updatePlaybackState(state, PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
    }

    /**
     * Last state passed in, used to log state names only on change and to re-publish the current
     * state after shuffle or repeat changes. It records the incoming state before an error message
     * turns it into STATE_ERROR.
     */
    private int lastState = -1;
    /**
     * Update the current media player state, optionally showing an error message.
     *
     * @param state        The current media player state.
     * @param errorCode    The error code reported along with the error message.
     * @param errorMessage The error message if in STATE_ERROR.
     */
    public void updatePlaybackState(int state, int errorCode, String errorMessage) {
        if (state!= lastState) {
            logger.Debug("PlaybackManager state: %s", MediaUtils.getPlaybackStateString(state));
            lastState = state;
        }
        // Position stays PLAYBACK_POSITION_UNKNOWN only when there is no active player.
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        if (mPlayback != null) {
            position = mPlayback.getCurrentStreamPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions());

        // Any non-null message, including an empty one, forces STATE_ERROR whatever state was
        // passed in. This is how playFromMediaId reports a malformed media id.
        if (errorMessage != null) {
            stateBuilder.setErrorMessage(errorCode, errorMessage);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        // Speed is 1 only while playing and 0 otherwise, so session clients do not extrapolate the
        // position while paused or buffering. The elapsed-realtime timestamp anchors the position
        // for that extrapolation.
        stateBuilder.setState(state, position, state == STATE_PLAYING ? 1 : 0, SystemClock.elapsedRealtime());

        // Set the active queue item and custom actions unless stopped or in error.
        if (state != STATE_NONE && state != STATE_STOPPED && state != PlaybackStateCompat.STATE_ERROR) {
            MediaSessionCompat.QueueItem currentMusic = mQueueManager.getCurrentMusic();
            // The active queue id is the playlist index set in onMetadataChanged, or 0 when there
            // is no current item.
            stateBuilder.setActiveQueueItemId(currentMusic != null ? currentMusic.getQueueId() : 0);

            setCustomAction(stateBuilder);
        }
        mServiceCallback.onPlaybackStateUpdated(stateBuilder.build());

        // Only these three states need a foreground notification. Stopped, none and error states
        // only update the session.
        if (state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_BUFFERING) {
            mServiceCallback.onNotificationRequired();
        }
    }

    /**
     * Adds three custom actions (favorite, shuffle and repeat) whose icons reflect the current
     * state. Each one carries the same extras bundle, which asks for the action to be shown on
     * wearables. The action ids must match the strings compared in onCustomAction.
     */
    private void setCustomAction(PlaybackStateCompat.Builder stateBuilder) {

        Bundle customActionExtras = new Bundle();
        WearHelper.setShowCustomActionOnWear(customActionExtras, true);
        int favoriteIcon = getIsCurrentItemFavorite() ? R.drawable.ic_baseline_favorite_24 : R.drawable.ic_baseline_favorite_border_24;
        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                CUSTOM_ACTION_FAVORITE, mResources.getString(R.string.favorite), favoriteIcon)
                .setExtras(customActionExtras)
                .build());

        int shuffleIcon = currentShuffleModeEnabled ? R.drawable.ic_shuffle_on_black_24dp : R.drawable.ic_shuffle_black_24dp;
        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                "com.emby.shuffle", mResources.getString(R.string.shuffle), shuffleIcon)
                .setExtras(customActionExtras)
                .build());

        int repeatModeIcon;
        // REPEAT_MODE_GROUP shares the repeat-all icon, and any unknown value falls back to the
        // off icon.
        switch (currentRepeatMode) {
            case REPEAT_MODE_ONE:
                repeatModeIcon = R.drawable.ic_repeat_one_24;
                break;
            case REPEAT_MODE_ALL:
            case REPEAT_MODE_GROUP:
                repeatModeIcon = R.drawable.ic_repeat_on_24;
                break;
            case REPEAT_MODE_NONE:
            default:
                repeatModeIcon = R.drawable.ic_repeat_off_24;
        }

        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                "com.emby.setrepeat", mResources.getString(R.string.repeat), repeatModeIcon)
                .setExtras(customActionExtras)
                .build());
    }

    /**
     * Favorite status is read from the heart rating stored in the current queue item's description
     * extras by onMetadataChanged or handleFavoriteAction. A missing item, missing extras or
     * missing rating all count as not favorite.
     */
    private boolean getIsCurrentItemFavorite() {
        MediaSessionCompat.QueueItem currentItem = mQueueManager.getCurrentMusic();
        if (currentItem == null) {
            return false;
        }
        MediaDescriptionCompat currentDescription = currentItem.getDescription();
        if (currentDescription.getExtras() == null) {
            return false;
        }
        RatingCompat userRating = currentDescription.getExtras().getParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING);
        return userRating != null && userRating.hasHeart();
    }

    /**
     * Search, browse, skip, seek, stop, rewind, fast-forward and repeat are always advertised.
     * Play or pause is chosen from the player's paused flag, so a paused player offers ACTION_PLAY
     * and a playing one offers ACTION_PAUSE. Setting the playback speed is always offered as well.
     */
    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        actions |= (mPlayback.isPaused() ? PlaybackStateCompat.ACTION_PLAY : PlaybackStateCompat.ACTION_PAUSE);
        actions |= PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_REWIND |
                PlaybackStateCompat.ACTION_FAST_FORWARD |
                PlaybackStateCompat.ACTION_SET_REPEAT_MODE |
                PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED;
        return actions;
    }

    /**
     * Fired when an item finishes. The end broadcast is always sent, with itemType attached when
     * the metadata has it. For audio, the whole play-queue state is serialized into AppSettings;
     * MediaSessionCallback.onPlay reads it back to resume when nothing is loaded.
     */
    @Override
    public void onCompletion(MediaMetadataCompat oldItem, PlayQueueState state) {
        Intent intent = new Intent("com.mb.android.ACTION_PLAYBACK_END");
        if (oldItem!=null && oldItem.containsKey("itemType")) {
            String itemType = oldItem.getString("itemType");
            intent.putExtra("itemType", itemType);

            if ("Audio".equalsIgnoreCase(itemType)) {
                String state_json = jsonSerializer.SerializeToString(state);
                AppSettings settings = new AppSettings(mServiceCallback.getApplicationContext());
                settings.setLastPlayedQueue(state_json);
            }
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mServiceCallback.getApplicationContext());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Entry point for browse-tree selections, which are treated as car mode. The current player is
     * stopped without being destroyed and CONNECTING is published before any network work. The
     * media id is split on slashes: the first part selects the server, the last part is the item,
     * and a middle marker can redirect the flow.
     */
    public void playFromMediaId(final String mediaId, final Bundle extras) {
        setIsCarPlay(true);
        mPlayback.stop(false);
        updatePlaybackState(PlaybackStateCompat.STATE_CONNECTING,  null);

        // mediaId will be "serverId/.../itemId"
        final String[] pathParts = mediaId.split("/");

        // A media id with a single part cannot name both a server and an item, so it is reported
        // as an app error. The empty message is enough to force STATE_ERROR.
        if (pathParts.length > 1) {

            final String serverId = pathParts[0];
            final String itemId = pathParts[pathParts.length - 1];

            final ApiClient client = connectionManager.getApiClient(serverId);

            // Playback from media ids requires premiere status for the resolved server, as
            // recorded in AppSettings. Without it, the player is destroyed and an error is shown.
            if (!new AppSettings(mServiceCallback.getApplicationContext()).hasPremiereStatus(client.getServerId())) {
                onLocalPlaybackFailed("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                logger.Info("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                return;
            }

            // For example, "s1/__FAVORITE_SONGS__/index=3/i42" goes to playFavoriteMusic instead
            // of fetching item i42.
            if (pathParts.length > 2 && "__FAVORITE_SONGS__".equals(pathParts[1])) {
                playFavoriteMusic(client, mediaId);
                return;
            }

            client.getItem(client.getUserId(), itemId, new Response<BaseItemDto>() {
                @Override
                public void onResponse(BaseItemDto item) {

                    // For example, with "s1/__PLAYLIST__/p9/i42", item i42 gets parent p9, so
                    // onAfterBitrateDetect queues the playlist's entries in playlist order rather
                    // than the item's own parent.
                    if (pathParts.length > 2 && "__PLAYLIST__".equals(pathParts[1])) {
                        item.setParentId(pathParts[2]);
                    }

                    onAfterGetItem(client, item, mediaId, extras);

                }

                @Override
                public void onError(Exception exception) {
                    updatePlaybackState(STATE_ERROR, "Network Error");
                }
            });
        }
        else {
            updatePlaybackState(STATE_ERROR, PlaybackStateCompat.ERROR_CODE_APP_ERROR, "");
        }
    }

    /**
     * Plays the user's favorite audio starting at an index taken from the second-to-last media id
     * segment, after its '='. For example, "s1/__FAVORITE_SONGS__/index=3/i42" gives startIndex 3.
     * With no '=', the whole segment is parsed. A non-numeric value throws NumberFormatException
     * before any request is made.
     */
    private void playFavoriteMusic(final ApiClient client, final String mediaId) {

        String[] params = mediaId.split("/");
        String startingItemIdParam = params[params.length-2];
        int startIndex = Integer.parseInt(startingItemIdParam.substring(startingItemIdParam.indexOf('=') + 1));

        mediaSource.getFavoriteMusic(client, "Audio", new Response<List<MediaBrowserCompat.MediaItem>>() {
            @Override
            public void onResponse(List<MediaBrowserCompat.MediaItem> items) {

                // Collects the last path segment of each item's media id, in list order, as the
                // ids to queue. Items without a media id are skipped. Only the first usable item
                // is wrapped as startingItem.
                List<String> ids = new ArrayList<>();
                MediaSourceInfo startingItem = null;
                for (MediaBrowserCompat.MediaItem item : items) {

                    if (item.getMediaId() == null) continue;

                    String[] pathParts = item.getMediaId().split("/");

                    String itemId = pathParts[pathParts.length - 1];
                    ids.add(itemId);
                    if (startingItem == null) {
                        startingItem = new MediaSourceInfo();
                        startingItem.setId(itemId);
                    }
                }

                // Hands off to playMediaPlaylist, which fetches the ids from the server again and
                // plays from startIndex at position 0.
                playMediaPlaylist(client.getServerId(), ids, startIndex, 0, startingItem);
            }

            @Override
            public void onError(Exception exception) {
                updatePlaybackState(STATE_ERROR, "Network Error");
            }
        });
    }


    /**
     * Bitrate detection must finish before stream URLs can be built, so every item-driven play
     * path goes through here before onAfterBitrateDetect.
     */
    private void onAfterGetItem(final ApiClient client, final BaseItemDto item,  final String mediaId, final Bundle extras) {
        client.detectBitrate(new Response<Long>() {
            @Override
            public void onResponse(Long result) {
                onAfterBitrateDetect(client, item, mediaId, result, extras);
            }
        });
    }

    /**
     * Builds the play queue for an item in one of three ways. A folder or genre queues all
     * non-folder audio beneath it. An artist queues the artist's audio in album order. Any other
     * item queues its playable siblings under its parent and starts at the item itself. All
     * requests ask for disc and track numbers and sort by them, except where a playlist's own
     * order must be kept.
     */
    private void onAfterBitrateDetect(final ApiClient client, final BaseItemDto originalItem, final String mediaId, final long bitrate, final Bundle extras) {

        HashMap<String, String> options = new HashMap<>();
        options.put("Fields", "ParentIndexNumber,IndexNumber");
        options.put("SortBy", "ParentIndexNumber,IndexNumber");
        options.put("MediaTypes", "Audio");

        Response<ApiClient.GetItemsResponse> itemsResponse = new Response<ApiClient.GetItemsResponse>() {

            @Override
            public void onResponse(ApiClient.GetItemsResponse itemsResponse) {

                String queueTitle = originalItem.getName();
                // A "__SHUFFLE__" marker anywhere in the media id makes the folder or artist queue
                // start shuffled.
                boolean shuffleMode = mediaId.contains("__SHUFFLE__");
                playQueueFromStart(client, queueTitle, itemsResponse.Items, shuffleMode, bitrate);
            }

            @Override
            public void onError(Exception exception) {
                onLocalPlaybackFailed("Network Error", exception);
            }
        };

        if (originalItem.getIsFolderItem() || originalItem.getIsMusicGenre()) {

            // Genres are queried by GenreIds and folders by ParentId. Recursive with IsNotFolder
            // flattens nested folders into playable items only.
            options.put(originalItem.getIsMusicGenre() ? "GenreIds" : "ParentId", originalItem.getId());
            options.put("Recursive", "true");
            options.put("Filters", "IsNotFolder");
            // Removing SortBy leaves playlist entries in the order the server returns them instead
            // of disc and track order.
            if (originalItem.getIsPlaylist()) {
                options.remove("SortBy");
            }

            client.getItems(client.getUserId(), options, itemsResponse);
        }
        else if (originalItem.getIsArtist()) {

            // Passing false for shuffle keeps album order. The response goes through
            // playQueueFromStart like the folder case.
            playArtist(client, originalItem.getId(), false, itemsResponse);
        }
        else {

            String parentId = originalItem.getParentId();

            if (parentId != null) {
                // Queue the playable siblings and start at the requested item
                options.put("ParentId", parentId);
                if (mediaId.contains("__PLAYLIST__")) {
                    options.remove("SortBy");
                }

                client.getItems(client.getUserId(), options, new Response<ApiClient.GetItemsResponse>() {
                    @Override
                    public void onResponse(ApiClient.GetItemsResponse itemsResponse) {

                        List<MediaMetadataCompat> tracks = new ArrayList<>();

                        // Stays 0 when the requested item is not among the siblings, so playback
                        // then starts at the first sibling.
                        int trackIndex = 0;
                        for (BaseItemDto item : itemsResponse.Items) {

                            // Folders and videos are skipped, and trackIndex is taken before the
                            // track is added, so it equals the position the item will have in
                            // tracks. For example, with siblings [folder, A, B] and B requested,
                            // trackIndex becomes 1.
                            if (item.getIsFolderItem() || "video".equalsIgnoreCase(item.getType())) {
                                continue;
                            }

                            if (item.getId().equalsIgnoreCase(originalItem.getId())) {
                                trackIndex = tracks.size();
                            }

                            String streamUrl = getStreamUrl(client, item, bitrate);
                            String albumArt = MediaSource.getImageUrl(client, item);
                            albumArt = albumArt != null ? albumArt : "";
                            tracks.add(QueueManager.buildMetadata(item, streamUrl, albumArt));
                        }

                        // When no sibling is playable, the requested item is queued alone so that
                        // the selection still plays.
                        if (tracks.isEmpty()) {
                            String streamUrl = getStreamUrl(client, originalItem, bitrate);
                            String albumArt = MediaSource.getImageUrl(client, originalItem);
                            albumArt = albumArt != null ? albumArt : "";
                            tracks.add(QueueManager.buildMetadata(originalItem, streamUrl, albumArt));
                        }

                        // Uses the caller's extras, so a completion percentage passed by the
                        // browser resumes the track part-way through.
                        Bundle queueExtras = getPlaybackExtras(originalItem, extras);

                        // The service is told that playback is starting before play so it can take
                        // foreground and audio setup first; BUFFERING follows play.
                        mServiceCallback.onPlaybackStart();
                        mPlayback.play(tracks, trackIndex, queueExtras);
                        updatePlaybackState(STATE_BUFFERING, null);
                    }

                    @Override
                    public void onError(Exception exception) {
                        onLocalPlaybackFailed("Network Error", exception);

                    }
                });
            }
            else {
                // Without a parent there is nothing to query for siblings, so the request ends in
                // an app error state.
                logger.Error("Failed to play smart playlist. Item %s has no parent ID.", originalItem.getName());
                updatePlaybackState(STATE_ERROR, PlaybackStateCompat.ERROR_CODE_APP_ERROR, "Error getting items");
            }
        }
    }

    /**
     * Plays the playable items of the list, starting with the first one.
     * @param client the client used to build stream and image urls
     * @param queueTitle
     * @param libraryItems
     * @param shuffleMode
     */
    private void playQueueFromStart(ApiClient client, String queueTitle, List<BaseItemDto> libraryItems, boolean shuffleMode, long bitrate) {

        // An empty or null list ends in an error state without touching the player.
        if (CollectionUtils.isEmpty(libraryItems)) {
            logger.Error("playFirstAndQueue called with empty list.", new IllegalArgumentException("libraryItems is null or empty"));
            updatePlaybackState(STATE_ERROR, "No Items Found");
            return;
        }

        List<MediaMetadataCompat> tracks = new ArrayList<>();

        for (BaseItemDto item : libraryItems) {

            // Folders and videos are dropped, but queueExtras are still built from
            // libraryItems.get(0) even if that entry was dropped. A list containing only folders
            // or videos ends in the second error below.
            if (item.getIsFolderItem() || "video".equalsIgnoreCase(item.getType())) {
                continue;
            }

            String streamUrl = getStreamUrl(client, item, bitrate);
            String albumArt = MediaSource.getImageUrl(client, item);
            albumArt = albumArt != null ? albumArt : "";
            tracks.add(QueueManager.buildMetadata(item, streamUrl, albumArt));
        }

        if (tracks.isEmpty()) {
            logger.Error("playFirstAndQueue called with non-playable item list.", new IllegalArgumentException("libraryItems is null or empty"));
            updatePlaybackState(STATE_ERROR, "No Items Found");
            return;
        }

        // No resume options are passed, so the queue always starts at position 0 of its first
        // track.
        Bundle queueExtras = getPlaybackExtras(libraryItems.get(0), null);
        if (shuffleMode) {
            queueExtras.putBoolean("shuffle", true);
        }
        mServiceCallback.onPlaybackStart();
        mPlayback.play(tracks, 0, queueExtras);
        updatePlaybackState(STATE_BUFFERING, null);
    }

    /**
     * Builds the extras Playback.play expects: the media source as JSON, start index 0, media type
     * Audio, and a start position. The first listed media source is used; otherwise a minimal one
     * is synthesized from the item's id and run time with no streams.
     */
    private Bundle getPlaybackExtras(BaseItemDto item, Bundle options) {

        Bundle mediaExtras = new Bundle();
        MediaSourceInfo mediaSourceInfo;

        if (item.getMediaSources() != null && !item.getMediaSources().isEmpty()) {
            mediaSourceInfo = item.getMediaSources().get(0);
        }
        else {
            mediaSourceInfo = new MediaSourceInfo();
            mediaSourceInfo.setId(item.getId());
            mediaSourceInfo.setMediaStreams(new ArrayList<>());
            mediaSourceInfo.setRunTimeTicks(item.getRunTimeTicks());
        }

        String mediaSourceString = jsonSerializer.SerializeToString(mediaSourceInfo);
        mediaExtras.putString("mediaSource", mediaSourceString);
        mediaExtras.putInt("startIndex", 0);
        mediaExtras.putString("mediaType", "Audio");

        long startPositionMs = 0;
        // The completion percentage is clamped to the range 0 to 1 and applied to the run time in
        // ticks, then divided by 10,000 ticks per millisecond. For example, 0.5 of 1,800,000,000
        // ticks is 900,000,000, which gives startPositionMs 90000.
        if (options != null && options.containsKey("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE")) {
            double percent = options.getDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE", 0);
            percent = Math.max(percent, 0);
            percent = Math.min(percent, 1);
            double ticks = percent * mediaSourceInfo.getRunTimeTicks();
            startPositionMs = Math.round(ticks/10000);
        }
        mediaExtras.putLong("startPositionMs", startPositionMs);

        return mediaExtras;
    }

    /**
     * A downloaded copy recorded in the local database for this server and item takes priority
     * over streaming. Otherwise an HLS AAC audio URL capped at the detected bitrate is built.
     */
    private String getStreamUrl(ApiClient client, BaseItemDto item, long bitrate) {

        // Check local database for playable file
        String localPath = localDatabase.getLocalPathForLibraryItem(client.getServerId(), item.getId());

        if (localPath != null) {
            return localPath;
        }

        return client.getAudioStreamUrl(item, "ts", "hls", "aac", null, bitrate, null, null, 0, false);
    }

    /**
     * Plays one item fully described by a bundle from the UI, outside car mode. QueueManager
     * replaces the queue with this single item. A bundle without startPositionMs starts at 0.
     */
    public void playFromExtrasBundle(Bundle extras) {

        setIsCarPlay(false);
        long startPositionMs = extras.getLong("startPositionMs");

        MediaMetadataCompat track = mQueueManager.setSingleItemQueue(extras);
        mServiceCallback.onPlaybackStart();
        mPlayback.play(track, startPositionMs, extras);
        updatePlaybackState(STATE_BUFFERING,  null);
    }

    /**
     * Fetches the given ids from the server and plays them from startIndex. The chain runs in
     * order: server URL, then bitrate, then item query. A null serverId falls back to the last
     * used server. Unlike the other play paths, this one publishes no BUFFERING state and does not
     * call onPlaybackStart; it relies on the player's own status callbacks.
     */
    public void playMediaPlaylist(String serverId, final List<String> ids, final int startIndex, final long startPositionMs, final MediaSourceInfo startingMediaSource) {
        final String KEY_MEDIASOURCE = "mediaSource";
        final String KEY_STARTPOSITION = "startPositionMs";

        final ApiClient client = serverId != null ? connectionManager.getApiClient(serverId) : connectionManager.getLastUsedApiClient();

        // With no client, the request is dropped silently and the state is left unchanged.
        if (client == null) {
            return;
        }

        client.determineServerUrl(new ApiClient.ConnectionCallback() {

            @Override
            protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode mode) {
                onAfterUrlDetermined();
            }

            @Override
            protected void onServerConnectionFailed(ServerInfo server) {
                logger.Info("PlaybackManager.playMediaPlaylist Unable to connect to server.");
            }

            void onAfterUrlDetermined() {

                HashMap<String, String> options = new HashMap<>();
                // Ids are sent comma-joined, for example ["a","b"] becomes "a,b". startIndex
                // indexes the server's response list, so it assumes that list keeps the requested
                // order.
                options.put("Ids", TextUtils.join(",", ids));

                client.detectBitrate(new Response<Long>() {
                    @Override
                    public void onResponse(Long bitrate) {

                        client.getItems(client.getUserId(), options, new Response<ApiClient.GetItemsResponse>() {

                            @Override
                            public void onResponse(ApiClient.GetItemsResponse itemsResponse) {

                                // An empty response destroys the player and shows "No Items".
                                if (itemsResponse == null || itemsResponse.Items.size() == 0) {
                                    onLocalPlaybackFailed("No Items");
                                    return;
                                }

                                List<MediaMetadataCompat> tracks = new ArrayList<>();
                                for (BaseItemDto item : itemsResponse.Items) {
                                    String streamUrl = getStreamUrl(client, item, bitrate);
                                    String albumArt = MediaSource.getImageUrl(client, item);
                                    albumArt = albumArt != null ? albumArt : "";
                                    tracks.add(QueueManager.buildMetadata(item, streamUrl, albumArt));
                                }

                                Bundle queueExtras = new Bundle();
                                // The start position is stored under the "startPositionMs" key,
                                // and the optional starting media source is stored as JSON under
                                // "mediaSource".
                                queueExtras.putLong(KEY_STARTPOSITION, startPositionMs);
                                if (startingMediaSource != null) {
                                    String mediaSourceString = jsonSerializer.SerializeToString(startingMediaSource);
                                    queueExtras.putString(KEY_MEDIASOURCE, mediaSourceString);
                                }

                                mPlayback.play(tracks, startIndex, queueExtras);
                            }

                            @Override
                            public void onError(Exception exception) {
                                onLocalPlaybackFailed("Network Error", exception);

                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Plays a queue serialized as JSON by the UI. The service is told that playback is starting
     * right away, on the caller's thread, while the JSON is parsed in the background.
     */
    public void playMediaPlaylist(final String jsonmediaQueue, final int startingIndex, final Bundle extras) {
        setIsCarPlay(false);

        mServiceCallback.onPlaybackStart();

        // AsyncTask.execute runs on the shared serial executor, and the lock on this manager is
        // also taken by queueItems. A queue load and a later append therefore run one after
        // another, in submission order.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PlaybackManager.this) {
                    List<MediaMetadataCompat> tracks = mQueueManager.buildMetadataFromJson(jsonmediaQueue);
                    mPlayback.play(tracks, startingIndex, extras);
                }
            }
        });
    }

    /**
     * Player status changes always go through updatePlaybackState, so actions, custom actions and
     * notifications stay in step with the player.
     */
    @Override
     public void onPlaybackStatusChanged(int state) {
        updatePlaybackState(state,  null);
    }

    @Override
    public void onPlaybackStatusChanged(int state, String error) {
        updatePlaybackState(state, error);
    }

    /**
     * Only local playback pushes metadata into the queue, because remote items are set through
     * reportRemotePlayback instead. The user rating is copied into the description extras so
     * getIsCurrentItemFavorite can read it. The queue id is the player's playlist index, which
     * later comes back through onSkipToQueueItem.
     */
    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        if (metadata != null) {
            if (mPlayback != remotePlayback) {
                Bundle customMetadataExtras = new Bundle();
                customMetadataExtras.putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING));
                MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(metadata, customMetadataExtras);
                MediaSessionCompat.QueueItem currentItem = new MediaSessionCompat.QueueItem(description, mPlayback.getCurrentPlaylistIndex());
                mQueueManager.setCurrentMedia(currentItem);
                mQueueManager.updateMetadata(currentItem, metadata);
            }
        }
    }

    @Override
    public void onQueueChanged(List<MediaMetadataCompat> metadataList) {
        // A null or empty list is ignored, so the previous queue stays visible.
        if (metadataList != null && !metadataList.isEmpty()) {
            mQueueManager.setQueue(null, metadataList);
        }
    }

    /**
     * Records the player's shuffle state and re-publishes the last state so the shuffle icon
     * updates.
     */
    @Override
    public void onShuffleModeChanged(boolean shuffleModeEnabled) {
        currentShuffleModeEnabled = shuffleModeEnabled;
        mServiceCallback.onShuffleModeChanged(shuffleModeEnabled);
        updatePlaybackState(lastState, null);
    }

    /**
     * Translates media-session transport controls and custom actions into calls on this manager
     * and the active player.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        private ILogger logger;

        private MediaSessionCallback(ILogger logger) {
            this.logger = logger;
        }

        @Override
        public void onPlay() {

            // If remote or something is already loaded, just unpause; otherwise restore the last played queue
            if (mPlayback == remotePlayback || mPlayback.hasMedia(null)) {
                mPlayback.unPause();
                return;
            }

            AppSettings settings = new AppSettings(mServiceCallback.getApplicationContext());
            String state_json = settings.getLastPlayedQueue();
            PlayQueueState state = jsonSerializer.DeserializeFromString(state_json, PlayQueueState.class);

            if (state == null) {
                return;
            }

            // Resumes at the saved index and position with the saved media source.
            playMediaPlaylist(state.serverId, state.playQueueIds, state.playQueueIndex, state.playbackPosition, state.currentMediaSource);
        }

        /**
         * Same connection chain as playMediaPlaylist, but it fetches random audio from the last
         * used server and plays it from the first item.
         */
        private void playRandom() {

            final ApiClient client = connectionManager.getLastUsedApiClient();

            if (client == null) {
                return;
            }

            client.determineServerUrl(new ApiClient.ConnectionCallback() {
                @Override
                protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode mode) {
                    onAfterUrlDetermined();
                }

                @Override
                protected void onServerConnectionFailed(ServerInfo server) {
                    logger.Info("PlaybackManager.playRandom Unable to connect to server.");
                }

                void onAfterUrlDetermined() {

                    mediaSource.getRandomItemsWithType(client, "Audio", new Response<ApiClient.GetItemsResponse>() {
                        @Override
                        public void onResponse(ApiClient.GetItemsResponse itemsResponse) {
                            playItems(client, itemsResponse.Items, false);
                        }

                        @Override
                        public void onError(Exception exception) {
                            onLocalPlaybackFailed("Network Error", exception);
                        }
                    });
                }
            });
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // Queue ids are playlist indexes (see onMetadataChanged), so the id is narrowed to int
            // and used directly as an index.
            skipToIndex((int) queueId);
        }

        @Override
        public void onSeekTo(long position) {
            mPlayback.seekTo((int) position);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // An empty "item" extra means the id should be resolved against the server; a bundle
            // that carries an item is played directly.
            if (TextUtils.isEmpty(extras.getString("item"))) {
                PlaybackManager.this.playFromMediaId(mediaId, extras);
            }
            else {
                PlaybackManager.this.playFromExtrasBundle(extras);
            }
        }

        @Override
        public void onPause() {
            PlaybackManager.this.handlePauseRequest();
        }

        @Override
        public void onStop() {
            // Session stop requests stop playback everywhere, remote devices included, and tear
            // the player down.
            PlaybackManager.this.handleStopRequest(true, true);
        }

        @Override
        public void onSkipToNext() {

            // Only the local player skips itself. With a remote player, the command is sent to the
            // UI messenger instead.
            if (mPlayback == localPlayback) {
                PlaybackManager.this.skipToNext();
            } else {
                messenger.sendCommand("nexttrack");
            }
        }

        @Override
        public void onSkipToPrevious() {

            if (mPlayback == localPlayback) {
                PlaybackManager.this.skipToPrevious();
            } else {
                messenger.sendCommand("previoustrack");
            }
        }

        @Override
        public void onRewind() {
            mPlayback.rewind();
        }

        @Override
        public void onFastForward() {
            mPlayback.fastForward();
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            // The session repeat constant is converted to the player's string form.
            // currentRepeatMode is not changed here.
            mPlayback.setRepeatMode(MediaPlayerBridge.playbackStateRepeatModeToString(repeatMode));
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            mPlayback.setPlaybackRate(speed);
        }

        /**
         * The optional player id picks which player play-pause and stop act on. Shuffle, favorite
         * and repeat always act on the active player. Action names are matched without regard to
         * case.
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {

            logger.Info("PlaybackManager.onCustomAction %s", action);

            String playerId = extras.getString("com.mb.android.EXTRA_PLAYER_ID");
            Playback player = getPlaybackForId(playerId);

            if (action.equalsIgnoreCase("com.emby.playpause")) {
                PlaybackManager.this.handlePlayPauseRequest(player);
            } else if (action.equalsIgnoreCase("com.emby.stop")) {
                // The player is destroyed only when "destroyplayer" equals "true", ignoring case.
                // Stop here always includes other devices.
                boolean destroyPlayer = StringHelper.EqualsIgnoreCase(extras.getString("destroyplayer"), "true");
                logger.Info("onCustomAction: Stop destroyPlayer: %s", destroyPlayer);
                PlaybackManager.this.handleStopRequest(player, true, destroyPlayer);
            } else if (action.equalsIgnoreCase("com.emby.shuffle")) {
                PlaybackManager.this.toggleShuffle();
            } else if (action.equalsIgnoreCase(CUSTOM_ACTION_FAVORITE)) {
                handleFavoriteAction();
            } else if (action.equalsIgnoreCase("com.emby.setrepeat")) {
                handleSetRepeatModeAction();
            }
        }

        /**
         * Toggles the favorite flag of the current track on its server. The track's media id must
         * have at least a server part and an item part. The new value is the opposite of what
         * getIsCurrentItemFavorite reads now.
         */
        private void handleFavoriteAction() {

            MediaMetadataCompat currentMetadata = mPlayback.getCurrentItem();
            if (currentMetadata == null) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: currentItem is null.");
                return;
            }
            String mediaId = currentMetadata.getDescription().getMediaId();
            final String[] pathParts = mediaId != null ? mediaId.split("/") : new String[]{};
            if (pathParts.length < 2) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: Invalid mediaId %s", mediaId);
                return;
            }

            String serverId = pathParts[0];
            final String itemId = pathParts[pathParts.length - 1];
            final ApiClient client = connectionManager.getApiClient(serverId);
            if (client == null) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: Could not find ApiClient for %s", mediaId);
                return;
            }

            logger.Info("onCustomAction: FavoriteItem");

            client.favoriteItem(itemId, !getIsCurrentItemFavorite(), new Response<UserItemDataDto>() {
                @Override
                public void onResponse(UserItemDataDto response) {
                    // On success, the heart rating is written into the current queue item's
                    // description extras. That bundle is changed in place when it exists;
                    // otherwise a new queue item with id 0 is built from the player's metadata.
                    // The favorite icon is recomputed from this rating the next time
                    // updatePlaybackState runs.
                    if (response != null) {
                        MediaSessionCompat.QueueItem currentItem = mQueueManager.getCurrentMusic();
                        if (currentItem != null) {
                            if (currentItem.getDescription().getExtras() != null) {
                                currentItem.getDescription().getExtras().putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING,
                                        RatingCompat.newHeartRating(response.getIsFavorite()));
                            }
                            else {
                                Bundle customMetadataExtras = new Bundle();
                                customMetadataExtras.putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(response.getIsFavorite()));
                                MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(mPlayback.getCurrentItem(), customMetadataExtras);
                                currentItem = new MediaSessionCompat.QueueItem(description, 0);
                            }
                            mQueueManager.setCurrentMedia(currentItem);

                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mServiceCallback.getApplicationContext());
                            broadcastManager.sendBroadcast(new Intent(ACTION_FAVORITES_CHANGED));
                        }
                    }
                }

                @Override
                public void onError(Exception exception) {
                    logger.ErrorException("CUSTOM_ACTION_FAVORITE: Failed to favorite item", exception);
                }
            });
        }

        /**
         * Cycles the repeat mode:
         * Off -> All -> One -> Off
         */
        private void handleSetRepeatModeAction() {
            // REPEAT_MODE_GROUP is treated like repeat-all and moves to one, and any unknown value
            // moves to all.
            int newRepeatMode;
            switch (currentRepeatMode) {
                case REPEAT_MODE_ONE:
                    newRepeatMode = REPEAT_MODE_NONE;
                    break;
                case REPEAT_MODE_ALL:
                case REPEAT_MODE_GROUP:
                    newRepeatMode = REPEAT_MODE_ONE;
                    break;
                case REPEAT_MODE_NONE:
                default:
                    newRepeatMode = REPEAT_MODE_ALL;
            }

            String newRepeatModeStr = MediaPlayerBridge.playbackStateRepeatModeToString(newRepeatMode);
            // The player is updated first, then the mode is recorded, then the state is
            // re-published, so the icon shows the mode just sent to the player.
            mPlayback.setRepeatMode(newRepeatModeStr);
            currentRepeatMode = newRepeatMode;
            updatePlaybackState(lastState, null);
        }

        /**
         * Voice or search playback. Without reportEvents the request counts as car mode. The
         * current player is stopped without being destroyed, a signed-in server is required, and
         * in car mode premiere status is also required. An empty query plays random audio;
         * otherwise results are chosen by handleQuery.
         */
        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {
            boolean reportEvents = extras.getBoolean("reportEvents", false);
            setIsCarPlay(!reportEvents);

            logger.Info("PlaybackManager.onPlayFromSearch %s", query);

            mPlayback.stop(false);

            final ApiClient client = connectionManager.getLastUsedApiClient();
            // A missing client or empty access token counts as not signed in, and the player is
            // destroyed with a connection error.
            if (client == null || TextUtils.isEmpty(client.getAccessToken())) {
                logger.Info("onPlayFromSearch Failed. User is not signed in.");
                onLocalPlaybackFailed("Failed to connect to server");
                return;
            }

            if (isCarPlay && !new AppSettings(mServiceCallback.getApplicationContext()).hasPremiereStatus(client.getServerId())) {
                onLocalPlaybackFailed("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                logger.Info("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                return;
            }
            // Artist focus makes the queue title the first artist's name when results are played
            // through playItems.
            final boolean isArtistFocus = MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(extras.getString(MediaStore.EXTRA_MEDIA_FOCUS));
            String title = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            String album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            String genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            String playlist = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);

            final Response<ApiClient.GetItemsResponse> itemsCallback = new Response<ApiClient.GetItemsResponse>() {

                @Override
                public void onResponse(ApiClient.GetItemsResponse itemsResponse) {
                    playItems(client, itemsResponse.Items, isArtistFocus);
                }

                @Override
                public void onError(Exception exception) {
                    onLocalPlaybackFailed("Network Error", exception);
                }
            };

            // CONNECTING is published only after all checks pass, right before the search starts.
            updatePlaybackState(PlaybackStateCompat.STATE_CONNECTING,  null);

            if (TextUtils.isEmpty(query)) {
                mediaSource.getRandomItemsWithType(client, "Audio", itemsCallback);
            }
            else {
                handleQuery(client, query, title, artist, album, genre, playlist, extras, itemsCallback);
            }
        }
    }

    /**
     * Searches songs, artists, albums and playlists at once and plays one of them. Songs play
     * directly, albums and playlists play the first match's contents, and artists play the first
     * match shuffled. The focus extra only decides which type is tried first.
     */
    private void handleQuery(final ApiClient client, final String query, String title, String artist, String album, String genre, String playlist, final Bundle extras, final Response<ApiClient.GetItemsResponse> itemsCallback) {

        String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        final boolean isArtistFocus = MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(mediaFocus);
        final boolean isAlbumFocus = MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(mediaFocus);
        final boolean isItemFocus = MediaStore.Audio.Media.ENTRY_CONTENT_TYPE.equals(mediaFocus);
        final boolean isPlaylistFocus = MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE.equals(mediaFocus);

        mediaSource.getAllSearchResults(client, query, title, artist, album, genre, playlist, new MediaSource.SearchResultCallback() {
            @Override
            public void onAllUpdated(List<BaseItemDto> songs, List<BaseItemDto> artists, List<BaseItemDto> albums, List<BaseItemDto> playlists) {

                // Prefer the result type matching the requested focus
                if (isItemFocus && !CollectionUtils.isEmpty(songs)) {
                    playItems(client, songs, isArtistFocus);
                }
                else if (isAlbumFocus && !CollectionUtils.isEmpty(albums)) {
                    playItemsFromParent(client, albums);
                }
                else if (isArtistFocus && !CollectionUtils.isEmpty(artists)) {
                    playArtist(client, artists.get(0).getId(), itemsCallback);
                }
                else if (isPlaylistFocus && !CollectionUtils.isEmpty(playlists)) {
                    playItemsFromParent(client, playlists);
                }

                // Otherwise fall back to the first non-empty result type
                else if (!CollectionUtils.isEmpty(songs)) {
                    playItems(client, songs, isArtistFocus);
                }
                else if (!CollectionUtils.isEmpty(albums)) {
                    playItemsFromParent(client, albums);
                }
                else if (!CollectionUtils.isEmpty(artists)) {
                    playArtist(client, artists.get(0).getId(), itemsCallback);
                }
                else if (!CollectionUtils.isEmpty(playlists)) {
                    playItemsFromParent(client, playlists);
                }

                // Failure
                else {
                    onLocalPlaybackFailed("No results found");
                }
            }

            @Override
            public void onError(Exception ex) {
                onLocalPlaybackFailed("Network Error", ex);
            }
        });
    }

    /**
     * Plays the given items from the start after bitrate detection. An empty or null list destroys
     * the player and shows "No results found".
     */
    private void playItems(final ApiClient client, final List<BaseItemDto> items, final boolean isArtistFocus) {
        if (items == null || items.size() == 0) {
            logger.Error("playItems called with empty list.", new IllegalArgumentException("Items is null or empty"));
            onLocalPlaybackFailed("No results found");
            return;
        }
        final BaseItemDto first = items.get(0);

        client.detectBitrate(new Response<Long>() {
            @Override
            public void onResponse(Long bitrate) {

                String queueTitle = null;
                if (isArtistFocus && !CollectionUtils.isEmpty(first.getArtists())) {
                    queueTitle = first.getArtists().get(0);
                }
                playQueueFromStart(client, queueTitle, items, false, bitrate);
            }

            @Override
            public void onError(Exception exception) {
                onLocalPlaybackFailed("Network Error", exception);
            }
        });
    }
    /**
     * Only the first match is played, resolved like a browse selection with its own media id and
     * no resume extras.
     */
    private void playItemsFromParent(final ApiClient client, final List<BaseItemDto> parentItems) {
        if (parentItems == null || parentItems.isEmpty()) {
            logger.Error("playItemsFromParent called with empty list.", new IllegalArgumentException("parentItems is null or empty"));
            onLocalPlaybackFailed("No results found");
            return;
        }

        BaseItemDto parentItem = parentItems.get(0);
        onAfterGetItem(client, parentItem, parentItem.getMediaId(), null);
    }

    /**
     * Search-driven artist playback is shuffled by default.
     */
    private void playArtist(final ApiClient client, String artistId, final Response<ApiClient.GetItemsResponse> itemsCallback) {
        playArtist(client, artistId, true, itemsCallback);
    }

    /**
     * Requests the artist's audio recursively. Shuffle uses random server-side ordering; otherwise
     * disc and track order is used.
     */
    private void playArtist(final ApiClient client, String artistId, boolean shuffle, final Response<ApiClient.GetItemsResponse> itemsCallback) {
        HashMap<String,String> options = new HashMap<>();
        options.put("MediaTypes", "Audio");
        options.put("Recursive", "true");
        if (shuffle) {
            options.put("SortBy", "Random");
        } else {
            options.put("SortBy", "ParentIndexNumber,IndexNumber");
        }
        options.put("ArtistIds", artistId);

        client.getItems(client.getUserId(), options, itemsCallback);
    }

    private void onLocalPlaybackFailed(String message) {
        onLocalPlaybackFailed(message, null);
    }

    /**
     * The error state is published from the player's destroy completion, so it arrives after
     * teardown and is not overwritten by states the teardown reports.
     */
    private void onLocalPlaybackFailed(final String message, Exception exception) {
        if (exception != null) {
            logger.ErrorException("Local Playback Failed", exception);
        }
        // Report the error once the player has been destroyed
        mPlayback.destroyPlayer(() -> updatePlaybackState(STATE_ERROR, message));
    }

    /**
     * Only video is affected. Its output is always disabled when the app is paused, and it is also
     * paused unless background playback is allowed.
     */
    public void handleAppPause(boolean isBackgroundAllowed) {

        if (hasMedia("Video")) {
            setVideoOutputEnabled(false);

            if (!isBackgroundAllowed) {
                handlePauseRequest();
            }
        }
    }

    public void attachSurface(Surface surface) {
        mPlayback.attachSurface(surface);
    }

    public void onConfigurationChanged() {
        mPlayback.onConfigurationChanged();
    }

    /**
     * Destroys the resolved player, then runs the same teardown as a stop with stopPlayer set.
     */
    public void destroyPlayer(String playerId) {
        getPlaybackForId(playerId).destroyPlayer();
        onPlayerDestroy();
    }

    public void setVideoAspectRatio(String name) {
        mPlayback.setVideoAspectRatio(name);
    }

    public void setAudioStreamIndex(int index) {
        mPlayback.setAudioStreamIndex(index);
    }

    public void setSubtitleStreamIndex(int index) {
        mPlayback.setSubtitleStreamIndex(index);
    }

    public void skipToNext() {
        mPlayback.nextTrack();
    }

    public void skipToPrevious() {
        mPlayback.prevTrack();
    }

    public void skipToIndex(int index) {
        mPlayback.skipToIndex(index);
    }

    public void movePlaylistItem(int oldIndex, int newIndex) {
        mPlayback.movePlaylistItem(oldIndex, newIndex);
    }

    public void removePlaylistItem(int index) {
        mPlayback.removePlaylistItem(index);
    }

    /**
     * Appends parsed items to the active player, right after the current item when playNext is
     * true and at the end otherwise. It shares the executor and lock with playMediaPlaylist, so
     * ordering between the two is kept.
     */
    public void queueItems(final String jsonmediaQueue, final boolean playNext) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PlaybackManager.this) {
                    List<MediaMetadataCompat> items = mQueueManager.buildMetadataFromJson(jsonmediaQueue);
                    if (playNext) {
                        mPlayback.queueItemsNext(items);
                    }
                    else {
                        mPlayback.queueItems(items);
                    }
                }
            }
        });
    }

    public void setSleepTimer(SleepTimerState activeState) {
        mPlayback.setSleepTimer(activeState);
    }

    public void setRepeatMode(String newValue) {
        mPlayback.setRepeatMode(newValue);
    }

    /**
     * Requests the opposite of the last reported shuffle state. The stored flag changes only when
     * the player confirms through onShuffleModeChanged.
     */
    public void toggleShuffle() {
        setShuffleOn(!currentShuffleModeEnabled);
    }

    public void setShuffleOn(boolean shuffleModeEnabled) {
        mPlayback.setShuffleOn(shuffleModeEnabled);
    }

    public void setPlaybackRate(float value) {
        mPlayback.setPlaybackRate(value);
    }


    public void setSubtitleOffset(long offsetMs) {
        mPlayback.setSubtitleOffset(offsetMs);
    }

    public void incrementSubtitleOffset(long incrementMs) {
        mPlayback.incrementSubtitleOffset(incrementMs);
    }

    public void seekRelative(long milliseconds) {
        mPlayback.seekRelative(milliseconds);
    }

    public void surfaceChanged(int format, int width, int height) {
        mPlayback.surfaceChanged(format, width, height);
    }

    public void displayModeChanged(Display.Mode mode) {
        mPlayback.displayModeChanged(mode);
    }

    /**
     * Implemented by the media service. It receives published states, start and stop events,
     * notification requests and shuffle changes, and supplies the application context used for
     * settings and broadcasts.
     */
    public interface PlaybackServiceCallback {
        void onPlaybackStart();
        void onNotificationRequired();
        void onPlaybackStop();
        void onPlaybackStateUpdated(PlaybackStateCompat newState);
        void onShuffleModeChanged(boolean enabled);

        Context getApplicationContext();
    }
}

/*
 * Sends playback start, progress and stop reports for non-video items to the server each item
 * belongs to. Each report takes the server and item ids from the slash-separated media id, the
 * play session id from a metadata extra or the media URI, and the API client from the connection
 * manager; if any of these is missing, nothing is sent. reportedPlaybackStart orders the calls:
 * progress and stop go out only after a start was sent, and a sent stop clears it again. Positions
 * are turned from milliseconds into ticks of 100 ns.
 */
package com.mb.android.media;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.mb.android.MainApp;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.session.PlaybackProgressInfo;
import com.mb.android.model.session.PlaybackStopInfo;
import com.mb.android.model.session.ProgressEvent;
import com.mb.android.model.session.RepeatMode;

import java.util.ArrayList;
import java.util.List;

public class PlaybackProgressReportManager {
    private final ConnectionManager connectionManager;
    private final Context context;
    /**
     * Set to false through setShouldReportPlayback to silence all three kinds of report; on by
     * default.
     */
    private boolean shouldReportPlayback = true;
    /**
     * Set only when a start report was actually sent and cleared only when a stop report is sent,
     * so a stop that returns early leaves it set.
     */
    private boolean reportedPlaybackStart = false;

    public PlaybackProgressReportManager(Context context)  {
        // The context's application object must be MainApp, or this cast throws.
        this.connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
        this.context = context;
    }

    public void setShouldReportPlayback (boolean shouldReportPlayback) {
        this.shouldReportPlayback = shouldReportPlayback;
    }

    public void reportPlaybackStart (MediaMetadataCompat item,
                                     int playQueueLength,
                                     int playlistIndex,
                                     long startPositionMs,
                                     MediaSourceInfo mediaSourceInfo,
                                     List<MediaMetadataCompat> playQueue,
                                     boolean showQueueChangeFlag) {
        if (!this.shouldReportPlayback) return;

        if (mediaSourceInfo != null && mediaSourceInfo.getVideoStream() != null) {
            // video playback is not reported here
            return;
        }

        PlaybackProgressInfo progressInfo = getProgressInfo(item, playQueueLength, playlistIndex, startPositionMs, mediaSourceInfo);
        ApiClient apiClient = getApiClient(item);

        // Start counts as reported only when both the report data and a client were found, so a
        // failed lookup here also blocks later progress and stop reports.
        if (progressInfo != null && apiClient != null) {

            // When the flag is set, the whole queue is attached as QueueItems with ids numbered by
            // position.
            if (showQueueChangeFlag) {
                progressInfo.NowPlayingQueue = getPlayQueue(playQueue).toArray(new PlaybackProgressInfo.QueueItem[0]);
            }

            apiClient.reportPlaybackStart(progressInfo);
            reportedPlaybackStart = true;
        }
    }

    public void reportPlaybackStop (MediaMetadataCompat item,
                                    int playQueueLength,
                                    int playlistIndex,
                                    long stopPositionMs,
                                    MediaSourceInfo mediaSourceInfo,
                                    List<MediaMetadataCompat> playQueue,
                                    boolean showQueueChangeFlag) {
        if (!this.shouldReportPlayback || !reportedPlaybackStart) return;

        if (mediaSourceInfo != null && mediaSourceInfo.getVideoStream() != null) {
            // video playback is not reported here
            return;
        }

        // Stop builds its own PlaybackStopInfo instead of calling getProgressInfo, but uses the
        // same id, session and tick rules.
        Pair<String, String> serverAndItemId = getServerAndItemId(item);
        ApiClient apiClient = getApiClient(item);

        if (serverAndItemId != null && apiClient != null) {

            String playSessionId = getPlaySessionId(item);
            if (playSessionId != null) {
                PlaybackStopInfo playbackStopInfo = new PlaybackStopInfo();

                playbackStopInfo.PlaylistIndex = playlistIndex;
                playbackStopInfo.PlaylistLength = playQueueLength;
                playbackStopInfo.ItemId = serverAndItemId.second;
                // Milliseconds to ticks: 1,500 ms becomes 15,000,000.
                playbackStopInfo.PositionTicks = stopPositionMs * 10000l;
                // Without a media source, the item id is used as the media source id too.
                playbackStopInfo.MediaSourceId = mediaSourceInfo != null ? mediaSourceInfo.getId() : playbackStopInfo.ItemId;
                playbackStopInfo.PlaySessionId = playSessionId;

                if (showQueueChangeFlag) {
                    playbackStopInfo.NowPlayingQueue = getPlayQueue(playQueue).toArray(new PlaybackProgressInfo.QueueItem[0]);
                }

                apiClient.reportPlaybackStop(playbackStopInfo);
                reportedPlaybackStart = false;
            }
        }
    }

    public void reportPlaybackProgress (ProgressEvent progressEvent,
                                        MediaMetadataCompat item,
                                        int playQueueLength,
                                        int playlistIndex,
                                        long currentPositionMs,
                                        boolean isPaused,
                                        int currentVolume,
                                        float playbackSpeed,
                                        final int repeatMode,
                                        final boolean shuffleModeOn,
                                        MediaSourceInfo mediaSourceInfo) {
        // Overload for reports driven by events, which passes fromPeriodicLoop as false so that
        // reports while paused still go out.
        reportPlaybackProgress(progressEvent, item, playQueueLength, playlistIndex, currentPositionMs, isPaused, false, currentVolume, playbackSpeed, repeatMode, shuffleModeOn, mediaSourceInfo);
    }

    public void reportPlaybackProgress (ProgressEvent progressEvent,
                                        MediaMetadataCompat item,
                                        int playQueueLength,
                                        int playlistIndex,
                                        long currentPositionMs,
                                        boolean isPaused,
                                        boolean fromPeriodicLoop,
                                        int currentVolume,
                                        float playbackSpeed,
                                        final int repeatMode,
                                        final boolean shuffleModeOn,
                                        MediaSourceInfo mediaSourceInfo) {

        // While paused, a periodic call sends nothing; only event-driven calls report a paused
        // state.
        if (!this.shouldReportPlayback || !reportedPlaybackStart || (isPaused && fromPeriodicLoop)) return;

        if (mediaSourceInfo != null && mediaSourceInfo.getVideoStream() != null) {
            // video playback is not reported here
            return;
        }

        PlaybackProgressInfo progressInfo = getProgressInfo(item, playQueueLength, playlistIndex, currentPositionMs, mediaSourceInfo);
        ApiClient apiClient = getApiClient(item);

        if (progressInfo != null && apiClient != null) {

            progressInfo.EventName = progressEvent;
            progressInfo.IsPaused = isPaused;
            progressInfo.VolumeLevel = currentVolume;
            progressInfo.PlaybackRate = playbackSpeed;
            // Overwrites the RepeatNone default set in getProgressInfo with the live mode.
            progressInfo.RepeatMode = getRepeatMode(repeatMode);
            progressInfo.Shuffle = shuffleModeOn;

            apiClient.reportPlaybackProgress(progressInfo);
        }
    }

    /**
     * Maps the media session repeat constants to the server's modes: all and group both become
     * RepeatAll, while none, invalid or any unknown value become RepeatNone.
     */
    private RepeatMode getRepeatMode(int repeatMode) {
        switch (repeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_ALL:
            case PlaybackStateCompat.REPEAT_MODE_GROUP:
                return RepeatMode.RepeatAll;
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                return RepeatMode.RepeatOne;
            case PlaybackStateCompat.REPEAT_MODE_NONE:
            case PlaybackStateCompat.REPEAT_MODE_INVALID:
            default:
                return RepeatMode.RepeatNone;
        }
    }

    /**
     * The first segment of the media id is the server id and the last is the item id, so
     * "srv1/music/abc" gives (srv1, abc); an id without a slash gives null, which stops all
     * reporting for that item.
     */
    private Pair<String, String> getServerAndItemId (MediaMetadataCompat item) {
        if (item != null && item.getDescription() != null) {
            String mediaIdValue = item.getDescription().getMediaId();
            if (TextUtils.isEmpty(mediaIdValue)) return null;
            String mediaId[] = mediaIdValue.split("/");
            if (mediaId.length < 2) return null;
            return new Pair<>(mediaId[0], mediaId[mediaId.length - 1]);
        }

        return null;
    }

    /**
     * Reads the PlaySessionId metadata extra first (QueueManager.buildMetadata sets it for local
     * sources) and falls back to the PlaySessionId query parameter of the media URI; null when
     * neither is present.
     */
    private String getPlaySessionId (MediaMetadataCompat item) {
        String playSessionIdExtra = item.getString("PlaySessionId");
        if (!TextUtils.isEmpty(playSessionIdExtra)) return playSessionIdExtra;

        Uri mediaUri = item.getDescription().getMediaUri();

        if (mediaUri == null) return null;

        return mediaUri.getQueryParameter("PlaySessionId");
    }

    /**
     * Skips entries without a server and item id and numbers the rest by position alone, so the
     * third entry sent becomes playlistItem2 whatever playlistItemId its metadata holds.
     */
    private List<PlaybackProgressInfo.QueueItem> getPlayQueue (List<MediaMetadataCompat> playQueue) {
        List<PlaybackProgressInfo.QueueItem> playQueueItems = new ArrayList<>();

        for (MediaMetadataCompat item : playQueue) {
            Pair<String, String> serverAndItemId = getServerAndItemId(item);
            if (serverAndItemId == null) continue;
            PlaybackProgressInfo.QueueItem queueItem = new PlaybackProgressInfo.QueueItem();
            queueItem.Id = serverAndItemId.second;
            queueItem.PlaylistItemId = String.format("playlistItem%d", playQueueItems.size());
            playQueueItems.add(queueItem);
        }

        return playQueueItems;
    }

    /**
     * Fills the fields that start and progress reports share, and returns null when the item has
     * no server and item id pair or no play session id; CanSeek is always true and IsMuted always
     * false here.
     */
    private PlaybackProgressInfo getProgressInfo (MediaMetadataCompat item, int playQueueLength, int playlistIndex, long currentPositionMs, MediaSourceInfo mediaSourceInfo) {
        Pair<String, String> serverAndItemId = getServerAndItemId(item);
        if (serverAndItemId == null) {
            return null;
        }

        String playSessionId = getPlaySessionId(item);
        if (playSessionId == null) {
            return null;
        }

        PlaybackProgressInfo progressInfo = new PlaybackProgressInfo();
        progressInfo.ItemId = serverAndItemId.second;
        progressInfo.PlaySessionId = playSessionId;
        progressInfo.CanSeek = true;
        progressInfo.MediaSourceId = mediaSourceInfo != null ? mediaSourceInfo.getId() : progressInfo.ItemId;
        progressInfo.PlaylistIndex = playlistIndex;
        progressInfo.PlaylistLength = playQueueLength;
        progressInfo.IsMuted = false;
        progressInfo.RepeatMode = RepeatMode.RepeatNone;
        progressInfo.PositionTicks = currentPositionMs * 10000l;
        return progressInfo;
    }

    /**
     * Looks up the client by the server segment of the media id; null when the id has no server
     * part.
     */
    private ApiClient getApiClient(MediaMetadataCompat item) {
        Pair<String, String> serverAndItemId = getServerAndItemId(item);

        if (serverAndItemId == null) {
            return null;
        }

        return connectionManager.getApiClient(serverAndItemId.first);
    }
}

/*
 * Turns server item DTOs, given as JSON in extras or strings, into MediaMetadataCompat objects and
 * session queue items, remembers the current item, and pushes queues and metadata to a
 * MetadataUpdateListener. buildMetadata is the shared converter: it changes the DTO it is given
 * (default media source, playlist item id) and uses two static counters that all instances share.
 * updateMetadata publishes metadata at once and, when only an icon URI is set, fetches the art in
 * the background and publishes it again only if that item is still current.
 */
package com.mb.android.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.mb.android.apiinteraction.android.AlbumArtCache;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.data.AndroidFileRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Builds media metadata and queues, keeps track of the now playing item and
 * notifies a listener about queue and metadata changes.
 */
public class QueueManager {
    private MetadataUpdateListener mListener;
    private IJsonSerializer jsonSerializer;
    private ILogger logger;

    /**
     * Set by setCurrentMedia and read by updateMusicArt, which drops artwork that arrives after
     * the current item has changed.
     */
    private MediaSessionCompat.QueueItem mNowPlayingItem;

    public QueueManager(MetadataUpdateListener listener,
                        IJsonSerializer jsonSerializer,
                        ILogger logger) {
        this.mListener = listener;
        this.jsonSerializer = jsonSerializer;
        this.logger = logger;
    }

    /**
     * Builds a single item queue from the given extras.
     */
    public MediaMetadataCompat setSingleItemQueue(Bundle extras) {
        // Expects "item" and "mediaSource" as JSON plus plain "path" and "posterUrl" strings.
        String itemJson = extras.getString("item");

        BaseItemDto item = jsonSerializer.DeserializeFromString(itemJson, BaseItemDto.class);
        MediaSourceInfo mediaSourceInfo = jsonSerializer.DeserializeFromString(extras.getString("mediaSource"), MediaSourceInfo.class);
        String path = extras.getString("path");
        String posterUrl = extras.getString("posterUrl");

        String title = item.getName() != null ? item.getName() : "Media";
        MediaMetadataCompat metadata = QueueManager.buildMetadata(item, path, posterUrl);

        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        // The single item gets queue id 0 and is made current before updateMetadata runs, so its
        // art fetch matches it as current.
        MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(metadata.getDescription(), 0);
        setCurrentMedia(queueItem);
        queue.add(queueItem);

        mListener.onQueueUpdated(title, queue);
        updateMetadata(queueItem, metadata);

        return metadata;
    }

    /**
     * Publishes the given items as the current queue.
     */
    public void setQueue(String title, List<MediaMetadataCompat> mediaItems) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        int count = 0;
        // Queue ids are the list positions, 0 to n-1; this doesn't change the current item.
        for (MediaMetadataCompat metadata : mediaItems) {
            MediaDescriptionCompat desc = metadata.getDescription();
            MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(desc, count++);

            queue.add(queueItem);
        }

        mListener.onQueueUpdated(title, queue);
    }

    public MediaSessionCompat.QueueItem getCurrentMusic() {
        return mNowPlayingItem;
    }

    public void setCurrentMedia(BaseItemDto item, String posterUrl)
    {
        // No source is passed, so this metadata has no media URI.
        MediaMetadataCompat metadata = QueueManager.buildMetadata(item, null, posterUrl);
        MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(metadata.getDescription(), 0);
        setCurrentMedia(queueItem);
        updateMetadata(queueItem, metadata);
    }

    public List<MediaMetadataCompat> buildMetadataFromJson(final String queueJson) {
        List<MediaMetadataCompat> mediaItems = new ArrayList<>();
        // Reads the array as the private BaseMediaItem type so each entry brings its own source
        // and image along with the DTO fields.
        BaseMediaItem[] baseItems = jsonSerializer.DeserializeFromString(queueJson, BaseMediaItem[].class);
        for (BaseItemDto item : baseItems) {
            BaseMediaItem bitem = (BaseMediaItem) item;

            MediaMetadataCompat metadata = buildMetadata(item, bitem.source, bitem.image);
            mediaItems.add(metadata);
        }
        return  mediaItems;
    }

    public static MediaMetadataCompat buildMetadata(BaseItemDto item, String source, String posterUrl) {
        // Uses the DTO's own media id and no bitmap.
        return buildMetadata(item, item.getMediaId(), source, posterUrl, null);
    }

    /**
     * Shared by every call and never reset, so generated playlist ids keep rising: playlistItem0,
     * playlistItem1, and so on.
     */
    private static int uniquePlaylistNumber = 0;
    /**
     * Zero means not yet seeded; it is seeded from the clock at the first local item and then
     * counts up by one for each local item.
     */
    private static long localStartingPlaySessionId = 0;

    public static MediaMetadataCompat buildMetadata(BaseItemDto item, String mediaId, String source, String posterUrl, Bitmap bitmap) {

        String album = item.getAlbum();
        String artist = item.getArtistItems() != null && item.getArtistItems().size() > 0 ? item.getArtistItems().get(0).getName() : "";
        String genre = item.getGenres() != null && item.getGenres().size() > 0 ? item.getGenres().get(0) : "";
        String albumArtist = item.getAlbumArtist();

        String title = item.getName() != null ? item.getName() : "Media";

        String overview = item.getOverview();

        // The album name is the subtitle when present; otherwise the series name, which may be
        // null.
        String subtitle = item.getAlbum() == null ? item.getSeriesName() : item.getAlbum();

        // Favorite state becomes a heart rating, and missing user data counts as not favorite.
        boolean isFavorite = item.getUserData() != null && item.getUserData().getIsFavorite();

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, source)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, posterUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, posterUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, posterUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, overview)
                .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(isFavorite))
                .putString("itemId", item.getId())
                .putString("serverId", item.getServerId())
                .putString("itemType", item.getType())
                .putString("supportsResume", String.valueOf(item.getSupportsResume())
        );

        // give items without media sources a default one
        if (item.getMediaSources() == null || item.getMediaSources().isEmpty()) {
            // The default source reuses the item's id and run time; the DTO itself is changed, so
            // callers see the new list.
            MediaSourceInfo msi = new MediaSourceInfo();
            msi.setId(item.getId());
            msi.setRunTimeTicks(item.getRunTimeTicks());
            item.setMediaSources(Collections.singletonList(msi));
        }

        final String playlistItemId;
        // An existing playlist item id is kept; otherwise a new one is generated and written back,
        // so building the same DTO again reuses it.
        if (!TextUtils.isEmpty(item.getPlaylistItemId())) {
            playlistItemId = item.getPlaylistItemId();
        } else {
            playlistItemId = "playlistItem" + uniquePlaylistNumber;
            uniquePlaylistNumber++;
            item.setPlaylistItemId(playlistItemId);
        }

        builder.putString("playlistItemId", playlistItemId);

        if (AndroidFileRepository.isLocalUri(source)) {
            // set local playbackSessionId
            if (localStartingPlaySessionId == 0) {
                Date now = new Date();
                localStartingPlaySessionId = now.getTime();
            }
            final String localPlaybackSessionId = "local-" + localStartingPlaySessionId;

            localStartingPlaySessionId++;
            builder.putString("PlaySessionId", localPlaybackSessionId);
        }

        if (item.getIndexNumber() != null) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, item.getIndexNumber());
        }

        if (item.getRunTimeTicks() != null) {
            // Ticks to milliseconds: 36,000,000,000 ticks is 3,600,000 ms, one hour.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, item.getRunTimeTicks() / 10000);
        }

        if (bitmap != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
        }

        return  builder.build();
    }

    public void setCurrentMedia(MediaSessionCompat.QueueItem queueItem) {
        mNowPlayingItem = queueItem;
    }

    public interface MetadataUpdateListener {

        void onMetadataChanged(MediaMetadataCompat metadata);

        void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue);
    }

    private class BaseMediaItem extends BaseItemDto {
        String image;
        String source;
    }

    public void updateMetadata(final MediaSessionCompat.QueueItem currentMusic, final MediaMetadataCompat metadata) {
        logger.Info("QueueManager.updateMetadata");
        // Taken before the fetch starts so the callback can tell whether this item is still the
        // current one.
        String musicId = currentMusic.getDescription().getMediaId();

        mListener.onMetadataChanged(metadata);

        // Fetch the artwork when only an icon URI is set.
        if (metadata.getDescription().getIconBitmap() == null && metadata.getDescription().getIconUri() != null) {
            String iconUrl = metadata.getDescription().getIconUri().toString();
            AlbumArtCache.getInstance().fetch(iconUrl, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                    updateMusicArt(metadata, musicId, bitmap, icon);
                }
            });
        }
    }

    private synchronized void updateMusicArt(MediaMetadataCompat metadata, String musicId, Bitmap albumArt, Bitmap icon) {
        // Builds a copy with the fetched bitmaps added, leaving the metadata already sent to the
        // listener as it was.
        metadata = new MediaMetadataCompat.Builder(metadata)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)
                .build();

        MediaSessionCompat.QueueItem currentMusic = getCurrentMusic();
        // With no current item, the fetched art is dropped.
        if (currentMusic == null) return;

        String currentPlayingId = currentMusic.getDescription().getMediaId();

        // only publish the artwork if the item is still the current one
        if (currentPlayingId != null && musicId.equals(currentPlayingId)) {
            mListener.onMetadataChanged(metadata);
        }
    }
}

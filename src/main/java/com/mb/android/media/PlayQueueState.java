/*
 * Holds a snapshot of playback: the server the queue came from, the current media source, the
 * position and index, and the bare item ids of the queue, which setPlayQueue derives from the
 * media ids.
 */
package com.mb.android.media;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.mb.android.model.dto.MediaSourceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a snapshot of play queue state.
 */
public class PlayQueueState {

    public String serverId;

    public MediaSourceInfo currentMediaSource;

    public long playbackPosition;

    public int playQueueIndex;

    public List<String> playQueueIds;

    // save maximum 50 items
    public void setPlayQueue (List<MediaMetadataCompat> mediaItems) {
        // Each call starts a new list, so ids from an earlier queue never carry over, while a
        // serverId that is already set is kept.
        playQueueIds = new ArrayList<>();

        for (MediaMetadataCompat mediaItem : mediaItems) {
            String mediaIdValue = mediaItem.getDescription().getMediaId();
            // Items with a null or empty media id are skipped and don't count toward the cap.
            if (TextUtils.isEmpty(mediaIdValue)) continue;
            String mediaId[] = mediaIdValue.split("/");
            // For "srv1/abc", serverId becomes srv1 (only while still unset) and abc is stored; an
            // id without a slash is stored whole.
            if (this.serverId == null && mediaId.length > 1) {
                this.serverId = mediaId[0];
            }
            this.playQueueIds.add(mediaId[mediaId.length - 1]);

            if (playQueueIds.size() > 49) {
                break;
            }
        }
    }
}

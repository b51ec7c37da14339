/*
 * Describes one playable source of an item: its id, its running time, whether it is endless, and
 * its streams, from which getVideoStream picks the video one.
 */
package com.mb.android.model.dto;

import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.entities.MediaStreamType;

import java.util.List;

public class MediaSourceInfo {

    private String Id;
    /**
     * Boxed and may be null; IsInfiniteStream is primitive and reads false when unset.
     */
    private Long RunTimeTicks;
    private boolean IsInfiniteStream;
    private List<MediaStream> MediaStreams;

    public String getId() {
        return Id;
    }

    public void setId(String value) {
        Id = value;
    }

    public Long getRunTimeTicks() {
        return RunTimeTicks;
    }

    public void setRunTimeTicks(Long value) {
        RunTimeTicks = value;
    }

    public boolean getIsInfiniteStream() {
        return IsInfiniteStream;
    }

    public List<MediaStream> getMediaStreams() {
        return MediaStreams;
    }

    public void setMediaStreams(List<MediaStream> value) {
        MediaStreams = value;
    }

    /**
     * The first video stream, or null when there is none.
     */
    public MediaStream getVideoStream() {
        if (MediaStreams != null) {
            for (MediaStream stream : MediaStreams) {
                // Enum compared with ==. A stream whose Type is null, Audio or Subtitle is passed
                // over, and list order decides which of several video streams is returned.
                if (stream.getType() == MediaStreamType.Video) {
                    return stream;
                }
            }
        }
        return null;
    }
}

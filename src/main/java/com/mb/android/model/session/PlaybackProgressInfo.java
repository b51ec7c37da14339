package com.mb.android.model.session;

import com.mb.android.model.dto.BaseItemDto;

public class PlaybackProgressInfo {

    /// <summary>
    /// Gets or sets the playback start time ticks.
    /// </summary>
    /// <value>The playback start time ticks.</value>
    public long PlaybackStartTimeTicks;
    /// <summary>
    /// Gets or sets the position ticks.
    /// </summary>
    /// <value>The position ticks.</value>
    public long PositionTicks;
    /// <summary>
    /// Gets or sets the run time ticks.
    /// </summary>
    /// <value>The run time ticks.</value>
    public long RunTimeTicks;
    /// <summary>
    /// Gets or sets the volume level.
    /// </summary>
    /// <value>The volume level.</value>
    public int VolumeLevel;
    /// <summary>
    /// Gets or sets the brightness.
    /// </summary>
    /// <value>The brightness.</value>
    public int Brightness;
    /// <summary>
    /// Gets or sets the aspect ratio.
    /// </summary>
    /// <value>The aspect ratio.</value>
    public String AspectRatio;
    /// <summary>
    /// Gets or sets the playback rate.
    /// </summary>
    /// <value>The playback rate.</value>
    public double PlaybackRate = 1.0;


    /// <summary>
    /// Gets or sets the playlist item id.
    /// </summary>
    /// <value>The playlist item id.</value>
    public String PlaylistItemId;

    /// <summary>
    /// Gets or sets the playlist items
    /// </summary>
    /// <value>The playlist items.</value>
    public String[] PlaylistItemIds;

    /// <summary>
    /// Gets or sets the session id.
    /// </summary>
    /// <value>The session id.</value>
    public String SessionId;

    /// <summary>
    /// Gets or sets the index of the audio stream.
    /// </summary>
    /// <value>The index of the audio stream.</value>
    public int AudioStreamIndex;
    /// <summary>
    /// Gets or sets the index of the subtitle stream.
    /// </summary>
    /// <value>The index of the subtitle stream.</value>
    public int SubtitleStreamIndex;
    /// <summary>
    /// Gets or sets the playlist length.
    /// </summary>
    /// <value>The playlist length.</value>
    public int PlaylistLength;
    /// <summary>
    /// Gets or sets the index of the playlist.
    /// </summary>
    /// <value>The index of the playlist.</value>
    public int PlaylistIndex;

    /// <summary>
    /// Gets or sets the play session identifier.
    /// </summary>
    /// <value>The play session identifier.</value>
    public String PlaySessionId;
    public QueueItem[] NowPlayingQueue;

    /// <summary>
    /// Gets or sets the repeat mode.
    /// </summary>
    /// <value>The repeat mode.</value>
    public RepeatMode RepeatMode;
    /// <summary>
    /// Gets or sets the media source identifier.
    /// </summary>
    /// <value>The media source identifier.</value>
    public String MediaSourceId;

    /// <summary>
    /// Gets or sets the play method.
    /// </summary>
    /// <value>The play method.</value>
    public PlayMethod PlayMethod;
    /// <summary>
    /// Gets or sets a value indicating whether this instance is paused.
    /// </summary>
    /// <value><c>true</c> if this instance is paused; otherwise, <c>false</c>.</value>
    public boolean IsPaused;
    /// <summary>
    /// Gets or sets a value indicating whether this instance is muted.
    /// </summary>
    /// <value><c>true</c> if this instance is muted; otherwise, <c>false</c>.</value>
    public boolean IsMuted;
    public boolean CanSeek;
    public boolean Shuffle;
    public String LiveStreamId;

    /// <summary>
    /// Gets or sets the item.
    /// </summary>
    /// <value>The item.</value>
    public BaseItemDto Item;
    /// <summary>
    /// Gets or sets the item identifier.
    /// </summary>
    /// <value>The item identifier.</value>
    public String ItemId;
    public ProgressEvent EventName = ProgressEvent.StateChange;

    /// <summary>
    /// Gets or sets the subtitle offset.
    /// </summary>
    /// <value>The subtitle offset.</value>
    public int SubtitleOffset;


    public static class QueueItem {
        public String Id;
        public String PlaylistItemId;
    }

}

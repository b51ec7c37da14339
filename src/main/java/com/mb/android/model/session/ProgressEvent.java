package com.mb.android.model.session;

public enum ProgressEvent {
    /**
     * The time update
     */
    TimeUpdate,

    /**
     * The pause
     */
    Pause,

    /**
     * The unpause
     */
    Unpause,

    /**
     * The volume change
     */
    VolumeChange,

    /**
     * The repeat mode change
     */
    RepeatModeChange,

    /**
     * The audio track change
     */
    AudioTrackChange,

    /**
     * The subtitle track change
     */
    SubtitleTrackChange,

    /**
     * The playlist item move
     */
    PlaylistItemMove,

    /**
     * The playlist item remove
     */
    PlaylistItemRemove,

    /**
     * The playlist item add
     */
    PlaylistItemAdd,

    /**
     * The quality change
     */
    QualityChange,

    /**
     * The state change
     */
    StateChange,

    /**
     * The subtitle offset change
     */
    SubtitleOffsetChange,

    /**
     * The playback rate change
     */
    PlaybackRateChange,

    /**
     * The shuffle change
     */
    ShuffleChange
}

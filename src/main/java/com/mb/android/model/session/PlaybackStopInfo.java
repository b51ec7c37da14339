/*
 * Public fields describing a stop: item, media source, session, position in ticks and queue.
 */
package com.mb.android.model.session;

public class PlaybackStopInfo {

    public String ItemId;
    public String MediaSourceId;
    public String PlaySessionId;
    public long PositionTicks;
    public int PlaylistIndex;
    public int PlaylistLength;
    public PlaybackProgressInfo.QueueItem[] NowPlayingQueue;
}

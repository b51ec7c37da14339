/*
 * Wraps a child subtitle source and puts a period wrapper and a stream wrapper between it and the
 * player; the only change to the data is the time added to each sample read. The offset sits in
 * one volatile field that handleMessage writes and the stream wrappers read, so a write is seen by
 * readers on other threads. Everything else is forwarded unchanged, and release unwraps the period
 * before handing it back to the child.
 */
package com.mb.android.media.exoplayer;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;

/**
 * A side-loaded subtitle file (a SingleSampleMediaSource: the whole file is one sample) whose
 * sample is placed at a time set by the player message MSG_SET_SAMPLE_TIME (µs). Cue times count
 * from the sample's time, so this moves every cue: the subtitle offset. The new time is read when
 * the text track is selected again, and load events report it as their media time.
 */
public final class ExternalSubtitleSource extends WrappingMediaSource implements PlayerMessage.Target {
    /**
     * Compared only in handleMessage on this target; the payload must be a Long in microseconds.
     */
    public static final int MSG_SET_SAMPLE_TIME = 9999;

    /**
     * Starts at 0, which means no offset.
     */
    private volatile long sampleTimeUs;

    public ExternalSubtitleSource(MediaSource subtitleSource) {
        super(subtitleSource);
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message) {
        if (messageType == MSG_SET_SAMPLE_TIME) {
            // A payload that is not a Long throws ClassCastException, and a null payload throws
            // NullPointerException on unboxing; other message types are ignored.
            sampleTimeUs = (Long) message;
        }
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Every child period is wrapped so that its streams can be wrapped when tracks are
        // selected.
        return new OffsetPeriod(super.createPeriod(id, allocator, startPositionUs));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        // The child only knows its own period, so the wrapper is removed before release; any other
        // period type throws ClassCastException here.
        super.releasePeriod(((OffsetPeriod) mediaPeriod).period);
    }

    @Override
    protected long getMediaTimeForChildMediaTime(long mediaTimeMs, @Nullable MediaPeriodId mediaPeriodId) {
        // Event media times move by the same offset in milliseconds; for example, a 2,000,000 µs
        // offset turns a child time of 500 ms into 2,500 ms. Unset times stay unset.
        return mediaTimeMs == C.TIME_UNSET ? C.TIME_UNSET : mediaTimeMs + Util.usToMs(sampleTimeUs);
    }

    /**
     * Registers itself as the child's callback, so callbacks reach the player naming the wrapper
     * it created, not a child period it never saw.
     */
    private final class OffsetPeriod implements MediaPeriod, MediaPeriod.Callback {
        private final MediaPeriod period;
        private Callback callback;

        OffsetPeriod(MediaPeriod period) {
            this.period = period;
        }

        @Override
        public void prepare(Callback callback, long positionUs) {
            // Stored before the child prepares, because the child may call onPrepared during
            // prepare.
            this.callback = callback;
            period.prepare(this, positionUs);
        }

        @Override
        public void onPrepared(MediaPeriod mediaPeriod) {
            callback.onPrepared(this);
        }

        @Override
        public void onContinueLoadingRequested(MediaPeriod source) {
            callback.onContinueLoadingRequested(this);
        }

        @Override
        public void maybeThrowPrepareError() throws IOException {
            period.maybeThrowPrepareError();
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return period.getTrackGroups();
        }

        @Override
        public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
            // The player passes back the wrappers it received earlier, but the child needs its own
            // streams to decide which to keep, so they are unwrapped first.
            SampleStream[] childStreams = new SampleStream[streams.length];
            for (int i = 0; i < streams.length; i++) {
                childStreams[i] = streams[i] == null ? null : ((OffsetSampleStream) streams[i]).stream;
            }
            // The child may clear, keep or replace each entry of childStreams.
            long result = period.selectTracks(selections, mayRetainStreamFlags, childStreams, streamResetFlags, positionUs);
            for (int i = 0; i < streams.length; i++) {
                // A cleared entry stays null, a kept child stream keeps its existing wrapper so
                // the player sees the same object, and a new child stream gets a new wrapper.
                if (childStreams[i] == null) {
                    streams[i] = null;
                } else if (streams[i] == null || ((OffsetSampleStream) streams[i]).stream != childStreams[i]) {
                    streams[i] = new OffsetSampleStream(childStreams[i]);
                }
            }
            return result;
        }

        @Override
        public void discardBuffer(long positionUs, boolean toKeyframe) {
            period.discardBuffer(positionUs, toKeyframe);
        }

        @Override
        public long readDiscontinuity() {
            return period.readDiscontinuity();
        }

        @Override
        public long seekToUs(long positionUs) {
            // Seek and buffer positions are forwarded without the offset; only sample times read
            // from the stream carry it.
            return period.seekToUs(positionUs);
        }

        @Override
        public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
            return period.getAdjustedSeekPositionUs(positionUs, seekParameters);
        }

        @Override
        public long getBufferedPositionUs() {
            return period.getBufferedPositionUs();
        }

        @Override
        public long getNextLoadPositionUs() {
            return period.getNextLoadPositionUs();
        }

        @Override
        public boolean continueLoading(LoadingInfo loadingInfo) {
            return period.continueLoading(loadingInfo);
        }

        @Override
        public boolean isLoading() {
            return period.isLoading();
        }

        @Override
        public void reevaluateBuffer(long positionUs) {
            period.reevaluateBuffer(positionUs);
        }
    }

    private final class OffsetSampleStream implements SampleStream {
        private final SampleStream stream;

        OffsetSampleStream(SampleStream stream) {
            this.stream = stream;
        }

        @Override
        public boolean isReady() {
            return stream.isReady();
        }

        @Override
        public void maybeThrowError() throws IOException {
            stream.maybeThrowError();
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            int result = stream.readData(formatHolder, buffer, readFlags);
            // Only a real sample read is shifted; format reads, nothing-read results and the
            // end-of-stream buffer keep their times. For example, an offset of 1,500,000 µs moves
            // a sample at 0 to 1.5 s, so its cues appear 1.5 s later, and a negative offset moves
            // them earlier.
            if (result == C.RESULT_BUFFER_READ && !buffer.isEndOfStream()) {
                buffer.timeUs += sampleTimeUs;
            }
            return result;
        }

        @Override
        public int skipData(long positionUs) {
            return stream.skipData(positionUs);
        }
    }
}

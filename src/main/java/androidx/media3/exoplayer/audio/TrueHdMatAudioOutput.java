/*
 * Plays Dolby TrueHD through an IEC 61937 AudioTrack by cutting each input buffer into access
 * units, feeding them to a TrueHdMatPacker, and writing the MAT frames it emits to a wrapped
 * AudioTrackAudioOutput. A write call packs its buffer once, then drains frames; a frame the
 * wrapped output refuses is kept in pendingMatFrame, and the buffer is reported unconsumed so the
 * next call resumes draining without repacking. stop() defers the wrapped stop until every frame
 * is written, retrying from play, getPositionUs and isStalled. Sample rate and buffer size are
 * reported at the TrueHD rate, not the IEC rate.
 */
package androidx.media3.exoplayer.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import androidx.media3.common.C;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.google.common.base.Preconditions;

import java.math.RoundingMode;
import java.nio.ByteBuffer;

public final class TrueHdMatAudioOutput extends ForwardingAudioOutput {
    private static final int IEC61937_CHANNEL_MASK = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
    /**
     * The IEC buffer size is rounded up to a multiple of this many bytes.
     */
    private static final int IEC61937_FRAME_SIZE = 16;
    /**
     * The buffer holds at least this many MAT frames, even if the configured size is smaller.
     */
    private static final int MIN_BUFFERED_MAT_FRAMES = 4;
    private static final String TAG = "TrueHdMatAudioOutput";
    private byte[] accessUnitData;
    /**
     * True once the current input buffer has been packed but not all its frames written, so
     * retried write calls do not pack it again.
     */
    private boolean inputBufferPacked;
    private final AudioTrackAudioOutput iecOutput;
    private final TrueHdMatPacker packer;
    /**
     * Frame taken from the packer that the IEC output has not yet accepted; kept so it is retried
     * rather than lost.
     */
    private TrueHdMatPacker.MatFrame pendingMatFrame;
    private boolean stopPending;
    private final int trueHdSampleRate;
    private final int iecSampleRate;

    public static TrueHdMatAudioOutput create(AudioOutputProvider.OutputConfig config, AudioTrackAudioOutput.CapabilityChangeListener listener, Clock clock) throws AudioOutputProvider.InitializationException {
        Preconditions.checkArgument(config.encoding == C.ENCODING_DOLBY_TRUEHD);
        int iecSampleRate = getIecSampleRate(config.sampleRate);
        int bufferSize = Math.max(config.bufferSize, MIN_BUFFERED_MAT_FRAMES * TrueHdMatPacker.MAT_FRAME_SIZE);
        // Rounds up to a 16-byte multiple, e.g. 100 bytes gives ceil(100 / 16) = 7, so 112 bytes.
        int iecBufferSize = IEC61937_FRAME_SIZE * Util.ceilDivide(bufferSize, IEC61937_FRAME_SIZE);
        AudioTrack audioTrack;
        try {
            AudioTrack.Builder builder = new AudioTrack.Builder().setAudioAttributes(config.isTunneling ? getTunnelingAudioAttributes() : config.audioAttributes.getPlatformAudioAttributes()).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_IEC61937).setSampleRate(iecSampleRate).setChannelMask(IEC61937_CHANNEL_MASK).build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(iecBufferSize).setSessionId(config.audioSessionId);
            audioTrack = builder.build();
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            throw new AudioOutputProvider.InitializationException(e);
        }
        // The builder can return a track that failed to initialize; it is released before throwing
        // so its resources are not held.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            audioTrack.release();
            throw new AudioOutputProvider.InitializationException();
        }
        // The wrapped output sees the IEC stream as 16-bit PCM in 7.1, so one frame is 8 × 2 = 16
        // bytes, matching IEC61937_FRAME_SIZE; offload and playback parameters are turned off for
        // it.
        AudioOutputProvider.OutputConfig iecOutputConfig = config.buildUpon().setEncoding(C.ENCODING_PCM_16BIT).setSampleRate(iecSampleRate).setChannelMask(IEC61937_CHANNEL_MASK).setBufferSize(iecBufferSize).setIsOffload(false).setUsePlaybackParameters(false).setUseOffloadGapless(false).build();
        AudioTrackAudioOutput iecOutput = new AudioTrackAudioOutput(audioTrack, iecOutputConfig, listener, 1.0f, clock);
        return new TrueHdMatAudioOutput(iecOutput, config.sampleRate);
    }

    public TrueHdMatAudioOutput(AudioTrackAudioOutput iecOutput, int trueHdSampleRate) {
        super(iecOutput);
        this.iecOutput = iecOutput;
        this.trueHdSampleRate = trueHdSampleRate;
        this.iecSampleRate = getIecSampleRate(trueHdSampleRate);
        this.packer = new TrueHdMatPacker();
        this.accessUnitData = new byte[0];
    }

    @Override
    public void play() {
        // A stop deferred by stop() is finished first, so leftover MAT frames are written before
        // playback resumes.
        maybeCompletePendingStop();
        super.play();
    }

    @Override
    public boolean write(ByteBuffer buffer, int encodedAccessUnitCount, long presentationTimeUs) throws AudioOutput.WriteException {
        long bufferPresentationTimeUs;
        if (!this.inputBufferPacked) {
            // Both TIME_UNSET and Long.MIN_VALUE mean no timestamp and reach the packer as
            // TIME_UNSET.
            if (presentationTimeUs != C.TIME_UNSET && presentationTimeUs != Long.MIN_VALUE) {
                bufferPresentationTimeUs = presentationTimeUs;
            } else {
                bufferPresentationTimeUs = C.TIME_UNSET;
            }
            packAccessUnits(buffer, bufferPresentationTimeUs);
            this.inputBufferPacked = true;
        }
        boolean consumed = writePendingMatFrames();
        if (consumed) {
            // The input buffer is marked fully consumed only after every frame built from it has
            // been accepted.
            buffer.position(buffer.limit());
            this.inputBufferPacked = false;
            return true;
        }
        return false;
    }

    @Override
    public void flush() {
        // Packer state and any unwritten frame are discarded so no audio from before the flush is
        // written after it.
        this.packer.reset();
        this.pendingMatFrame = null;
        this.inputBufferPacked = false;
        this.stopPending = false;
        super.flush();
    }

    @Override
    public void stop() {
        // The wrapped output is stopped only once all frames the packer still holds have been
        // written; until then the stop stays pending.
        this.packer.finish();
        this.stopPending = true;
        maybeCompletePendingStop();
    }

    @Override
    public void release() {
        this.packer.reset();
        this.pendingMatFrame = null;
        super.release();
    }

    @Override
    public int getSampleRate() {
        return this.trueHdSampleRate;
    }

    @Override
    public long getBufferSizeInFrames() {
        // Scales from the IEC rate to the TrueHD rate, e.g. 19200 frames at 192000 Hz with TrueHD
        // at 48000 Hz reports 4800.
        return Util.scaleLargeValue(super.getBufferSizeInFrames(), this.trueHdSampleRate, this.iecSampleRate, RoundingMode.DOWN);
    }

    @Override
    public long getPositionUs() {
        maybeCompletePendingStop();
        return super.getPositionUs();
    }

    @Override
    public boolean isStalled() {
        maybeCompletePendingStop();
        return super.isStalled();
    }

    @Override
    public boolean isOffloadedPlayback() {
        return false;
    }

    @Override
    public void setOffloadEndOfStream() {
    }

    @Override
    public void setOffloadDelayPadding(int delayInFrames, int paddingInFrames) {
    }

    /**
     * Reads with absolute gets and a duplicate, so the caller's buffer position is left unchanged.
     * Stops quietly when fewer than 4 bytes remain, and logs and drops the rest of the buffer at
     * the first invalid length.
     */
    private void packAccessUnits(ByteBuffer buffer, long presentationTimeUs) {
        long accessUnitPresentationTimeUs;
        int position = buffer.position();
        int limit = buffer.limit();
        int accessUnitIndex = 0;
        int accessUnitSize;
        while (true) {
            if (limit - position < 4) {
                return;
            }
            // The access unit length is stored in the low 12 bits of the first two bytes, in 16-bit words.
            int accessUnitLengthInWords = ((buffer.get(position) & 15) << 8) | (buffer.get(position + 1) & 255);
            // E.g. bytes 0x01 0x2C give (1 << 8) | 44 = 300 words, so 600 bytes.
            accessUnitSize = accessUnitLengthInWords * 2;
            // A unit shorter than its 4-byte header or running past the limit ends packing for
            // this buffer.
            if (accessUnitSize < 4 || accessUnitSize > limit - position) {
                break;
            }
            // The scratch array only grows and is reused for later units.
            if (this.accessUnitData.length < accessUnitSize) {
                this.accessUnitData = new byte[accessUnitSize];
            }
            ByteBuffer accessUnit = buffer.duplicate();
            accessUnit.position(position);
            accessUnit.get(this.accessUnitData, 0, accessUnitSize);
            if (presentationTimeUs != C.TIME_UNSET) {
                // Each unit is stamped with the buffer time plus the duration of the units before
                // it.
                accessUnitPresentationTimeUs = presentationTimeUs + getAccessUnitsDurationUs(accessUnitIndex);
            } else {
                accessUnitPresentationTimeUs = C.TIME_UNSET;
            }
            this.packer.packTrueHd(this.accessUnitData, 0, accessUnitSize, accessUnitPresentationTimeUs);
            position += accessUnitSize;
            accessUnitIndex++;
        }
        Log.w(TAG, "Dropping invalid TrueHD access unit of size " + accessUnitSize);
    }

    private long getAccessUnitsDurationUs(int accessUnitCount) {
        // Each access unit counts as 40 samples at the base rate, e.g. 3 units at 48000 Hz is 120
        // samples, 2500 µs.
        return Util.sampleCountToDurationUs(accessUnitCount * 40L, this.trueHdSampleRate % 44100 == 0 ? 44100 : 48000);
    }

    /**
     * Returns true once the packer has no frames left and none is pending; returns false when the
     * wrapped output refuses a frame, which stays pending for the next call.
     */
    private boolean writePendingMatFrames() throws AudioOutput.WriteException {
        while (true) {
            if (this.pendingMatFrame == null) {
                this.pendingMatFrame = this.packer.pollOutputFrame();
            }
            TrueHdMatPacker.MatFrame matFrame = this.pendingMatFrame;
            if (matFrame != null) {
                // Converts back to Long.MIN_VALUE as the no-timestamp value for the wrapped
                // output.
                long presentationTimeUs = matFrame.timeUs == C.TIME_UNSET ? Long.MIN_VALUE : this.pendingMatFrame.timeUs;
                boolean consumed = this.iecOutput.write(this.pendingMatFrame.data, 1, presentationTimeUs);
                if (!consumed) {
                    return false;
                }
                this.pendingMatFrame = null;
            } else {
                return true;
            }
        }
    }

    /**
     * On a write failure the remaining frames are dropped and the output is stopped anyway, so the
     * stop does not stay pending forever.
     */
    private void maybeCompletePendingStop() {
        if (this.stopPending) {
            try {
                boolean written = writePendingMatFrames();
                if (written) {
                    this.stopPending = false;
                    super.stop();
                }
            } catch (AudioOutput.WriteException e) {
                Log.w(TAG, "Failed to write final MAT frames", e);
                this.packer.reset();
                this.pendingMatFrame = null;
                this.stopPending = false;
                super.stop();
            }
        }
    }

    private static AudioAttributes getTunnelingAudioAttributes() {
        return new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).setFlags(AudioAttributes.FLAG_HW_AV_SYNC).setUsage(AudioAttributes.USAGE_MEDIA).build();
    }

    private static int getIecSampleRate(int trueHdSampleRate) {
        // Rates divisible by 44100 use 176400 (4 × 44100), all others 192000 (4 × 48000); e.g.
        // 88200 gives 176400 and 96000 gives 192000.
        return trueHdSampleRate % 44100 == 0 ? 176400 : 192000;
    }
}

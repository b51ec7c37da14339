/*
 * Text-track renderer that feeds subtitle samples to the native FFmpeg decoder, which draws
 * directly onto a Surface instead of producing cues. Each render call first draws the frame for
 * the current position, then reads at most one item from the stream if native code accepts
 * packets. A format read creates the native context on first use. A sample buffer is decoded as it
 * is, or inflated first when it is an image-based sample in zlib form. Formats whose id is an http
 * or https URL are loaded by native code from that id. The surface arrives through MSG_SET_SURFACE
 * and is bound once both it and a native context exist.
 */
package com.mb.android.media.exoplayer.ffmpeg;

import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;
import com.mb.android.media.exoplayer.libass.LibassRenderer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.Inflater;

import org.jetbrains.annotations.NotNull;

public class FfmpegSubtitleRenderer extends BaseRenderer {
    private static final String TAG = "FfmpegSubtitleRenderer";
    /**
     * Compared with the first non-zero byte of an image-based sample to decide whether to inflate
     * it.
     */
    private static final byte INFLATE_HEADER = 120;
    private final FormatHolder formatHolder;
    private final DecoderInputBuffer inputBuffer;
    private final ParsableByteArray buffer;
    private final ParsableByteArray inflatedBuffer;
    @Nullable
    private Inflater inflater;
    private final int screenWidth;
    private final int screenHeight;
    private final LibassRenderer.AssStyle defaultStyle;
    /**
     * Handle from ffmpegInitialize; zero means no native decoder, and native calls are then
     * skipped.
     */
    private long nativeContext;
    @Nullable
    private Surface surface;
    @Nullable
    private Format inputFormat;
    private boolean inputStreamEnded;
    /**
     * Set once anything has been sent to the decoder; it gates frame rendering and lets
     * resetDecoder do nothing when nothing was decoded.
     */
    private boolean hasDecodedContent;

    public FfmpegSubtitleRenderer(int screenWidth, int screenHeight, LibassRenderer.AssStyle defaultStyle) {
        super(C.TRACK_TYPE_TEXT);

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.defaultStyle = defaultStyle;
        formatHolder = new FormatHolder();
        inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
        buffer = new ParsableByteArray();
        inflatedBuffer = new ParsableByteArray();
        Log.i(TAG, "FFmpeg version: " + FfmpegSubtitleLibrary.getVersion());
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public int supportsFormat(@NotNull Format format) {
        // Checks run from broadest to narrowest, so a missing library or a non-text type is
        // reported before a missing codec mapping or DRM.
        if (!FfmpegSubtitleLibrary.isAvailable() || !MimeTypes.isText(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        } else if (!FfmpegSubtitleLibrary.supportsFormat(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
        } else if (format.exoMediaCryptoType != null) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
        } else {
            return RendererCapabilities.create(C.FORMAT_HANDLED);
        }
    }

    @Override
    public boolean isReady() {
        // Always ready, so subtitle decoding never holds up playback.
        return true;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        if (hasDecodedContent) {
            int result = FfmpegSubtitleLibrary.ffmpegRenderFrame(nativeContext, positionUs);

            // A result of -1 means the native side needs the output surface bound again.
            if (result == -1) {
                onOutputChanged();
            }
        }

        if (inputFormat != null) {
            if (!FfmpegSubtitleLibrary.ffmpegAcceptsPackets(nativeContext, positionUs)) {
                return;
            }

            if (isExternalFormat(inputFormat)) {
                // For an external file, one read fills the buffer's time, which is passed as the
                // runtime argument. Native code then loads the file by its id, so the stream is
                // marked ended once that single buffer is read.
                if (!inputStreamEnded) {
                    if (readSource(formatHolder, inputBuffer, false) != C.RESULT_BUFFER_READ) {
                        return;
                    }
                    inputStreamEnded = true;
                }

                FfmpegSubtitleLibrary.ffmpegDecodeFile(nativeContext, inputFormat.id, positionUs, inputBuffer.timeUs);
                hasDecodedContent = true;
                return;
            }
        }

        if (!inputStreamEnded) {
            // Until a format is known, the read must return the format first, which creates the
            // native context before any sample arrives.
            int result = readSource(formatHolder, inputBuffer, inputFormat == null);
            if (result == C.RESULT_FORMAT_READ) {
                onInputFormatChanged(formatHolder.format);
                return;
            } else if (result == C.RESULT_BUFFER_READ) {
                if (inputBuffer.isEndOfStream()) {
                    inputStreamEnded = true;
                    return;
                }

                inputBuffer.flip();
            } else if (result == C.RESULT_NOTHING_READ) {
                return;
            }

            if (inputBuffer.data != null && nativeContext != 0) {
                ByteBuffer subBuffer = Util.castNonNull(inputBuffer.data);
                int length = subBuffer.limit();

                if (length <= 0) {
                    return;
                }

                if (isImageBasedSub(inputFormat)) {
                    // The direct buffer has no backing array, so the sample is copied out.
                    byte[] sample = new byte[length];
                    // Reading from a duplicate leaves the original buffer at position zero, so it
                    // can still be decoded unchanged when no inflation happens.
                    subBuffer.duplicate().get(sample);
                    buffer.reset(sample);
                    if (maybeInflateData(buffer)) {
                        inputBuffer.clear();
                        // The inflated bytes replace the sample in inputBuffer, which may be
                        // reallocated to fit; flipping then sets the limit to the inflated length.
                        inputBuffer.ensureSpaceForWrite(buffer.limit());

                        inputBuffer.data.put(buffer.getData(), 0, buffer.limit());
                        inputBuffer.flip();

                        subBuffer = Util.castNonNull(inputBuffer.data);
                        length = subBuffer.limit();
                    }
                }

                FfmpegSubtitleLibrary.ffmpegDecodeStream(nativeContext, subBuffer, length, inputBuffer.timeUs);
                hasDecodedContent = true;
                // Clearing readies inputBuffer for the next read.
                inputBuffer.clear();
            }
        }
    }

    private boolean isImageBasedSub(Format format) {
        return "application/vobsub".equals(format.sampleMimeType) || "application/pgs".equals(format.sampleMimeType);
    }

    private boolean maybeInflateData(ParsableByteArray subBuffer) {
        // Skips leading zero bytes, then inflates if the next byte equals INFLATE_HEADER. For
        // example, a sample starting 00 00 followed by that header has two bytes skipped and the
        // rest inflated. It returns false for an empty buffer, any other first byte or a failed
        // inflate.
        while (true) {
            if (subBuffer.bytesLeft() > 0) {
                int firstByte = subBuffer.peekUnsignedByte();

                if (firstByte == 0) { // Zero byte padding
                    subBuffer.readUnsignedByte();
                    continue;
                }

                if (firstByte == INFLATE_HEADER) {
                    // The zlib stream runs from here to the packet's end; the limit stays.
                    if (inflater == null) {
                        inflater = new Inflater();
                    }

                    if (Util.inflate(subBuffer, inflatedBuffer, inflater)) {
                        // From here the parser reads the inflated bytes, up to the inflated
                        // length.
                        subBuffer.reset(inflatedBuffer.getData(), inflatedBuffer.limit());
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected final void setOutputSurface(@Nullable Surface surface) {
        // A new non-null surface is bound to the native decoder. The same non-null surface
        // arriving again, as when a holder changes size, asks native code to reset its output
        // instead.
        if (this.surface != surface) {
            this.surface = surface;
            if (surface != null) {
                onOutputChanged();
            } else {
                onOutputRemoved();
            }
        } else if (surface != null) {
            onOutputReset();
        }
    }

    private void onOutputRemoved() {
    }

    private void onOutputChanged() {
        // Without a native context the binding waits; onInputFormatChanged calls this after
        // creating the context, so a surface set earlier gets bound then.
        if (nativeContext != 0 && surface != null) {
            FfmpegSubtitleLibrary.ffmpegSetSurface(nativeContext, surface);
        }
    }

    private void onOutputReset() {
        if (nativeContext != 0) {
            FfmpegSubtitleLibrary.ffmpegOutputReset(nativeContext);
        }
    }

    @Override
    public boolean isEnded() {
        // For an external file this turns true as soon as its single buffer is read.
        return inputStreamEnded;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // Clears the drawn output and resets the decoder if it holds content. The input is
        // reopened but inputFormat is kept, so an external file reads its buffer again.
        clearOutput();

        resetDecoder(inputFormat);
        inputStreamEnded = false;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs, long startPositionUs) throws ExoPlaybackException {
        clearOutput();

        // Dropping the format makes the next read require one, and that format then resets the
        // existing native context through onInputFormatChanged.
        inputFormat = null;
        inputStreamEnded = false;
    }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) throws ExoPlaybackException {
        super.onEnabled(joining, mayRenderStartOfStream);
    }

    @Override
    protected void onDisabled() {
        if (nativeContext != 0) {
            // Resets before releasing, then zeroes the handle so later calls skip native code
            // until a new format creates a context.
            resetDecoder(null);
            FfmpegSubtitleLibrary.ffmpegRelease(nativeContext);
            nativeContext = 0;
        }
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message) throws ExoPlaybackException {
        if (messageType == C.MSG_SET_SURFACE) {
            setOutputSurface((Surface) message);
        } else {
            super.handleMessage(messageType, message);
        }
    }

    private void clearOutput() {
        if (nativeContext != 0) {
            if (surface != null) {
                FfmpegSubtitleLibrary.ffmpegClearSurface(nativeContext);
            }
        }
    }

    private void onInputFormatChanged(Format format) {
        inputFormat = format;
        if (nativeContext == 0) {
            // Throws when the MIME type is null or has no FFmpeg codec name.
            Assertions.checkNotNull(format.sampleMimeType);

            nativeContext = FfmpegSubtitleLibrary.ffmpegInitialize(
                Assertions.checkNotNull(FfmpegSubtitleLibrary.getCodecName(format.sampleMimeType)),
                getExtraData(format.sampleMimeType, format.initializationData),
                screenWidth,
                screenHeight);

            // Font size, colors and edge type come from the style given to the constructor.
            FfmpegSubtitleLibrary.ffmpegAddDefaultStyles(nativeContext,
                defaultStyle.fontSize,
                defaultStyle.captionStyle.foregroundColor,
                defaultStyle.captionStyle.backgroundColor,
                defaultStyle.captionStyle.edgeType);
            onOutputChanged();
        } else {
            // An existing context is kept across formats and is only reset, and then only if it
            // holds decoded content.
            resetDecoder(inputFormat);
        }
    }

    private boolean isExternalFormat(Format format) {
        return format.id != null && (format.id.startsWith("http://") || format.id.startsWith("https://"));
    }

    private void resetDecoder(@Nullable Format format) {
        if (nativeContext != 0 && hasDecodedContent) {
            FfmpegSubtitleLibrary.ffmpegReset(nativeContext);
            hasDecodedContent = false;

            inputBuffer.clear();
        }
    }

    @Nullable
    private byte[] getExtraData(String mimeType, List<byte[]> initializationData) {
        // Returns the second initialization entry for text/x-ssa, the first for the other listed
        // types, and null otherwise. For example, text/x-ssa with a single entry gives null.
        if (initializationData.isEmpty()) {
            return null;
        }

        switch (mimeType) {
            case "text/x-ssa":
                return initializationData.size() > 1 ? initializationData.get(1) : null;
            case "application/x-subrip":
            case "application/vobsub":
            case "application/smil":
            case "application/pgs":
                return initializationData.get(0);
            default:
                return null;
        }
    }
}

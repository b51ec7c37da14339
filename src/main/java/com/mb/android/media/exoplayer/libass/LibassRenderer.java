/*
 * Feeds SSA subtitle samples to native libass, which draws them directly onto a Surface instead of
 * producing cues. Each render() call works in order: it first applies a pending video size, then
 * draws the frame for the current position, then reads and decodes at most one sample. The first
 * format read creates the native context and registers attached fonts. Later formats, seeks and
 * disabling reset or release that context. The surface arrives by MSG_SET_SURFACE and the video
 * size by the VideoListener callback; both are forwarded to native code through onOutputChanged.
 */
package com.mb.android.media.exoplayer.libass;

import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.nio.ByteBuffer;
import java.util.List;

public class LibassRenderer extends BaseRenderer implements VideoListener {
    private static final String TAG = "LibassRenderer";

    /**
     * Holds a font size and caption style; the constructor stores one instance as defaultStyle.
     */
    public static final class AssStyle {
        public int fontSize;
        public CaptionStyleCompat captionStyle;
    }

    /**
     * Zero means no native context. It is created on the first format read and released and zeroed
     * in onDisabled, so a later format creates a fresh one.
     */
    private long nativeContext;
    @Nullable
    private Format inputFormat;
    private final FormatHolder formatHolder;

    private final DecoderInputBuffer inputBuffer;
    @Nullable
    private Surface surface;
    /**
     * Set by an end-of-stream buffer. It stops further reads and makes isEnded true, and
     * onPositionReset clears it.
     */
    private boolean inputStreamEnded;
    /**
     * True once libassDecode has accepted a sample. Frames are drawn only while it is true, and
     * resetDecoder clears it.
     */
    private boolean trackInitialized;

    /**
     * The screen size is passed to libassInitialize as the frame size.
     */
    private final int screenWidth;
    private final int screenHeight;

    /**
     * Written on the application thread and read on the playback thread. Both stay zero until the
     * first video size arrives, and zeros are what libassSetSurface receives before then.
     */
    private int srcWidth;
    private int srcHeight;
    /**
     * Volatile so that render() on the playback thread sees the flag set by onVideoSizeChanged.
     */
    private volatile boolean videoSizeChanged;

    private final AssStyle defaultStyle;

    public LibassRenderer(int screenWidth, int screenHeight, AssStyle defaultStyle) {
        super(C.TRACK_TYPE_TEXT);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.defaultStyle = defaultStyle;

        formatHolder = new FormatHolder();
        inputBuffer =
                new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    }

    @Override
    public int supportsFormat(Format format) {
        // Text tracks are refused entirely when the native library cannot be loaded.
        if (!AssLibrary.isAvailable()
                || !MimeTypes.isText(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        }
        // Only SSA is handled, and any SSA format carrying a crypto type is reported as
        // unsupported DRM.
        if (!MimeTypes.TEXT_SSA.equals(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
        } else if (format.exoMediaCryptoType == null) {
            return RendererCapabilities.create(C.FORMAT_HANDLED);
        } else {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
        }
    }

    @Override
    public void handleMessage(int what, @Nullable Object object) throws ExoPlaybackException {
        if (what == C.MSG_SET_SURFACE) {
            setOutputSurface((Surface) object);
        } else {
            super.handleMessage(what, object);
        }
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        // A video size from onVideoSizeChanged reaches native code here, on the playback thread.
        if (videoSizeChanged) {
            videoSizeChanged = false;
            onOutputChanged();
        }
        if (trackInitialized && surface != null) {
            // Positions are converted from microseconds to milliseconds, so 2,500,000 us becomes
            // 2500 ms.
            if (AssLibrary.libassRenderFrame(nativeContext, positionUs / 1000) == AssLibrary.SUBTITLE_DECODER_ERROR_NO_SURFACE) {
                onOutputChanged();
            }
        }
        // After end of stream, frames are still drawn above, but no more input is read.
        if (inputStreamEnded) {
            return;
        }
        // The format is requested only while none is known, which is the case at the start and
        // after onStreamChanged.
        boolean formatRequired = inputFormat == null;
        int result = readSource(formatHolder, inputBuffer, formatRequired);
        // Returning here leaves the sample read for the next render() call.
        if (result == C.RESULT_FORMAT_READ) {
            onInputFormatChanged(formatHolder.format);
            return;
        } else if (result == C.RESULT_BUFFER_READ) {
            if (inputBuffer.isEndOfStream()) {
                inputStreamEnded = true;
                return;
            }
            // Flipping sets limit to the bytes written, so limit() below is the sample size.
            inputBuffer.flip();
        } else if (result == C.RESULT_NOTHING_READ) {
            return;
        }
        // Samples read before a native context exists are dropped.
        if (inputBuffer.data == null || nativeContext == 0) {
            return;
        }
        ByteBuffer subtitleData = Util.castNonNull(inputBuffer.data);
        int size = subtitleData.limit();
        if (size <= 0) {
            return;
        }
        long decodeResult = AssLibrary.libassDecode(
                nativeContext,
                subtitleData,
                size,
                inputBuffer.timeUs / 1000
        );
        // A zero result leaves trackInitialized as it was, so drawing still waits for an accepted
        // sample.
        if (decodeResult == 0) {
            inputBuffer.clear();
            return;
        }
        trackInitialized = true;
        inputBuffer.clear();
    }

    @Override
    public boolean isReady() {
        // Always ready, so this renderer never reports that it is waiting for subtitle data.
        return true;
    }

    @Override
    public boolean isEnded() {
        return inputStreamEnded;
    }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) throws ExoPlaybackException {
        super.onEnabled(joining, mayRenderStartOfStream);
    }

    @Override
    protected void onDisabled() {
        if (nativeContext != 0) {
            // Resetting before release leaves the context empty; passing null gives no header
            // data.
            resetDecoder(null);
            AssLibrary.libassRelease(nativeContext);
            nativeContext = 0;
        }
    }

    /**
     * @param positionUs       reset position
     * @param joining          joining new stream
     */
    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // After a seek, the drawn subtitles are cleared and the decoder is reset with the current
        // format's header so that events are decoded again. Clearing inputStreamEnded lets reading
        // resume.
        clearOutput();
        resetDecoder(inputFormat);
        inputStreamEnded = false;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs, long startPositionUs) throws ExoPlaybackException {
        clearOutput();
        // Nulling the format forces a format read, which resets the existing context through
        // onInputFormatChanged.
        inputFormat = null;
        super.onStreamChanged(formats, offsetUs, startPositionUs);
    }

    /**
     * clear subtitle
     */
    private void clearOutput() {
        if (nativeContext != 0 && surface != null) {
            AssLibrary.libassClearSurface(nativeContext);
        }
    }

    private void onInputFormatChanged(Format newFormat) {
        inputFormat = newFormat;
        if (nativeContext == 0) {
            // Throws if the format has no sample MIME type.
            Assertions.checkNotNull(this.inputFormat.sampleMimeType);
            nativeContext = AssLibrary.libassInitialize(
                    getExtraData(this.inputFormat.sampleMimeType, this.inputFormat.initializationData),
                    screenWidth, screenHeight);
            // Attached fonts are registered right after initialization, before any surface is set.
            for (Format.AttachmentData data : this.inputFormat.attachmentData) {
                AssLibrary.libassAddFont(
                        nativeContext, data.name, data.data
                );
            }
            // Passes an already set surface to the new context.
            onOutputChanged();
        } else {
            resetDecoder(inputFormat);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The video size is sent to the native side as source dimensions together with the
        // surface, by the next render() on the playback thread, as this runs on the application
        // thread.
        this.srcWidth = width;
        this.srcHeight = height;
        videoSizeChanged = true;
    }

    @Override
    public String getName() {
        return TAG;
    }

    private void resetDecoder(@Nullable Format newFormat) {
        // Does nothing until a sample has been decoded, because there is nothing to reset yet.
        if (nativeContext != 0 && trackInitialized) {
            byte[] extraData = null;
            if (newFormat != null) {
                Assertions.checkNotNull(newFormat.sampleMimeType);
                extraData = getExtraData(newFormat.sampleMimeType, newFormat.initializationData);
            }
            AssLibrary.libassReset(nativeContext, extraData);
            trackInitialized = false;
            inputBuffer.clear();
        }
    }

    /**
     * set subtitle output surface
     *
     * @param newSurface target output surface
     */
    protected final void setOutputSurface(@Nullable Surface newSurface) {
        // Passing the same non-null surface again asks native code to reset its output instead of
        // re-sending the surface.
        if (this.surface != newSurface) {
            this.surface = newSurface;
            if (newSurface != null) {
                onOutputChanged();
            } else {
                onOutputRemoved();
            }
        } else if (newSurface != null) {
            onOutputReset();
        }
    }

    private void onOutputChanged() {
        if (nativeContext != 0 && surface != null) {
            AssLibrary.libassSetSurface(nativeContext, surface, srcWidth, srcHeight);
        }
    }

    private void onOutputReset() {
        if (nativeContext != 0) {
            AssLibrary.libassOutputReset(nativeContext);
        }
    }

    /**
     * Nothing is sent to native code here; render() and clearOutput skip their native calls while
     * the surface is null.
     */
    private void onOutputRemoved() {
    }

    @Nullable
    private byte[] getExtraData(String mimeType, List<byte[]> initializationData) {
        // Only SSA yields header data; any other type gives null.
        switch (mimeType) {
            case MimeTypes.TEXT_SSA:
                // The second initialization entry, when present, is passed to libass as header data
                return initializationData.size() > 1 ? initializationData.get(1) : null;
            default:
                return null;
        }
    }
}

/*
 * Renders text-track samples onto a Surface through a native FFmpeg subtitle library, with the
 * native work done off the playback thread. The renderer answers the player's calls: it reports
 * format support, tracks the stream offset and end of input, and forwards render requests, surface
 * changes, resets and style changes to a worker HandlerThread as messages. The worker owns the
 * native context. It creates the context on the first format it reads. It then feeds the context
 * either a whole external file or individual samples, inflating zlib-compressed image samples
 * first, and draws the frame for the current position. Fields such as inputFormat,
 * inputStreamEnded, streamOffsetUs and surface are shared between the player thread and the
 * worker.
 */
package com.google.android.exoplayer2.ext.ffmpegsubtitles;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.ui.CaptionStyleCompat;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.Inflater;

/**
 * Decodes and renders text using FFmpeg.
 */
public class FfmpegSubtitleRenderer extends BaseRenderer {

    /**
     * Also returned by getName, so the renderer is identified by this string.
     */
    private static final String TAG = "FfmpegSubtitleRenderer";

    /**
     * Together with screenHeight, passed to ffmpegInitialize when the native context is first
     * created.
     */
    private final int screenWidth;
    private final int screenHeight;

    /**
     * Formats whose MIME type is in this list get a distinct capability value in supportsFormat.
     * Message 9998 can replace the list.
     */
    private List<String> preferredMimeTypes;
    /**
     * Null until the worker reads a format. It is reset to null on every stream change so that the
     * next read demands a format again.
     */
    private Format inputFormat;

    /**
     * Volatile because both the player thread (resets, isEnded) and the worker (end of stream)
     * read and write it.
     */
    private volatile boolean inputStreamEnded;

    /**
     * Subtracted from render positions and sample times so the native side sees times relative to
     * the current stream.
     */
    private long streamOffsetUs;

    /**
     * Created on enable and nulled on disable, so every forwarding method checks it for null
     * first.
     */
    private FfmpegSubRenderThread renderThread;

    /**
     * Applied to the native context only when the context is created. Later style messages reach a
     * live context directly.
     */
    private CaptionStyleCompat captionStyle;
    private final int fontSize;
    private final int positionBottom;
    /**
     * The current output. The worker skips clearing and surface handoff while it is null.
     */
    private Surface surface;
    private final String defaultFontPath;

    /**
     * @param screenWidth     The initialization screen width.
     * @param screenHeight    The initialization screen height.
     * @param defaultFontPath The default font path. e.g: "/system/fonts/DroidSansFallback.ttf".
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public FfmpegSubtitleRenderer(int screenWidth,
                                  int screenHeight,
                                  int fontSize,
                                  int color,
                                  int backgroundColor,
                                  int edgeType,
                                  int positionBottom,
                                  @Nullable String defaultFontPath,
                                  List<String> preferredMimeTypes) {
        // Declares this renderer as handling the text track type.
        super(C.TRACK_TYPE_TEXT);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Keeps the given colours and edge type, and takes window colour, edge colour and typeface
        // from the default style.
        captionStyle = new CaptionStyleCompat(
                color,
                backgroundColor,
                CaptionStyleCompat.DEFAULT.windowColor,
                edgeType,
                CaptionStyleCompat.DEFAULT.edgeColor,
                CaptionStyleCompat.DEFAULT.typeface);
        this.fontSize = fontSize;
        this.positionBottom = positionBottom;
        this.preferredMimeTypes = preferredMimeTypes;
        this.defaultFontPath = defaultFontPath;

        // Calls into the native library at construction time to log its version.
        Log.i(TAG, "FFmpeg version: " + FfmpegSubtitleLibrary.getVersion());
    }

    @Override
    public int supportsFormat(Format format) {
        // The checks run in order, and the first failure decides the result. For example, an
        // encrypted format with a supported MIME type returns FORMAT_UNSUPPORTED_DRM even if that
        // type is in the preferred list. Only formats that pass the library, subtype and DRM
        // checks can reach the preferred-type branch.
        if (!FfmpegSubtitleLibrary.isAvailable()
                || !MimeTypes.isText(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        } else if (!FfmpegSubtitleLibrary.supportsFormat(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
        } else if (format.cryptoType != C.CRYPTO_TYPE_NONE) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
        } else if (preferredMimeTypes.contains(format.sampleMimeType)) {
            // A preferred format reports this value instead of FORMAT_HANDLED.
            return RendererCapabilities.create(7);
        }
        return RendererCapabilities.create(C.FORMAT_HANDLED);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        // Only posts a request; drawing happens on the worker. After the worker has quit through
        // release or an error, render calls do nothing.
        if (renderThread != null && renderThread.isAlive()) {
            renderThread.requestRender(positionUs);
        }
    }

    @Override
    public boolean isReady() {
        // Always ready, so playback never waits on this renderer.
        return true;
    }

    /**
     * Handles three cases. A new non-null surface is sent to the worker. A new null surface is
     * only recorded. The same non-null surface set again triggers a native output reset.
     */
    protected final void setOutputSurface(@Nullable Surface surface) {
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
        // Intentional no-op.
    }

    /**
     * Reads the surface field at call time. It is also called from the worker after native
     * initialisation and after a failed frame render.
     */
    private void onOutputChanged() {
        if (renderThread != null) {
            renderThread.setSurface(surface);
        }
    }

    private void onOutputReset() {
        if (renderThread != null) {
            renderThread.outputReset();
        }
    }

    @Override
    public boolean isEnded() {
        // Becomes true once an end-of-stream sample is read, or once the single buffer of an
        // external file has been read.
        return inputStreamEnded;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining, boolean sampleStreamIsResetToKeyFrame)
            throws ExoPlaybackException {
        super.onPositionReset(positionUs, joining, sampleStreamIsResetToKeyFrame);

        // Queued in this order, so the worker clears the drawn output before the decoder reset is
        // handled.
        if (renderThread != null) {
            renderThread.clearOutput();
            renderThread.resetDecoder();
        }
        // Lets reading resume after a seek. For external files this means the file's buffer is
        // read again.
        inputStreamEnded = false;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long streamOffsetUs, MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        if (renderThread != null) {
            renderThread.clearOutput();
        }
        // With inputFormat null, the next read passes FLAG_REQUIRE_FORMAT so the new stream's
        // format arrives first.
        inputFormat = null;
        inputStreamEnded = false;
        this.streamOffsetUs = streamOffsetUs;
        super.onStreamChanged(formats, startPositionUs, streamOffsetUs, mediaPeriodId);
    }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) throws ExoPlaybackException {
        super.onEnabled(joining, mayRenderStartOfStream);

        if (renderThread != null) {
            // Ensure possibly running thread is dead
            renderThread.release();
        }

        // start() creates the handler and queues MSG_INIT as the worker's first message.
        renderThread = new FfmpegSubRenderThread();
        renderThread.start();
    }

    @Override
    protected void onDisabled() {
        super.onDisabled();
        if (renderThread != null) {
            // Release only posts a message: the worker frees native resources and quits later. The
            // field is nulled at once, so later calls are ignored.
            renderThread.release();
            renderThread = null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(int messageType, @Nullable Object message) throws ExoPlaybackException {
        if (messageType == Renderer.MSG_SET_VIDEO_OUTPUT) {
            // MSG_SET_VIDEO_OUTPUT carries the Surface to draw subtitles on.
            setOutputSurface((Surface) message);
        } else if (messageType == 9998) {
            // Preferred subtitle MIME types
            if (message != null) {
                // Affects only later supportsFormat calls.
                preferredMimeTypes = (List<String>) message;
            }
        } else if (messageType == 9997) {
            // Caption style
            if (message != null) {
                CaptionStyleCompat style = (CaptionStyleCompat) message;
                // Keeps the caller's colours and edge type with the default window colour, edge
                // colour and typeface; a newly created native context receives this. Size and
                // bottom position stay as constructed.
                this.captionStyle = new CaptionStyleCompat(
                        style.foregroundColor,
                        style.backgroundColor,
                        CaptionStyleCompat.DEFAULT.windowColor,
                        style.edgeType,
                        CaptionStyleCompat.DEFAULT.edgeColor,
                        CaptionStyleCompat.DEFAULT.typeface);

                if (renderThread != null) {
                    // A live worker receives the caller's style object as given. The native side
                    // uses its foreground, background and edge type, together with the constructed
                    // font size, font path and bottom position.
                    renderThread.setStyles(style);
                }
            }
        } else {
            super.handleMessage(messageType, message);
        }
    }

    private boolean isExternalFormat(Format inputFormat) {
        if (TextUtils.isEmpty(inputFormat.id)) {
            return false;
        } else if (inputFormat.id.startsWith("http://") || inputFormat.id.startsWith("https://")) {
            return true;
        } else {
            File f = new File(inputFormat.id);
            return f.exists();
        }
    }

    /**
     * Picks codec extradata for native initialisation. It is null when there is no initialisation
     * data or the type is not listed. The listed types use the first entry. SSA uses the second
     * entry only if it exists, so SSA with one entry gets null.
     */
    private byte[] getExtraData(String sampleMimeType, List<byte[]> initializationData) {
        if (initializationData.isEmpty()) return null;

        switch (sampleMimeType) {
            case MimeTypes.APPLICATION_SUBRIP:
            case MimeTypes.APPLICATION_VOBSUB:
            case MimeTypes.APPLICATION_DVBSUBS:
            case "application/smil":
            case MimeTypes.APPLICATION_PGS:
                return initializationData.get(0);
            case MimeTypes.TEXT_SSA:
                return initializationData.size() > 1 ? initializationData.get(1) : null;
            default:
                return null;
        }
    }

    /**
     * Serialises all native calls on one looper thread. The public methods only post messages, and
     * the matching Internal methods run them on the worker.
     */
    private class FfmpegSubRenderThread extends HandlerThread implements Handler.Callback {

        private static final String TAG = "FfmpegSubRenderThread";
        private static final int MSG_INIT = 1;
        private static final int MSG_DRAW = 2;
        private static final int MSG_SURFACE_SIZE_CHANGED = 3;
        private static final int MSG_RESET_DECODER = 4;
        private static final int MSG_CLEAR_OUTPUT = 5;
        private static final int MSG_OUTPUT_RESET = 6;
        private static final int MSG_SET_SURFACE = 7;
        private static final int MSG_SET_STYLES = 8;
        private static final int MSG_RELEASE = 9;

        /**
         * A sample whose first non-zero byte equals this value is handed to the inflater as a zlib
         * stream.
         */
        private static final byte INFLATE_HEADER = 0x78;

        private final FormatHolder formatHolder = new FormatHolder();
        /**
         * Reused for every read. Replacement mode DIRECT makes its data a direct ByteBuffer with
         * no backing array.
         */
        private final DecoderInputBuffer inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
        /**
         * Holds a copy of the current image sample. inflatedBuffer receives the inflater's output.
         */
        private final ParsableByteArray buffer = new ParsableByteArray();
        private final ParsableByteArray inflatedBuffer = new ParsableByteArray();
        /**
         * Created lazily on the first compressed sample and ended in releaseInternal.
         */
        private Inflater inflater;

        private Handler handler;
        /**
         * Zero means no native context exists. It is set in onInputFormatChanged and zeroed in
         * releaseInternal.
         */
        private long nativeContext;
        /**
         * Written by the caller in onSurfaceSizeChanged and read by the worker when it handles the
         * size message, so the latest size wins.
         */
        private int width;
        private int height;
        /**
         * Set once any data reaches the decoder. It gates frame rendering and decoder resets.
         */
        private boolean hasDecodedContent;

        public FfmpegSubRenderThread() {
            super(TAG);
        }

        @Override
        public synchronized void start() {
            // getLooper needs the thread running, so the handler can only be built after
            // super.start(). Requests made before start see a null handler and are dropped.
            super.start();
            handler = new Handler(getLooper(), this);
            handler.sendEmptyMessage(MSG_INIT);
        }

        public void requestRender(long positionUs) {
            if (handler == null) return;

            // Drops pending draws so only the newest position is drawn. For example, three render
            // calls while the worker is busy produce one draw, at the last position.
            handler.removeMessages(MSG_DRAW);
            handler.obtainMessage(MSG_DRAW, positionUs).sendToTarget();
        }

        public void onSurfaceSizeChanged(int width, int height) {
            this.width = width;
            this.height = height;
            if (handler == null) return;

            handler.sendEmptyMessage(MSG_SURFACE_SIZE_CHANGED);
        }

        public void resetDecoder() {
            if (handler == null) return;

            handler.sendEmptyMessage(MSG_RESET_DECODER);
        }

        public void clearOutput() {
            if (handler == null) return;

            handler.sendEmptyMessage(MSG_CLEAR_OUTPUT);
        }

        public void outputReset() {
            if (handler == null) return;

            handler.sendEmptyMessage(MSG_OUTPUT_RESET);
        }

        public void setSurface(Surface surface) {
            if (handler == null) return;

            handler.obtainMessage(MSG_SET_SURFACE, surface).sendToTarget();
        }


        public void setStyles(CaptionStyleCompat style) {
            if (handler == null) return;

            handler.obtainMessage(MSG_SET_STYLES, style).sendToTarget();
        }

        public void release() {
            if (handler == null) return;

            handler.sendEmptyMessage(MSG_RELEASE);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Any exception is logged and releases the worker, which quits its looper. Returning
            // true marks every message as handled.
            try {
                switch (msg.what) {
                    case MSG_INIT:
                        initInternal();
                        break;
                    case MSG_DRAW:
                        // The object is the boxed Long posted by requestRender.
                        drawInternal((long) msg.obj);
                        break;
                    case MSG_SURFACE_SIZE_CHANGED:
                        sizeChangedInternal(width, height);
                        break;
                    case MSG_RESET_DECODER:
                        resetDecoderInternal();
                        break;
                    case MSG_CLEAR_OUTPUT:
                        clearOutputInternal();
                        break;
                    case MSG_OUTPUT_RESET:
                        outputResetInternal();
                        break;
                    case MSG_SET_SURFACE:
                        setSurfaceInternal((Surface) msg.obj);
                        break;
                    case MSG_SET_STYLES:
                        setStylesInternal((CaptionStyleCompat) msg.obj);
                        break;
                    case MSG_RELEASE:
                        releaseInternal();
                        break;
                    default:
                        break;
                }


            } catch (Exception e) {
                Log.e(TAG, "Render thread error", e);
                releaseInternal();
            }
            return true;
        }

        /**
         * Runs OFF the main thread
         */
        private void initInternal() {
        }

        /**
         * Runs OFF the main thread
         */
        private void sizeChangedInternal(int width, int height) {
        }

        /**
         * Runs OFF the main thread
         */
        private void drawInternal(long positionUs) {
            renderInternal(positionUs);
        }


        /**
         * Runs OFF the main thread
         */
        private void releaseInternal() {
            if (nativeContext != 0) {
                resetDecoder();
                FfmpegSubtitleLibrary.ffmpegRelease(nativeContext);
                nativeContext = 0;
            }
            if (inflater != null) {
                inflater.end();
                inflater = null;
            }
            // Stops the looper, discarding any messages still queued, and lets the thread end.
            quit();
        }

        /**
         * Runs OFF the main thread
         */
        private void resetDecoderInternal() {
            // Resets only a context that has received data. It also clears the shared input
            // buffer.
            if (nativeContext != 0 && hasDecodedContent) {
                FfmpegSubtitleLibrary.ffmpegReset(nativeContext);
                hasDecodedContent = false;
                inputBuffer.clear();
            }
        }

        /**
         * Runs OFF the main thread
         */
        private void clearOutputInternal() {
            // Reads the renderer's surface field, so clearing is skipped while no surface is set.
            if (nativeContext != 0 && surface != null) {
                FfmpegSubtitleLibrary.ffmpegClearSurface(nativeContext);
            }
        }

        /**
         * Runs OFF the main thread
         */
        private void outputResetInternal() {
            if (nativeContext != 0) {
                FfmpegSubtitleLibrary.ffmpegOutputReset(nativeContext);
            }
        }

        /**
         * Runs OFF the main thread
         */
        private void setSurfaceInternal(Surface surface) {
            // A null surface is never passed to the native side.
            if (nativeContext != 0 && surface != null) {
                FfmpegSubtitleLibrary.ffmpegSetSurface(nativeContext, surface);
            }
        }

        /**
         * Runs OFF the main thread
         */
        private void setStylesInternal(CaptionStyleCompat style) {
            if (nativeContext != 0) {
                // The given style supplies colours and edge type. Font size, font path and bottom
                // position stay as constructed.
                FfmpegSubtitleLibrary.ffmpegAddDefaultStyles(nativeContext,
                        fontSize,
                        style.foregroundColor,
                        style.backgroundColor,
                        style.edgeType,
                        defaultFontPath,
                        positionBottom);
            }
        }

        /**
         * Runs OFF the main thread
         */
        private void renderInternal(long positionUs) {
            // Converts to a stream-relative time. For example, position 10000000 with offset
            // 2000000 gives 8000000.
            long offsetPositionUs = (positionUs - streamOffsetUs);
            // -1 signals a rendering error; the surface is handed over again
            if (hasDecodedContent && FfmpegSubtitleLibrary.ffmpegRenderFrame(nativeContext, offsetPositionUs) == -1) {
                onOutputChanged();
            }

            if (inputFormat != null) {
                // The native side decides whether it wants more data at this position. If it does
                // not, nothing is read.
                if (!FfmpegSubtitleLibrary.ffmpegAcceptsPackets(nativeContext, offsetPositionUs)) return;

                // External subtitles are decoded from the file named by the id. A single buffer
                // read from the sample stream marks input as ended. After that, each call that
                // passes the packet check runs the file decode again at the current position.
                if (isExternalFormat(inputFormat)) {

                    if (!inputStreamEnded) {
                        int result = readSource(formatHolder, inputBuffer, 0);
                        if (result != C.RESULT_BUFFER_READ) {
                            return;
                        }
                        inputStreamEnded = true;
                    }

                    // For example, buffer time 62000000 with offset 2000000 gives an end position
                    // of 60000000. On this path the buffer time is not adjusted on read.
                    long streamEndPositionUs = inputBuffer.timeUs - streamOffsetUs;
                    FfmpegSubtitleLibrary.ffmpegDecodeFile(nativeContext, inputFormat.id,
                            offsetPositionUs,
                            streamEndPositionUs);

                    hasDecodedContent = true;
                    return;
                }
            }

            if (!inputStreamEnded) {
                // Demands a format while none is known, so the first read after a stream change
                // returns the format.
                int result = readSource(formatHolder, inputBuffer, inputFormat == null ? SampleStream.FLAG_REQUIRE_FORMAT : 0);
                if (result == C.RESULT_FORMAT_READ) {
                    // The native context is set up here, and the sample is read on a later render
                    // call.
                    onInputFormatChanged(formatHolder.format);
                    return;
                } else if (result == C.RESULT_BUFFER_READ) {
                    // Makes the sample time stream-relative before it is checked for end of stream
                    // and handed to the decoder.
                    inputBuffer.timeUs -= streamOffsetUs;
                    if (inputBuffer.isEndOfStream()) {
                        inputStreamEnded = true;
                        return;
                    }
                    // Sets the limit to the bytes written, so the limit below is the sample
                    // length.
                    inputBuffer.flip();
                } else if (result == C.RESULT_NOTHING_READ) {
                    return;
                }

                // Samples reach the decoder only once a native context exists.
                if (inputBuffer.data != null && nativeContext != 0) {
                    ByteBuffer subtitleData = Util.castNonNull(inputBuffer.data);
                    int length = subtitleData.limit();

                    // An empty sample is discarded without decoding.
                    if (length <= 0) {
                        inputBuffer.clear();
                        return;
                    }

                    if (isImageBasedSub(inputFormat)) {
                        // The direct buffer has no backing array, so the sample is copied out.
                        byte[] sample = new byte[length];
                        subtitleData.duplicate().get(sample);
                        buffer.reset(sample);
                        // Only a successfully inflated sample replaces the buffer contents.
                        // Otherwise the original bytes, including any leading zeros, are decoded
                        // as read.
                        if (maybeInflateData(buffer)) {
                            inputBuffer.clear();
                            // Grows the input buffer if the inflated data is larger than the
                            // original sample.
                            inputBuffer.ensureSpaceForWrite(buffer.limit());
                            Util.castNonNull(inputBuffer.data).put(buffer.getData(), 0, buffer.limit());
                            inputBuffer.flip();
                            subtitleData = Util.castNonNull(inputBuffer.data);
                            length = subtitleData.limit();
                        }
                    }

                    // Passes the direct buffer, its length and the stream-relative time.
                    FfmpegSubtitleLibrary.ffmpegDecodeStream(nativeContext,
                            subtitleData,
                            length,
                            inputBuffer.timeUs);

                    hasDecodedContent = true;
                    inputBuffer.clear();
                }
            }

        }

        /**
         * VobSub, DVB and PGS samples are the only types checked for compression. Other text types
         * are decoded as read.
         */
        private boolean isImageBasedSub(Format inputFormat) {
            return MimeTypes.APPLICATION_VOBSUB.equals(inputFormat.sampleMimeType)
                    || MimeTypes.APPLICATION_DVBSUBS.equals(inputFormat.sampleMimeType)
                    || MimeTypes.APPLICATION_PGS.equals(inputFormat.sampleMimeType);
        }

        // Skips leading zero bytes and inflates zlib-compressed data
        private boolean maybeInflateData(ParsableByteArray buffer) {
            // Consumes zero bytes, then inflates if the next byte is the header. For example, 00
            // 00 78 ... skips two bytes and inflates the rest. It returns true only after a
            // successful inflate, which leaves the buffer holding the inflated bytes. Any other
            // byte, or a failed inflate, returns false.
            while (buffer.bytesLeft() > 0) {
                int firstByte = buffer.peekUnsignedByte();
                if (firstByte == 0) {
                    buffer.readUnsignedByte();
                } else if (firstByte == INFLATE_HEADER) {
                    // The zlib stream runs from here to the sample's end; the limit stays.
                    if (inflater == null) {
                        inflater = new Inflater();
                    }
                    // Reuses the single inflater and writes the result into inflatedBuffer.
                    if (Util.inflate(buffer, inflatedBuffer, inflater)) {
                        buffer.reset(inflatedBuffer.getData(), inflatedBuffer.limit());
                        return true;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            return false;
        }

        private void onInputFormatChanged(Format inputFormat) {
            FfmpegSubtitleRenderer.this.inputFormat = inputFormat;
            // The first format creates the context from the codec name, extradata and screen size.
            // A MIME type with no codec name makes checkNotNull throw, and handleMessage then
            // releases the worker. Later formats keep the context and only post a decoder reset.
            if (nativeContext == 0) {
                String codecName = Assertions.checkNotNull(FfmpegSubtitleLibrary.getCodecName(Assertions.checkNotNull(inputFormat.sampleMimeType)));

                nativeContext = FfmpegSubtitleLibrary.ffmpegInitialize(codecName,
                        getExtraData(inputFormat.sampleMimeType, inputFormat.initializationData),
                        screenWidth, screenHeight);

                // Applies the stored caption style before any sample is decoded.
                FfmpegSubtitleLibrary.ffmpegAddDefaultStyles(nativeContext,
                        fontSize,
                        captionStyle.foregroundColor,
                        captionStyle.backgroundColor,
                        captionStyle.edgeType,
                        defaultFontPath,
                        positionBottom);

                // Posts the current surface so the new context has an output.
                onOutputChanged();
            } else {
                resetDecoder();
            }
        }
    }
}

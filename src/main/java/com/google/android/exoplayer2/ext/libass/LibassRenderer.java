/*
 * Draws SSA subtitle tracks onto a Surface through a native libass context instead of producing
 * text cues. A background decode thread, started from render(), keeps reading samples from the
 * stream and feeding them to the native decoder, while the playback thread asks the native layer
 * to draw the frame for the current position. The first format read creates the native context
 * with the track header and embedded fonts, and later formats reset it. The lock guards the decode
 * thread's wait and wake handshake, inputFormat and decoder resets. A nativeContext of 0 means no
 * context exists yet, and every native call is skipped in that case.
 */
package com.google.android.exoplayer2.ext.libass;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.ByteBuffer;
import java.util.List;

public class LibassRenderer extends BaseRenderer implements VideoRendererEventListener {

  private static final String TAG = "LibassRenderer";

  /**
   * Source video size from onVideoSizeChanged, sent to native code together with the surface; both
   * are 0 until a video size arrives.
   */
  private int srcWidth;
  private int srcHeight;
  private volatile boolean videoSizeChanged;
  /**
   * SSA formats whose MIME type is in this list get a different capability value; handleMessage
   * can replace the list at runtime.
   */
  private List<String> preferredMimeTypes;
  private final int screenWidth;
  private final int screenHeight;

  private final int fontSize;
  private final int foregroundColor;
  private final int backgroundColor;
  private final int edgeType;
  private final String defaultFontPath;

  private final FormatHolder formatHolder;
  private final DecoderInputBuffer inputBuffer;
  /**
   * Monitor the decode thread waits on after end of stream; releaseDecoderThread and
   * onPositionReset notify it.
   */
  private final Object lock;

  @Nullable private Format inputFormat;
  @Nullable private Thread decodeThread;
  /** True once the native layer has decoded input; frames are rendered only after that. */
  private boolean trackInitialized;
  private Surface surface;

  /**
   * Set by the decode thread when it reads end of stream, which makes decode() block and isEnded()
   * report true; onPositionReset clears it.
   */
  private boolean inputStreamEnded;
  /**
   * Tells a waiting decode thread to exit; it is cleared before each new thread starts so the new
   * thread does not stop at once.
   */
  private boolean decodeThreadReleased;
  /**
   * Subtracted from both sample and playback times so native timestamps are relative to the start
   * of the stream.
   */
  private long streamOffsetUs;
  private long nativeContext; // pointer to native context

  public LibassRenderer(
      int screenWidth,
      int screenHeight,
      int fontSize,
      int foregroundColor,
      int backgroundColor,
      int edgeType,
      String defaultFontPath,
      List<String> preferredMimeTypes) {
    super(C.TRACK_TYPE_TEXT);
    this.fontSize = fontSize;
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.edgeType = edgeType;
    this.lock = new Object();
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.preferredMimeTypes = preferredMimeTypes;
    this.defaultFontPath = defaultFontPath;
    this.formatHolder = new FormatHolder();
    // With direct replacement, any reallocated sample buffer is a direct ByteBuffer, the kind
    // handed to the native decode call.
    this.inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
  }

  /**
   * @param format the format to be provided for rendering
   * @return RendererCapabilities with supports format and libass
   */
  @Override
  public int supportsFormat(Format format) {

    // Checks run from broadest to narrowest: a missing library or non-text type, then a non-SSA
    // text subtype (a SubRip track gets FORMAT_UNSUPPORTED_SUBTYPE), then encryption.
    if (!LibassLibrary.isAvailable() || !MimeTypes.isText(format.sampleMimeType)) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    if (!MimeTypes.TEXT_SSA.equals(format.sampleMimeType)) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
    }

    if (format.cryptoType != C.CRYPTO_TYPE_NONE) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
    }

    // Preferred SSA formats report a different capability value than FORMAT_HANDLED, which lets
    // this renderer rank differently against other text renderers.
    if (preferredMimeTypes.contains(format.sampleMimeType)) {
      return RendererCapabilities.create(7);
    } else {
      return RendererCapabilities.create(C.FORMAT_HANDLED);
    }
  }

  @Override
  public String getName() {
    return TAG;
  }

  /**
   * Renders the current frame once the track is initialized and starts the decode thread if it
   * is not running.
   */
  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    // A video size from onVideoSizeChanged reaches native code here, on the playback thread.
    if (videoSizeChanged) {
      videoSizeChanged = false;
      onOutputChanged();
    }
    if (trackInitialized && surface != null) {
      // Times reach native code as stream-relative milliseconds: positionUs 10_500_000 with an
      // offset of 500_000 gives 10_000 ms.
      final int resultCode = LibassLibrary.libassRenderFrame(nativeContext, Util.usToMs(positionUs - streamOffsetUs));
      if (resultCode == -1) {
        // Hand the surface to the native layer again.
        onOutputChanged();
      }
    }
    // The thread is created lazily on the first render and again after releaseDecoderThread has
    // cleared it.
    if (decodeThread == null) {
      decodeThreadReleased = false;
      decodeThread =
          new Thread("ExoPlayer:LibassDecoder") {
            @Override
            public void run() {
              LibassRenderer.this.run();
            }
          };
      decodeThread.start();
    }
  }

  /**
   * Returns false only when the thread has been released, which ends run(). Otherwise it waits out
   * end of stream and then reads one sample.
   */
  private boolean decode() throws InterruptedException {
    synchronized (lock) {
      while (!decodeThreadReleased && !canDecode()) {
        lock.wait();
      }
      if (decodeThreadReleased) {
        return false;
      }
    }
    decodeInternal();
    return true;
  }

  private boolean canDecode() {
    return !inputStreamEnded;
  }

  void decodeInternal() {
    int result;
    synchronized (lock) {

      // Outside the enabled and started states nothing is read; the method returns and run() calls
      // it again.
      if (getState() != Renderer.STATE_STARTED && getState() != Renderer.STATE_ENABLED)
        return;

      try {
        // The format is demanded until one is known, so after onStreamChanged clears inputFormat
        // the next read yields the format first.
        result = readSource(
                formatHolder,
                inputBuffer,
                (inputFormat != null) ? 0 : SampleStream.FLAG_REQUIRE_FORMAT);
      } catch (NullPointerException e) {
        Log.e(TAG, "Invalid state for readSource", e);
        return;
      }
      if (result == C.RESULT_FORMAT_READ) {
        onInputFormatChanged(formatHolder.format);
        return;
      } else if (result == C.RESULT_BUFFER_READ) {
        // The timestamp is made stream-relative before anything else so it shares its time base
        // with render().
        inputBuffer.timeUs -= streamOffsetUs;
        if (inputBuffer.isEndOfStream()) {
          inputStreamEnded = true;
          return;
        } else {
          // After flip the limit equals the bytes written, and that limit becomes the size passed
          // to native code.
          inputBuffer.flip();
        }
      } else if (result == C.RESULT_NOTHING_READ) {
        return;
      }
    }

    // Samples read before the native context exists are dropped.
    if (inputBuffer.data == null || nativeContext == 0) {
      return;
    }

    final ByteBuffer data = Util.castNonNull(inputBuffer.data);
    final int size = inputBuffer.data.limit();

    if (size <= 0) {
      inputBuffer.clear();
      return;
    }

    long decodeResult =
        LibassLibrary.libassDecode(
            nativeContext, data, size, Util.usToMs(inputBuffer.timeUs));

    // A native result of 0 means nothing was decoded, so trackInitialized stays as it was.
    if (decodeResult == 0) {
      inputBuffer.clear();
      return;
    }

    // The first successful decode lets render() start drawing frames.
    trackInitialized = true;
    inputBuffer.clear();
  }

  private void run() {
    try {
      // If the thread is interrupted while waiting, the InterruptedException is rethrown as
      // IllegalStateException and the thread ends.
      while (decode()) {}
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    Log.i(TAG, "Decoding finished");
  }

  /**
   * Forces termination of {@link LibassRenderer#decodeThread} if its not already stopped.
   */
  public void releaseDecoderThread() {
    // The decode thread itself, resetting for a new format, goes on and must not join itself.
    if (decodeThread == null || decodeThread == Thread.currentThread()) {
      return;
    }
    // The flag is set and notify called under the lock so a thread blocked in decode() wakes and
    // sees it; a thread mid-read exits after that read.
    synchronized (lock) {
      decodeThreadReleased = true;
      lock.notify();
    }
    try {
      // Blocks the caller until the thread finishes. If the join is interrupted, decodeThread
      // stays set and the interrupt status is restored.
      decodeThread.join();
      decodeThread = null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  protected final void setOutputSurface(Surface surface) {
    // A new non-null surface goes to native code, null goes to onOutputRemoved, and the same
    // non-null surface triggers a native output reset.
    if (this.surface != surface) {
      this.surface = surface;
      if (surface != null) {
        onOutputChanged();
      } else {
        onOutputRemoved();
      }
    } else if (surface != null) {
      // The output is unchanged and non-null.
      onOutputReset();
    }
  }

  private void onOutputChanged() {
    // Calls made before the context exists are ignored; onInputFormatChanged calls this again
    // after initialization so a surface set earlier still reaches native code.
    if (nativeContext != 0 && surface != null) {
      LibassLibrary.libassSetSurface(
          nativeContext, surface, srcWidth, srcHeight);
    }
  }

  private void onOutputRemoved() {
    // no-op for now
  }

  private void onOutputReset() {
    if (nativeContext != 0) {
      LibassLibrary.libassOutputReset(nativeContext);
    }
  }

  @Override
  public boolean isReady() {
    // Always ready, so playback never waits on subtitle decoding.
    return true;
  }

  @Override
  public boolean isEnded() {
    return inputStreamEnded;
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) {
    // Clears what has been drawn and resumes a decode thread that is blocked after end of stream.
    clearOutput();
    inputStreamEnded = false;
    synchronized (lock) {
      lock.notify();
    }
  }

  @Override
  protected void onStreamChanged(
      Format[] formats, long startPositionUs, long streamOffsetUs, MediaSource.MediaPeriodId mediaPeriodId)
      throws ExoPlaybackException {
    // Clearing inputFormat makes the next read require a format. The offset is stored before the
    // base class is told of the change.
    clearOutput();
    synchronized (lock) {
      inputFormat = null;
    }
    this.streamOffsetUs = streamOffsetUs;
    super.onStreamChanged(formats, startPositionUs, streamOffsetUs, mediaPeriodId);
  }

  @Override
  protected void onEnabled(boolean joining, boolean mayRenderStartOfStream)
      throws ExoPlaybackException {
    super.onEnabled(joining, mayRenderStartOfStream);
  }

  @Override
  protected void onDisabled() {
    // The decode thread is stopped even before any format made a context, and before the native
    // context is freed; the zeroed handle makes the next format initialize a new context.
    releaseDecoderThread();
    if (nativeContext != 0) {
      resetDecoder(null);
      LibassLibrary.libassRelease(nativeContext);
      nativeContext = 0;
    }
  }

  @Override
  public void handleMessage(int what, @Nullable Object object) throws ExoPlaybackException {
    switch (what) {
      case Renderer.MSG_SET_VIDEO_OUTPUT:
        setOutputSurface((Surface) object);
        break;
      // Message 9998 replaces preferredMimeTypes with the given list; a null object leaves the
      // list unchanged.
      case 9998:
        if (object != null) {
          preferredMimeTypes = (List<String>) object;
        }
        break;
      default:
        super.handleMessage(what, object);
    }
  }

  private void clearOutput() {
    if (nativeContext != 0 && surface != null) {
      LibassLibrary.libassClearSurface(nativeContext);
    }
  }

  private void onInputFormatChanged(Format format) {
    synchronized (lock) {
      inputFormat = format;
    }

    // The first format creates the context from the screen size, default font path and font size,
    // plus the header bytes from getExtraData, which may be null.
    if (nativeContext == 0) {
      final byte[] extraData = getExtraData(Assertions.checkNotNull(inputFormat.sampleMimeType), inputFormat.initializationData);
      nativeContext =
          LibassLibrary.libassInitialize(
              extraData,
              screenWidth,
              screenHeight,
              defaultFontPath,
              fontSize);

      // Fonts embedded in the container are registered with native code by name so styled text can
      // use them.
      for (final Format.AttachmentData attachmentData : inputFormat.attachmentData) {
        LibassLibrary.libassAddFont(
            nativeContext,
            attachmentData.name,
            attachmentData.data);
      }

      onOutputChanged();
    } else {
      resetDecoder(format);
    }
  }

  @Override
  public void onVideoSizeChanged(VideoSize size) {
    // A new video size is re-sent with the current surface so native rendering can use the source
    // dimensions. This runs on the application thread, so the next render() sends it.
    this.srcWidth = size.width;
    this.srcHeight = size.height;
    videoSizeChanged = true;
  }

  /**
   * Stops the decode thread first, then resets native state only if a context exists and a track
   * has been decoded. A null format passes a null header.
   */
  private void resetDecoder(Format format) {
    releaseDecoderThread();
    synchronized (lock) {
      if (nativeContext != 0 && trackInitialized) {
        byte[] extraData = null;
        if (format != null) {
          extraData = getExtraData(Assertions.checkNotNull(format.sampleMimeType), format.initializationData);
        }

        LibassLibrary.libassReset(nativeContext, extraData);
        trackInitialized = false;
        inputBuffer.clear();
      }
    }
  }

  /**
   * For SSA, returns the second initialization entry when more than one exists: a list of size 2
   * yields element 1, and size 1 or any other MIME type yields null.
   */
  private byte[] getExtraData(String sampleMimeType, List<byte[]> initializationData) {
    switch (sampleMimeType) {
      case MimeTypes.TEXT_SSA:
        if (initializationData.size() > 1) {
          return initializationData.get(1);
        }
        break;
      default:
    }
    return null;
  }
}

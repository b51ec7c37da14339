/*
 * Owns one native FFmpeg format context handle, opened from the uri in the constructor and freed
 * by release, and forwards track listing, sample reads and seeks to native code with that handle.
 */
package androidx.media3.decoder.ffmpeg;

import android.net.Uri;

import java.io.IOException;

/** Natively available methods for FfmpegExtractor. */
/* package */ final class FfmpegExtractorJni {

  private final long pAVFormatContext;

  public FfmpegExtractorJni(Uri uri) {
    pAVFormatContext = ffmpegInitialize(resolveUri(uri));
    if (pAVFormatContext == 0L) {
      throw new RuntimeException("Failed to initialize FFmpeg extractor");
    }
  }

  private String resolveUri(Uri uri) {
    String scheme = uri.getScheme();
    if (scheme == null) {
      return String.format("file://%s", uri.toString());
    } else if (scheme.equalsIgnoreCase("file")) {
      return uri.getPath();
    } else {
      return uri.toString();
    }
  }

  /**
   * A negative result empties the buffer; otherwise the limit is set to the returned byte count,
   * so zero also leaves an empty buffer.
   */
  public int decodeSample(FfmpegExtractor.SampleHolder sampleHolder) throws IOException {
    sampleHolder.clear();

    int result = ffmpegReadSample(pAVFormatContext, sampleHolder);
    if (result < 0) {
      sampleHolder.data.limit(0);
      return result;
    }
    sampleHolder.data.limit(result);
    return result;
  }

  public FfmpegExtractor.Track[] getTracks() {
    return ffmpegGetTracks(pAVFormatContext);
  }

  public void seek(long timeUs) {
    ffmpegSeek(pAVFormatContext, timeUs);
  }

  public void release() {
    ffmpegRelease(pAVFormatContext);
  }

  static native long ffmpegGetInputFormat(byte[] header);

  // The key is a uri, path or other source FFmpeg can open.
  private native long ffmpegInitialize(String key);

  private native FfmpegExtractor.Track[] ffmpegGetTracks(long pAVFormatContext);

  private native int ffmpegReadSample(
      long pAVFormatContext, FfmpegExtractor.SampleHolder sampleHolder);

  private native void ffmpegSeek(long pAVFormatContext, long timeUs);

  private native void ffmpegRelease(long pAVFormatContext);
}

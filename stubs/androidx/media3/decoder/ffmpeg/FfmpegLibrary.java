// Stand-in for media3-decoder-ffmpeg's FfmpegLibrary (that module is not served, and FFmpeg's
// native code is not here): the library is never available, so no format goes to FFmpeg.
package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.Format;

public final class FfmpegLibrary {

    private FfmpegLibrary() {
    }

    public static boolean isAvailable() {
        return false;
    }

    public static boolean supportsFormat(Format format) {
        return isAvailable();
    }
}

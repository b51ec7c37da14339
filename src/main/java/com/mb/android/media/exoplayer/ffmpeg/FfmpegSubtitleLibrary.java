/*
 * Java side of a native FFmpeg subtitle library loaded under the name "ffmpeg_sub". It answers
 * availability and version queries, maps MIME types to FFmpeg decoder names, and declares the
 * native entry points. ffmpegInitialize returns a long handle that each later native call takes as
 * its first argument, and FfmpegSubtitleRenderer treats zero as meaning no context exists.
 */
package com.mb.android.media.exoplayer.ffmpeg;

import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.LibraryLoader;

import java.nio.ByteBuffer;

public class FfmpegSubtitleLibrary {
    private static final LibraryLoader LOADER = new LibraryLoader("ffmpeg_sub");
    private static String version;

    public static boolean isAvailable() {
        return LOADER.isAvailable();
    }

    public static boolean supportsFormat(String mimeType) {
        return getCodecName(mimeType) != null;
    }

    @Nullable
    public static String getVersion() {
        if (!isAvailable()) {
            return null;
        } else {
            // The version is read from native code once, then served from the static cache.
            if (version == null) {
                version = ffmpegGetVersion();
            }

            return version;
        }
    }

    @Nullable
    static String getCodecName(String mimeType) {
        // Maps a MIME type to the FFmpeg decoder name, so "application/pgs" gives "pgssub"; any
        // unlisted type yields null, which supportsFormat reports as unsupported.
        switch(mimeType) {
            case "application/smil":
                return "sami";
            case "application/pgs":
                return "pgssub";
            case "application/vobsub":
                return "dvdsub";
            case "application/x-subrip":
                return "subrip";
            default:
                return null;
        }
    }

    public static native long ffmpegInitialize(String subtitleType, @Nullable byte[] extraData, int width, int height);

    public static native int ffmpegSetSurface(long nativeContext, Surface surface);

    public static native void ffmpegClearSurface(long nativeContext);

    public static native void ffmpegAddDefaultStyles(long nativeContext, int fontSize, int fontColor, int backgroundColor, int edgeType);

    /**
     * The renderer passes the sample's timestamp in microseconds as the last argument.
     */
    public static native void ffmpegDecodeStream(long nativeContext, ByteBuffer buffer, int length, long runtimeTicks);

    public static native void ffmpegDecodeFile(long nativeContext, String id, long positionTicks, long runtimeTicks);

    public static native void ffmpegReset(long nativeContext);

    public static native void ffmpegRelease(long nativeContext);

    /**
     * Lets native code say whether it will take more samples at this playback position; the
     * renderer reads nothing while this is false.
     */
    public static native boolean ffmpegAcceptsPackets(long nativeContext, long positionUs);

    public static native int ffmpegRenderFrame(long nativeContext, long positionUs);

    public static native void ffmpegOutputReset(long nativeContext);

    private static native String ffmpegGetVersion();
}

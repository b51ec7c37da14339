/*
 * Gives Java code access to a native subtitle decoding library and maps subtitle MIME types to the
 * decoder names that library expects. The library is loaded lazily through a LibraryLoader the
 * first time isAvailable is called, and getVersion caches the native version string once loading
 * succeeds. ffmpegInitialize returns a long handle, and every other native method except the
 * version query takes that handle as its nativeCtx argument.
 */
package com.google.android.exoplayer2.ext.ffmpegsubtitles;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.util.LibraryLoader;

import java.nio.ByteBuffer;

public class FfmpegSubtitleLibrary {

    /**
     * loadLibrary passes the name to System.loadLibrary, which resolves it to the platform's
     * shared library file.
     */
    private static final LibraryLoader LOADER =
            new LibraryLoader("ffmpegSubJNI") {
                @Override
                protected void loadLibrary(String name) {
                    System.loadLibrary(name);
                }
            };

    /**
     * Stays null until getVersion runs after a successful load, then holds the cached result.
     */
    @Nullable private static String version;

    /** Returns whether the underlying library is available, loading it if necessary. */
    public static boolean isAvailable() {
        return LOADER.isAvailable();
    }

    /**
     * Returns whether the underlying library supports the specified MIME type.
     *
     * @param mimeType The MIME type to check.
     */
    public static boolean supportsFormat(String mimeType) {
        // Consults only the Java mapping table and never checks whether the native library
        // actually loaded.
        return getCodecName(mimeType) != null;
    }

    /** Returns the version of the underlying library if available, or null otherwise. */
    @Nullable
    public static String getVersion() {
        if (!isAvailable()) {
            return null;
        }
        // The check is unsynchronized, so concurrent first calls may each query native code.
        if (version == null) {
            version = ffmpegGetVersion();
        }
        return version;
    }

    @Nullable
    static String getCodecName(String mimeType) {
        // For example, "application/pgs" yields "pgssub", and any unlisted type yields null. A
        // null mimeType throws NullPointerException in a String switch.
        switch (mimeType) {
            case "application/vobsub": return "dvdsub";
            case "application/pgs": return "pgssub";
            case "application/dvbsubs": return "dvbsub";
            case "application/x-subrip": return "subrip";
            case "application/smil": return "sami";
            default:
                break;
        }
        return null;
    }

    /**
     * The returned handle is the nativeCtx value that the later native calls take.
     */
    public static native long ffmpegInitialize(String codecName, byte[] extraData, int width, int height);

    public static native void ffmpegDecodeFile(long nativeCtx, String path, long startTime, long endTime);

    public static native void ffmpegDecodeStream(long nativeCtx, ByteBuffer inputData, int inputSize, long timeUs);

    public static native int ffmpegSetSurface(long nativeCtx, Surface surface);

    public static native void ffmpegClearSurface(long nativeCtx);

    public static native int ffmpegRenderFrame(long nativeCtx, long timeUs);

    public static native boolean ffmpegAcceptsPackets(long nativeCtx, long timeUs);

    public static native void ffmpegAddDefaultStyles(long nativeCtx, int fontSize, int fontColor, int backgroundColor, int edgeType, String defaultFontPath, int positionBottom);

    public static native void ffmpegRelease(long nativeCtx);

    public static native void ffmpegReset(long nativeCtx);

    public static native void ffmpegOutputReset(long nativeCtx);

    private static native String ffmpegGetVersion();
}

/*
 * Declares the Java entry points of the native ass_renderer library, loaded through LOADER, which
 * the renderer drives through a long context handle. libassInitialize returns the handle, and the
 * other native calls take it until libassRelease.
 */
package com.mb.android.media.exoplayer.libass;

import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.LibraryLoader;

import java.nio.ByteBuffer;

public class AssLibrary {
    /**
     * When libassRenderFrame returns this value, LibassRenderer sends the surface and source size
     * to native code again.
     */
    public static final int SUBTITLE_DECODER_ERROR_NO_SURFACE = -1;

    public static final int SUBTITLE_DECODER_ERROR = -99;

    private static final LibraryLoader LOADER = new LibraryLoader("ass_renderer");

    public static boolean isAvailable() {
        return LOADER.isAvailable();
    }

    /**
     * Returns the context handle. LibassRenderer treats zero as having no context and skips its
     * native calls while it holds zero.
     */
    public static native long libassInitialize(
            @Nullable byte[] codePrivate,
            int width,
            int height);

    public static native void libassAddFont(
            long nativeContext,
            String name,
            byte[] data);

    public static native void libassRelease(long nativeContext);

    public static native long libassDecode(
            long nativeContext,
            ByteBuffer buffer,
            int length,
            long timestampMs);

    public static native int libassRenderFrame(
            long nativeContext,
            long timestampMs);

    public static native int libassSetSurface(
            long nativeContext,
            Surface surface,
            int srcWidth,
            int srcHeight);

    public static native void libassClearSurface(
            long nativeContext);

    public static native void libassReset(
            long nativeContext,
            @Nullable byte[] codePrivate
    );

    public static native void libassOutputReset(long nativeContext);
}

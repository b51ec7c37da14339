package com.mb.android.media.Display;

/**
 * Told by UhdHelper when the display switches to another mode.
 */
public interface UhdHelperListener {
    void onModeChanged(Display.Mode mode);
}

/*
 * Wraps the default display for mode switching. It lists the display's modes and its current mode
 * as the app's parcelable Display.Mode copies, lists its HDR types, asks a window for a preferred
 * mode, and turns display-changed callbacks into mode-changed calls. Each UhdHelperListener is
 * paired in a map with the platform listener made for it, so that unregistering can find the right
 * one.
 */
package com.mb.android.media.Display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and requests modes of the default display through Android's display and mode API, and
 * reports mode switches to its listeners.
 */
public class UhdHelper {
    private final DisplayManager displayManager;
    private final Map<UhdHelperListener, DisplayManager.DisplayListener> listeners = new HashMap<>();

    public UhdHelper(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    private android.view.Display getDisplay() {
        // The display is looked up again on each call rather than kept, so each query reads the
        // display as it is at that moment.
        return displayManager.getDisplay(android.view.Display.DEFAULT_DISPLAY);
    }

    public Display.Mode[] getSupportedModes() {
        android.view.Display.Mode[] modes = getDisplay().getSupportedModes();
        Display.Mode[] result = new Display.Mode[modes.length];
        for (int i = 0; i < modes.length; i++) {
            result[i] = new Display.Mode(modes[i]);
        }
        return result;
    }

    public Display.Mode getMode() {
        android.view.Display.Mode mode = getDisplay().getMode();
        // A null platform mode gives null rather than a copy.
        return mode == null ? null : new Display.Mode(mode);
    }

    /**
     * HDR types the display supports, as android.view.Display.HdrCapabilities numbers them
     * (1 Dolby Vision, 2 HDR10, 3 HLG, 4 HDR10+).
     */
    public List<Integer> getHDRSupport() {
        List<Integer> types = new ArrayList<>();
        android.view.Display.HdrCapabilities capabilities = getDisplay().getHdrCapabilities();
        // Without capabilities the list stays empty.
        if (capabilities != null) {
            for (int type : capabilities.getSupportedHdrTypes()) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Asks the window for the mode; 0 withdraws the request. Without allowOverride a mode the
     * window already asks for is not requested again.
     */
    public void setPreferredDisplayModeId(Window window, int modeId, boolean allowOverride) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (!allowOverride && attributes.preferredDisplayModeId == modeId) {
            return;
        }
        attributes.preferredDisplayModeId = modeId;
        // The changed attributes reach the window only through setAttributes; editing the object
        // alone does not apply them.
        window.setAttributes(attributes);
    }

    public void registerModeChangeListener(UhdHelperListener listener) {
        DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
            // The mode at registration is the baseline, so the first callback is passed on only if
            // the mode differs from it. The baseline then follows each reported mode.
            private int modeId = getDisplay().getMode().getModeId();

            @Override
            public void onDisplayChanged(int displayId) {
                Display.Mode mode = getMode();
                // Only a change of mode on the default display is reported.
                if (displayId == android.view.Display.DEFAULT_DISPLAY && mode != null && mode.getModeId() != modeId) {
                    modeId = mode.getModeId();
                    listener.onModeChanged(mode);
                }
            }

            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }
        };
        listeners.put(listener, displayListener);
        // The main looper's handler makes onDisplayChanged, and so onModeChanged, run on the main
        // thread.
        displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
    }

    public void unregisterDisplayModeChangeListener(UhdHelperListener listener) {
        // Because the entry is removed first, a second unregister, or one for an unknown listener,
        // does nothing.
        DisplayManager.DisplayListener displayListener = listeners.remove(listener);
        if (displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
    }
}

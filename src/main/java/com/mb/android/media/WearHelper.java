/*
 * Static helpers write boolean flags under fixed Wear OS keys into a Bundle that the caller
 * supplies. They only put values and read nothing back.
 */
package com.mb.android.media;

import android.os.Bundle;

/**
 * Wear OS: its companion package and the session and custom action extras that watches read.
 */
public class WearHelper {

    private static final String WEAR_APP_PACKAGE_NAME = "com.google.android.wearable.app";

    /**
     * Watches look these keys up exactly as spelled, so a different spelling leaves the flag
     * unread.
     */
    private static final String RESERVE_SKIP_TO_NEXT = "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT";
    private static final String RESERVE_SKIP_TO_PREV = "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS";
    private static final String BACKGROUND_COLOR_FROM_THEME = "android.support.wearable.media.extra.BACKGROUND_COLOR_FROM_THEME";
    private static final String CUSTOM_ACTION_SHOW_ON_WEAR = "android.support.wearable.media.extra.CUSTOM_ACTION_SHOW_ON_WEAR";

    public static boolean isValidWearCompanionPackage(String packageName) {
        // Exact, case-sensitive match; a null name gives false, because the constant is the
        // receiver of equals.
        return WEAR_APP_PACKAGE_NAME.equals(packageName);
    }

    public static void setSlotReservationFlags(Bundle extras, boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        // Both keys are always written, so passing false overwrites an earlier true in the same
        // bundle.
        extras.putBoolean(RESERVE_SKIP_TO_NEXT, reserveSkipToNextSlot);
        extras.putBoolean(RESERVE_SKIP_TO_PREV, reserveSkipToPrevSlot);
    }

    public static void setUseBackgroundFromTheme(Bundle extras, boolean useBgFromTheme) {
        extras.putBoolean(BACKGROUND_COLOR_FROM_THEME, useBgFromTheme);
    }

    /**
     * Takes the extras of a single custom action, not the session extras that the other setters
     * fill.
     */
    public static void setShowCustomActionOnWear(Bundle customActionExtras, boolean showOnWear) {
        customActionExtras.putBoolean(CUSTOM_ACTION_SHOW_ON_WEAR, showOnWear);
    }
}

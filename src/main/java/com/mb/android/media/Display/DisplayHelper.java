/*
 * Chooses and applies a display mode that suits a video stream's frame rate and size, and reports
 * what the display can do. getDisplayModes must run first: it loads the supported modes from
 * UhdHelper into mDisplayModes, sorts them tallest first with lower rates first within one height,
 * and logs them and the HDR types. findBestDisplayMode then scans that sorted array through a
 * fixed series of rate tests and returns the first mode that also passes the size check, so the
 * first hit is the tallest mode that fits. setBestRefreshRate asks UhdHelper to switch only when
 * that mode differs from the current one, and resetPreferredDisplayMode clears the request.
 */
package com.mb.android.media.Display;

import android.content.Context;
import android.os.Build;
import android.view.Display.HdrCapabilities;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.mb.android.logging.AppLogger;
import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.entities.MediaStreamType;
import com.mb.android.model.logging.ILogger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DisplayHelper {
    private final Context context;
    /**
     * Every query and change of display mode in this class goes through this helper.
     */
    private final UhdHelper uhdHelper;

    private final ILogger logger;
    /**
     * Slack in pixels allowed when a mode's width or height is checked against the video's, so a
     * mode slightly larger than the source still counts as a match.
     */
    private static final int RESOLUTION_MATCH_TOLERANCE = 16;

    public DisplayHelper(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
        uhdHelper = new UhdHelper(context);
    }

    /**
     * Produces "height/rate" with two decimals, e.g. "1080/23.98" for a 1080-line mode at 23.976
     * Hz, or an empty string when no current mode is known.
     */
    public String getCurrentDisplayModeName() {
        Display.Mode currentMode = getCurrentDisplayMode();
        if (currentMode != null)
            return currentMode.getPhysicalHeight() + "/" + String.format("%.2f", currentMode.getRefreshRate());
        else
            return "";
    }

    /**
     * Fills menu group 5 with one item per loaded mode, using the mode id as the item id so a
     * selection maps straight back to a mode. The best mode for the stream gets a " * " suffix and
     * the current mode is checked. The list is empty until getDisplayModes has run.
     */
    public void buildCurrentDisplayOptions(MediaStream videoStream, Menu menu) {
        Display.Mode bestMode = getCurrentBestDisplayMode(videoStream);
        Display.Mode currentMode = getCurrentDisplayMode();
        int order = 0;
        for (Display.Mode mode : mDisplayModes) {
            String bestModeName = "";
            if (bestMode != null && bestMode.getModeId() == mode.getModeId())
                bestModeName = " * ";

            MenuItem item = menu.add(5, mode.getModeId(), order++, getDisplayModeName(mode) + bestModeName);
            item.setChecked(currentMode != null && mode.getModeId() == currentMode.getModeId());
        }
        // Checkable but not exclusive, so each item carries its own check state.
        menu.setGroupCheckable(5, true, false);
    }

    public static String getDisplayModeName(Display.Mode mode) {
        return mode.getPhysicalHeight() + "/" + String.format("%.2f", mode.getRefreshRate());
    }

    /**
     * Starts empty so that searches made before getDisplayModes simply find nothing.
     */
    private Display.Mode[] mDisplayModes = new Display.Mode[0];

    public void getDisplayModes() {
        mDisplayModes = uhdHelper.getSupportedModes();

        if (mDisplayModes != null) {
            // Order is descending physical height, then ascending refresh rate within the same
            // height. The searches stop at the first match, so they depend on this order to prefer
            // the tallest mode that fits.
            Arrays.sort(mDisplayModes, new Comparator<Display.Mode>() {
                @Override
                public int compare(Display.Mode o1, Display.Mode o2) {
                    // Sort by Physical Height
                    if (o1.getPhysicalHeight() < o2.getPhysicalHeight())
                        return 1;

                    if (o1.getPhysicalHeight() == o2.getPhysicalHeight() && o1.getRefreshRate() > o2.getRefreshRate())
                        return 1;

                    if (o1.getPhysicalHeight() > o2.getPhysicalHeight())
                        return -1;
                    else if (o1.getRefreshRate() < o2.getRefreshRate())
                        return -1;
                    else
                        return 0;
                }
            });

            logger.Info("** Available display refresh rates:");

            for (Display.Mode mode : mDisplayModes) {
                logger.Info("%s/%s", mode.getPhysicalHeight(), Float.toString(mode.getRefreshRate()));
            }
        }
        // Run here so that the HDR capabilities are logged whenever the mode list is loaded.
        checkHDR();
    }

    /**
     * Builds a new UhdHelper for each call so it can be used without an instance; always false
     * below Android N.
     */
    public static boolean supportsDV(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && new UhdHelper(context).getHDRSupport().contains(HdrCapabilities.HDR_TYPE_DOLBY_VISION));
    }

    /**
     * Only logs a comma-joined summary such as "HDR,10,DV" and returns nothing.
     */
    public void checkHDR() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            List<Integer> hdrSupport = uhdHelper.getHDRSupport();

            String supportedList = "";

            if (hdrSupport.contains(HdrCapabilities.HDR_TYPE_HLG))
                supportedList += "HDR";
            if (hdrSupport.contains(HdrCapabilities.HDR_TYPE_HDR10))
                supportedList += ",10";
            // The HDR10+ constant exists only from Android Q, so it is checked only on that level
            // or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    hdrSupport.contains(HdrCapabilities.HDR_TYPE_HDR10_PLUS))
                supportedList += ",10+";

            if(hdrSupport.contains(HdrCapabilities.HDR_TYPE_DOLBY_VISION)) {

                String dv = "DV";

                // Devices whose model name starts with BRAVIA get their Dolby Vision entry marked
                // as limited in the log.
                if(Build.MODEL.startsWith("BRAVIA")) {
                    dv += "(limited)";
                }

                supportedList += ("," + dv);
            }

            AppLogger.getLogger(context).Info("*** Supported HDR Types: %s", supportedList);
        } else {
            AppLogger.getLogger(context).Info("*** OS does not support HDR");
        }
    }

    /**
     * Returns null unless the stream is a video stream, and otherwise searches with both
     * resolution and rate free to change.
     */
    public Display.Mode getCurrentBestDisplayMode(MediaStream videoStream) {
        if (videoStream == null || videoStream.getType() != MediaStreamType.Video)
            return null;

        return findBestDisplayMode(videoStream.getRealFrameRate(), videoStream.getWidth(), videoStream.getHeight(), SwitchMode.Both);
    }

    /**
     * Returns the first mode in sorted order that passes both a rate test and a size test, or
     * null. In Resolution mode it returns null for any width below 1920. Otherwise such widths
     * become 1920x1080, e.g. a 1280x720 source is sized as 1080p. A missing height is derived as
     * 16:9 from the width, e.g. 3840 gives 2160.
     */
    private Display.Mode findBestDisplayMode(Float frameRate, Integer width, Integer height, SwitchMode mode) {
        if (mDisplayModes == null || frameRate == null)
            return null;

        if (width == null || width == 0 || width < 1920) {
            if(mode == SwitchMode.Resolution)
                return null;

            width = 1920;
            height = 1080;
        }
        else if (height == null || height <= 0) {
            height = Math.round(width * 9f / 16f);
        }

        Display.Mode bestModeFound = null;

        if (mode == SwitchMode.Both) {
            // Rates are compared in thousandths of a hertz, e.g. 23.976 fps gives 23976 and
            // matches a mode whose rate also rounds to 23976.
            int sourceRate = Math.round(frameRate * 1000);
            logger.Debug("*** source rate for exact comparison: %d", sourceRate);
            for (Display.Mode candidate : mDisplayModes) {
                if (Math.round(candidate.getRefreshRate() * 1000) == sourceRate && isModeMatch(candidate, width, height)) {
                    bestModeFound = candidate;
                    break;
                }
            }

            if (bestModeFound != null)
                return bestModeFound;

            // Next tries twice the source rate, e.g. 23976 * 2 = 47952 for a 47.952 Hz mode.
            sourceRate = Math.round(frameRate * 1000) * 2;
            logger.Debug("*** source rate for double comparison: %d", sourceRate);
            for (Display.Mode candidate : mDisplayModes) {
                if (Math.round(candidate.getRefreshRate() * 1000) == sourceRate && isModeMatch(candidate, width, height)) {
                    bestModeFound = candidate;
                    break;
                }
            }

            if (bestModeFound != null)
                return bestModeFound;

            // Within 0.17 Hz, that is 170 thousandths, e.g. 23.976 fps matches a 23.98 Hz mode.
            int frameRateMultiplied = Math.round(frameRate * 1000);
            logger.Debug("*** source rate for very close comparison: %d", frameRateMultiplied);
            for (Display.Mode candidate : mDisplayModes) {
                int modeMultiplied = Math.round(candidate.getRefreshRate() * 1000);
                if (Math.abs(frameRateMultiplied - modeMultiplied) < 170 && isModeMatch(candidate, width, height)) {
                    bestModeFound = candidate;
                    break;
                }
            }

            if (bestModeFound != null)
                return bestModeFound;

            // Falls back to whole-hertz rates: 23.976 rounds to 24, which must equal the mode's
            // rate exactly, so it matches a 24.0 Hz mode.
            int roundedFrameRate = Math.round(frameRate);
            logger.Debug("*** source rate for single comparison: %d", roundedFrameRate);
            for (Display.Mode candidate : mDisplayModes) {
                if (candidate.getRefreshRate() == roundedFrameRate
                        && isModeMatch(candidate, width, height)) {
                    bestModeFound = candidate;
                    break;
                }
            }

            if (bestModeFound != null)
                return bestModeFound;

            // Last Both-mode test is twice the whole rate, e.g. 48 Hz for 23.976 fps.
            sourceRate = Math.round(frameRate) * 2;
            logger.Debug("*** source rate for double comparison: %d", sourceRate);
            for (Display.Mode candidate : mDisplayModes) {
                if (candidate.getRefreshRate() == sourceRate
                        && isModeMatch(candidate, width, height)) {
                    bestModeFound = candidate;
                    break;
                }
            }

            return bestModeFound;
        } else {
            // The other two modes keep one property of the current mode fixed, so without a
            // current mode there is nothing to compare against.
            Display.Mode currentMode = getCurrentDisplayMode();
            if (currentMode == null)
                return null;

            if (mode == SwitchMode.Resolution) {
                logger.Info("*** Searching for best resolution only with rate %s.  Requested resolution: %s", currentMode.getRefreshRate(), width);

                // Keeps the current refresh rate exactly and returns the first mode whose size
                // fits the video.
                for (Display.Mode candidate : mDisplayModes) {
                    if (candidate.getRefreshRate() == currentMode.getRefreshRate() && isModeMatch(candidate, width, height)) {
                        bestModeFound = candidate;
                        break;
                    }
                }

                return bestModeFound;
            } else {

                logger.Info("*** Searching for best rate only with resolution %s.  Requested rate: %s", width, frameRate);

                // In rate-only mode the rate tests run in this order: double rate in thousandths,
                // exact rate in thousandths, whole-hertz rate, then double whole-hertz rate.
                // Unlike the Both search, the double rate is tried first. The size check is
                // replaced by requiring a width no larger than the current mode's width.
                int requestedFrameRate = Math.round(frameRate * 1000) * 2;

                // Prefer a mode at double the frame rate whose width does not exceed the current mode's
                for (Display.Mode candidate : mDisplayModes) {
                    int candidateRate = Math.round(candidate.getRefreshRate() * 1000);

                    if (candidate.getPhysicalWidth() <= currentMode.getPhysicalWidth() && candidateRate == requestedFrameRate) {
                        bestModeFound = candidate;
                        break;
                    }
                }
                if (bestModeFound != null)
                    return bestModeFound;

                requestedFrameRate = Math.round(frameRate  * 1000);
                for (Display.Mode candidate : mDisplayModes) {
                    int candidateRate = Math.round(candidate.getRefreshRate() * 1000);

                    if (candidate.getPhysicalWidth() <= currentMode.getPhysicalWidth() && candidateRate == requestedFrameRate) {
                        bestModeFound = candidate;
                        break;
                    }
                }
                if (bestModeFound != null)
                    return bestModeFound;

                requestedFrameRate = Math.round(frameRate);
                for (Display.Mode candidate : mDisplayModes) {
                    if (candidate.getPhysicalWidth() <= currentMode.getPhysicalWidth() && candidate.getRefreshRate() == requestedFrameRate) {
                        bestModeFound = candidate;
                        break;
                    }
                }

                if (bestModeFound != null)
                    return bestModeFound;

                requestedFrameRate = Math.round(frameRate) * 2;
                for (Display.Mode candidate : mDisplayModes) {
                    if (candidate.getPhysicalWidth() <= currentMode.getPhysicalWidth() && candidate.getRefreshRate() == requestedFrameRate) {
                        bestModeFound = candidate;
                        break;
                    }
                }
                return bestModeFound;
            }
        }
    }

    /**
     * Fit is judged on one axis only, picked by shouldMatchWidth, and the mode must not exceed the
     * video on that axis by more than the tolerance.
     */
    private static boolean isModeMatch(Display.Mode mode, int videoWidth, int videoHeight) {
        if (shouldMatchWidth(mode, videoWidth, videoHeight)) {
            return mode.getPhysicalWidth() <= videoWidth + RESOLUTION_MATCH_TOLERANCE;
        } else {
            return mode.getPhysicalHeight() <= videoHeight + RESOLUTION_MATCH_TOLERANCE;
        }
    }

    /**
     * Example: a 1920x1440 video (aspect 1.33) against a 1920x1080 mode (1.78) is compared on
     * height, so 1080 <= 1456 passes while a 2160-line mode fails.
     */
    private static boolean shouldMatchWidth(Display.Mode mode, int videoWidth, int videoHeight) {
        // Compare on width when the video is wider than the display mode's aspect ratio,
        // otherwise compare on height.
        return (float) videoWidth / videoHeight > (float) mode.getPhysicalWidth() / mode.getPhysicalHeight();
    }

    public Display.Mode getCurrentDisplayMode() {
        return uhdHelper.getMode();
    }

    /**
     * Returns true only when a mode other than the current one was requested. Errors from that
     * request are logged inside setRefreshRate and not passed back, so true does not confirm that
     * the display changed. A missing width is passed on as 1280, which findBestDisplayMode then
     * treats as 1080p, or as no match in Resolution mode.
     */
    public boolean setBestRefreshRate(Window window, MediaStream videoStream, SwitchMode switchMode) {
        if (videoStream == null) {
            logger.Error("Null video stream attempting to set refresh rate");
            return false;
        }
        Display.Mode currentModeSet = getCurrentDisplayMode();

        Display.Mode bestMode = findBestDisplayMode(videoStream.getRealFrameRate(),
                videoStream.getWidth() != null ? videoStream.getWidth() : 1280,
                videoStream.getHeight(),
                switchMode);

        if (bestMode != null) {
            logger.Info("*** Best refresh mode is: %s/%s", bestMode.getPhysicalHeight(), bestMode.getRefreshRate());
            // Modes are compared by id, and an unknown current mode always leads to a switch
            // request.
            if (currentModeSet == null || currentModeSet.getModeId() != bestMode.getModeId()) {
                logger.Info("*** Attempting to change refresh rate from %s", getCurrentDisplayModeName());
                setRefreshRate(window, bestMode.getModeId());
                return true;
            } else {
                logger.Info("Display is already in best mode");
                return false;
            }
        } else {
            logger.Info("*** Unable to find display mode for refresh rate: %s", videoStream.getRealFrameRate());
            return false;
        }
    }

    /**
     * Any exception from the request is logged and swallowed, so callers never see a failure.
     */
    private void setRefreshRate(Window window, int modeId) {
        try {
            uhdHelper.setPreferredDisplayModeId(window, modeId, false);
        } catch (Exception ex) {
            logger.ErrorException("Error setting refresh rate", ex);
        }
    }

    /**
     * Clears any mode requested through setRefreshRate for this window, with the same
     * log-and-swallow error handling.
     */
    public void resetPreferredDisplayMode(Window window) {
        try {
            // A mode id of zero means no preferred mode
            uhdHelper.setPreferredDisplayModeId(window, 0, false);
        } catch (Exception ex) {
            logger.ErrorException("Error resetting refresh rate", ex);
        }
    }

    public void registerModeChangeListener(UhdHelperListener listener) {
        uhdHelper.registerModeChangeListener(listener);
    }

    public void unregisterDisplayModeChangeListener(UhdHelperListener listener) {
        uhdHelper.unregisterDisplayModeChangeListener(listener);
    }

    /**
     * Reports switching as available on every device; no capability is checked.
     */
    public boolean supportsDisplayModeSwitching() {
        return true;
    }

    /**
     * Both lets resolution and rate change, Resolution keeps the current refresh rate, and Rate
     * keeps widths at or below the current mode's width.
     */
    public enum SwitchMode {
        Resolution,
        Rate,
        Both
    }
}

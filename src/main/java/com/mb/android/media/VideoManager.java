/*
 * Manages where and how video is shown during playback and relays surface and display events to
 * MediaService. On each play it picks a window: the activity's own window, or a Presentation on a
 * secondary route display when that display is not built-in, not virtual and not tied to desktop
 * mode. It may request a display mode, wires the SurfaceView and subtitle layers into the chosen
 * frame, and applies saved brightness. Every surface lifecycle, configuration, pause and
 * display-mode event becomes an Intent with the same action and a CMD_NAME extra, sent through
 * mActivity.tryStartService. Aspect ratio updates arrive as local broadcasts and are applied on
 * the UI thread to the current frame.
 */
package com.mb.android.media;

import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import com.mb.android.MainActivity;
import com.mb.android.media.Display.DisplayHelper;
import com.mb.android.media.Display.UhdHelperListener;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VideoManager {

    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private MainActivity mActivity;
    private ILogger logger;

    /**
     * The Presentation currently showing video on a secondary display, or null when video plays in
     * the activity window; createPresentation, removePresentation and the dismiss listener keep it
     * current.
     */
    private SecondaryDisplay mPresentation;
    /**
     * Id of the display that mPresentation is shown on, or -1 when there is none; the route
     * callback compares against it to decide whether to dismiss.
     */
    private int mPresentationDisplayId = -1;
    public final static String BRIGHTNESS_CHANGED = "VideoManager.BRIGHTNESS_CHANGED";
    public final static String BRIGHTNESS_VALUE_KEY = "VideoManager.BRIGHTNESS_VALUE_KEY";
    /**
     * Created in the constructor and shared by the play and destroy paths, so a display mode
     * requested when playback starts can be reset on the same helper when it ends.
     */
    private final DisplayHelper displayHelper;
    private final DisplayModeListener displayModeListener;

    /**
     * Order matters: the mode listener is registered before any mode switch can happen, and the
     * subtitle font is copied before any playback can use it. The aspect receiver stays registered
     * on the app-wide LocalBroadcastManager until release.
     */
    public VideoManager(MainActivity mActivity, ILogger logger) {
        this.mActivity = mActivity;
        this.logger = logger;
        displayHelper = new DisplayHelper(getApplicationContext(), logger);
        displayModeListener = new DisplayModeListener();
        displayHelper.registerModeChangeListener(displayModeListener);
        initMediaRouter();
        copyAssets();
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(videoListener, new IntentFilter("videoAspectChanged"));
    }

    /**
     * Asset name that is also used as the file name in the app's files directory, so the copied
     * font keeps the asset's name.
     */
    public static String SubtitleFontFileName = "GoNotoEmby.ttc";

    /**
     * Copies the subtitle font asset into the files directory. When the existing file's length
     * equals the byte count the asset stream reports, the copy is skipped, so repeated starts
     * don't rewrite it. IO failures are only logged, and both streams are closed in finally with
     * close errors ignored.
     */
    private void copyAssets() {
        String path;
        AssetManager assetManager = getApplicationContext().getAssets();
        String[] files = {SubtitleFontFileName};
        path = getApplicationContext().getFilesDir().getPath();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(files[0], AssetManager.ACCESS_STREAMING);
            File file = new File(path, files[0]);
            if (file.length() == in.available())
                return;
            out = new FileOutputStream(file);
            copy(in, out);
            logger.Info("Copied asset file %s", files[0]);
        } catch (IOException e) {
            logger.ErrorException("Failed to copy asset file %s", e, files[0]);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
    }

    /**
     * Streams everything from in to out through a 1024-byte buffer until read returns -1; neither
     * stream is closed here, which is left to the caller.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Only the bytes actually read are written, because the last read is usually partial:
            // a 2500-byte asset is written as 1024, 1024 and then 452 bytes.
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns the activity itself rather than the application context, so system services, assets
     * and the files directory are all reached through the activity.
     */
    private Context getApplicationContext() {
        return mActivity;
    }

    /**
     * Looks up the MediaRouter service and builds a callback that watches the presentation display
     * of a route. When the route's display id stops matching mPresentationDisplayId, for example
     * when the display is unplugged and the id becomes -1, the current presentation is dismissed.
     */
    private void initMediaRouter() {
        // Get the media router service.
        mMediaRouter = (MediaRouter) getApplicationContext().getSystemService(
                Context.MEDIA_ROUTER_SERVICE);

        // Callback for presentation display changes.
        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                logger.Debug("onRoutePresentationDisplayChanged: info=" + info);

                Display presentationDisplay = info.getPresentationDisplay();
                // A route with no presentation display maps to -1, the same value
                // mPresentationDisplayId holds when nothing is shown, so a change from "no
                // display" to "no display" triggers nothing.
                int displayIdIfPresentationDisplay = presentationDisplay != null ? presentationDisplay.getDisplayId() : -1;
                if (displayIdIfPresentationDisplay != mPresentationDisplayId) {
                    // Dismiss any existing presentation.
                    removePresentation();
                }
            }

        };
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        logger.Debug("MediaRouter information : " + mMediaRouter.toString());
    }

    /**
     * Static and package-visible, so the most recent video holder outlives this instance until
     * release clears it.
     */
    static SurfaceHolder mSurfaceHolder;
    /**
     * Static holder of the transparent subtitle surface created in AttachSubtitleSurfaceView; it
     * is replaced on each play.
     */
    static SurfaceHolder mSubtitleSurfaceHolder;
    private SurfaceHolder mCurrentSurfaceHolder;
    private SurfaceView mCurrentSurfaceView;
    private AspectRatioFrameLayout mCurrentFrameLayout;
    /**
     * Handles "videoAspectChanged" broadcasts. It hops to the UI thread because
     * AspectRatioFrameLayout is a view, and does nothing until onBeforePlayVideo has set a current
     * frame.
     */
    private BroadcastReceiver videoListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("videoAspectChanged".equalsIgnoreCase(intent.getAction())) {
                mActivity.runOnUiThread(() -> {
                    if (mCurrentFrameLayout != null) {
                        float availableRatio = intent.getFloatExtra("aspectRatio", 1.7777778f);
                        // Zero, negative, NaN and infinite ratios are replaced with the same
                        // default that is used when the extra is missing, so the layout never gets
                        // a ratio it can't lay out.
                        if (availableRatio <= 0 || Float.valueOf(availableRatio).isNaN() || Float.valueOf(availableRatio).isInfinite())
                            availableRatio = 1.7777778f;
                        mCurrentFrameLayout.setAspectRatio(availableRatio);
                    }
                });
            }
        }
    };

    /**
     * Prepares the video output before playback starts. It chooses the activity's views or the
     * presentation's views, optionally requests a display mode for the video stream, attaches the
     * surface and subtitle views, and restores brightness and the fit resize mode.
     */
    public void onBeforePlayVideo(SurfaceView videoView, AspectRatioFrameLayout videoSurfaceFrame, FrameLayout outerVideoFrame, MediaSourceInfo mediaSourceInfo) {
        logger.Info("VideoManager.onBeforePlayVideo");
        SurfaceView surfaceViewToUse = videoView;
        AspectRatioFrameLayout surfaceFrameToUse = videoSurfaceFrame;
        FrameLayout outerVideoFrameToUse = outerVideoFrame;

        // The presentation must exist before the views are chosen; showing it runs
        // SecondaryDisplay.onCreate, which fills the mSurfaceView, mSurfaceFrame and
        // mOuterVideoFrame fields read below.
        createPresentation();
        if (mPresentation != null) {
            surfaceViewToUse = mPresentation.mSurfaceView;
            surfaceFrameToUse = mPresentation.mSurfaceFrame;
            outerVideoFrameToUse = mPresentation.mOuterVideoFrame;
        }

        AppSettings appSettings = new AppSettings(getApplicationContext());

        // Display modes are read before the switching check and the mode choice below are made.
        displayHelper.getDisplayModes();

        final boolean rateSwitchingEnabled = appSettings.getRefreshRateSwitchingEnabled();
        final boolean resolutionSwitchingEnabled = appSettings.getResolutionSwitchingEnabled();

        if ((rateSwitchingEnabled || resolutionSwitchingEnabled) && displayHelper.supportsDisplayModeSwitching()) {
            MediaStream mediaStream =  mediaSourceInfo.getVideoStream();
            Window window = mPresentation == null ? mActivity.getWindow() : mPresentation.getWindow();

            if (mediaStream != null) {
                // Settings map to a mode as follows: rate on with resolution on gives Both, rate
                // on with resolution off gives Rate, and rate off with resolution on gives
                // Resolution. When both are off the enclosing condition skips this block entirely.
                // If there is no video stream, no mode is requested.
                DisplayHelper.SwitchMode switchMode = rateSwitchingEnabled
                        ?  resolutionSwitchingEnabled ? DisplayHelper.SwitchMode.Both : DisplayHelper.SwitchMode.Rate
                        :  DisplayHelper.SwitchMode.Resolution;

                displayHelper.setBestRefreshRate(window, mediaStream, switchMode);
            }
        }

        // The activity's SurfaceView may already be in its layout, and a view can have only one
        // parent, so it is added only when it is detached.
        if (surfaceViewToUse.getParent() == null)
            surfaceFrameToUse.addView(surfaceViewToUse);
        mSubtitleView = AttachSubtitleSurfaceView(getApplicationContext(), surfaceFrameToUse, outerVideoFrameToUse);
        mSurfaceHolder = surfaceViewToUse.getHolder();
        mCurrentSurfaceHolder = mSurfaceHolder;

        mCurrentSurfaceView = surfaceViewToUse;
        mCurrentFrameLayout = surfaceFrameToUse;
        mCurrentSurfaceHolder.addCallback(mSurfaceCallback);
        // When the surface already exists, surfaceCreated will not fire again for it, so it is
        // attached right away; the callback added above then covers later create, change and
        // destroy events.
        if (mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid())
            attachSurface(mSurfaceHolder.getSurface());
        // mIsSurfaceCreated is only ever set to true, so after the first surface creation every
        // later play re-enables video output here without waiting for a callback.
        if (mIsSurfaceCreated)
            enableVideoOutput(false);
        surfaceViewToUse.setKeepScreenOn(true);

        // A lastSetBrightness of -1 means the user never chose a level, so the window keeps the
        // system brightness; otherwise the saved percentage is applied again, which also undoes
        // the reset done in onVideoDestroy.
        if (lastSetBrightness == -1)
            setAutoBrightness();
        else
            setBrightnessInternal(lastSetBrightness);

        setResizeMode("auto");
    }

    public void setKeepScreenOn(boolean screenOn) {
        if (mCurrentSurfaceView == null)
            return;
        mCurrentSurfaceView.setKeepScreenOn(screenOn);
    }

    /**
     * Latest surface passed to attachSurface, or null before the first attach; detaching does not
     * clear it.
     */
    public Surface getSurfaceToAttach() {
        return mSurfaceToAttach;
    }
    private Surface mSurfaceToAttach = null;
    /**
     * Remembers the surface and sends it to MediaService as the "surface" extra of an
     * ATTACH_SURFACE command. Any failure to start the service is logged and swallowed.
     */
    private void attachSurface(Surface surface)
    {
        mSurfaceToAttach = surface;
        try {
            Intent intent = new Intent(mActivity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "ATTACH_SURFACE");
            intent.putExtra("surface", surface);
            mActivity.tryStartService(intent);
        } catch (Exception ex)
        {
            logger.ErrorException("Error in onConfigurationChanged", ex);
        }
    }

    /**
     * Set when the holder callback reports a created surface.
     */
    private boolean mIsSurfaceCreated;

    /**
     * Sends SET_VIDEO_ENABLED with enabled always true. The parameter is forwarded under the
     * "checkHasVideo" key: surface creation and play start pass false, and onAppResume passes
     * true.
     */
    private void enableVideoOutput(boolean checkHasVideo)
    {
        logger.Info("VideoManager.enableVideoOutput");
        try {
            Intent intent = new Intent(mActivity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "SET_VIDEO_ENABLED");
            intent.putExtra("checkHasVideo", checkHasVideo);
            intent.putExtra("enabled", true);
            mActivity.tryStartService(intent);
        } catch (Exception ex)
        {
            logger.ErrorException("Error in onConfigurationChanged", ex);
        }
    }

    /**
     * The configuration itself is not forwarded; the service only receives a
     * HANDLE_CONFIGURATION_CHANGED command.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        try {
            Intent intent = new Intent(mActivity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "HANDLE_CONFIGURATION_CHANGED");
            mActivity.tryStartService(intent);
        } catch (Exception ex)
        {
            logger.ErrorException("Error in onConfigurationChanged", ex);
        }
    }

    /**
     * Added to the current holder in onBeforePlayVideo and removed in onVideoDestroy. Each
     * callback records the holder it is given so that onAppResume and release act on the latest
     * one.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            logger.Info("VideoManager.surfaceCreated");
            mCurrentSurfaceHolder = holder;
            attachSurface(holder.getSurface());
            // The flag is set before output is enabled, and later plays rely on it to re-enable
            // output immediately.
            mIsSurfaceCreated = true;
            enableVideoOutput(false);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            logger.Info("VideoManager.surfaceChanged");
            mCurrentSurfaceHolder = holder;
            try {
                Intent intent = new Intent(mActivity, MediaService.class);
                intent.setAction("com.example.android.uamp.ACTION_CMD");
                intent.putExtra("CMD_NAME", "HANDLE_SURFACE_CHANGED");
                // Format and size are passed through unchanged so the service can react to the new
                // surface geometry.
                intent.putExtra("format", format);
                intent.putExtra("width", width);
                intent.putExtra("height", height);
                mActivity.tryStartService(intent);
            } catch (Exception ex)
            {
                logger.ErrorException("Error in surfaceChanged", ex);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only a DETACH_SURFACE command is sent; mSurfaceToAttach and mCurrentSurfaceHolder
            // keep their values.
            logger.Info("VideoManager.surfaceDestroyed");
            detachSurface();
        }
    };

    /**
     * Undoes the per-play setup. Brightness goes back to system control while lastSetBrightness is
     * kept for the next play, and keep-screen-on and the holder callback are removed. The display
     * mode is reset under the same settings gate that allowed switching.
     */
    public void onVideoDestroy() {
        logger.Info("VideoManager.onVideoDestroy");
        setAutoBrightness();
        if (mCurrentSurfaceView != null)
            mCurrentSurfaceView.setKeepScreenOn(false);
        if (mCurrentSurfaceHolder != null)
            mCurrentSurfaceHolder.removeCallback(mSurfaceCallback);

        AppSettings appSettings = new AppSettings(getApplicationContext());

        final boolean rateSwitchingEnabled = appSettings.getRefreshRateSwitchingEnabled();
        final boolean resolutionSwitchingEnabled = appSettings.getResolutionSwitchingEnabled();

        if ((rateSwitchingEnabled || resolutionSwitchingEnabled) && displayHelper.supportsDisplayModeSwitching()) {
            // The mode is reset on the presentation window when one is still showing, matching the
            // window chosen in onBeforePlayVideo.
            Window window = mPresentation == null ? mActivity.getWindow() : mPresentation.getWindow();
            displayHelper.resetPreferredDisplayMode(window);
        }
        // Once this is cleared, setKeepScreenOn does nothing until the next onBeforePlayVideo.
        mCurrentSurfaceView = null;
    }

    private void detachSurface()
    {
        // Only IllegalStateException is caught here; any other exception from starting the service
        // reaches the surfaceDestroyed caller.
        try {
            Intent intent = new Intent(mActivity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "DETACH_SURFACE");
            mActivity.tryStartService(intent);
        } catch (IllegalStateException ex)
        {
            logger.ErrorException("Error in detachSurface", ex);
        }
    }

    /**
     * The continuePlayback flag is forwarded as-is with HANDLE_APP_PAUSE, so MediaService decides
     * whether playback continues.
     */
    public void onAppPause(boolean continuePlayback) {
        try {
            Intent intent = new Intent(mActivity, MediaService.class);
            intent.setAction("com.example.android.uamp.ACTION_CMD");
            intent.putExtra("CMD_NAME", "HANDLE_APP_PAUSE");
            intent.putExtra("continuePlayback", continuePlayback);
            mActivity.tryStartService(intent);
        } catch (Exception ex)
        {
            logger.ErrorException("Error in VideoManager.onAppPause", ex);
        }
    }

    /**
     * Video is re-enabled only when a holder is known and its surface is still valid, which avoids
     * pointing the service at a destroyed surface after resume.
     */
    public void onAppResume() {
        if (mCurrentSurfaceHolder != null && mCurrentSurfaceHolder.getSurface().isValid()) {
            logger.Info("Valid non-null surface received in onResume");
            enableVideoOutput(true);
        }
    }

    /**
     * Releases the current Surface and clears the instance and static holders and the subtitle
     * view, so no stale surface stays reachable through the statics. The receiver and listeners
     * the constructor registered on app-wide services are taken off, so they no longer hold the
     * activity.
     */
    public void release() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(videoListener);
        displayHelper.unregisterDisplayModeChangeListener(displayModeListener);
        mMediaRouter.removeCallback(mMediaRouterCallback);
        if (mCurrentSurfaceHolder != null && mCurrentSurfaceHolder.getSurface() != null) {
            mCurrentSurfaceHolder.getSurface().release();
            mCurrentSurfaceHolder = null;
        }
        mSurfaceHolder = null;
        mSubtitleView = null;
    }

    /**
     * Maps "auto" to fit, "fill" to fill and "cover" to zoom on the current frame, on the UI
     * thread; any other string leaves the mode unchanged.
     */
    void setResizeMode(String mode) {
        mActivity.runOnUiThread(() -> {
            switch (mode) {
                case "auto":
                    mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    break;
                case "fill":
                    mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                case "cover":
                    mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    break;
            }
        });
    }

    /**
     * Last brightness chosen by the user, as a percentage from setBrightness; -1 means none has
     * been chosen.
     */
    private float lastSetBrightness = -1;

    /**
     * Takes a percentage and remembers it so onBeforePlayVideo can apply it again after
     * onVideoDestroy has restored system brightness.
     */
    public void setBrightness(float brightness) {
        lastSetBrightness = brightness;
        setBrightnessInternal(brightness);
    }

    private void setBrightnessInternal(float brightness) {
        Window window = mActivity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The window expects a fraction, so 40 becomes 0.4. A value of -1 is passed through
        // unchanged, which the platform treats as no override, meaning the system brightness is
        // used.
        attributes.screenBrightness = brightness != -1 ? brightness / 100.0f : brightness;
        // The attributes are changed on the calling thread but applied on the UI thread; the
        // notification is sent afterwards so it reports the value that was just applied. The
        // activity window is always used, even when a presentation is showing.
        mActivity.runOnUiThread(() -> {
            window.setAttributes(attributes);
            sendBrightnessChangedNotification();
        });
    }

    private void setAutoBrightness() {
        logger.Info("VideoManager.setAutoBrightness");
        setBrightnessInternal(-1);
    }

    /**
     * Broadcasts the window's current screenBrightness, which is a fraction from 0 to 1 or -1, not
     * the percentage that was passed to setBrightness.
     */
    private void sendBrightnessChangedNotification() {
        Intent intent = new Intent(BRIGHTNESS_CHANGED);
        intent.putExtra(BRIGHTNESS_VALUE_KEY, mActivity.getWindow().getAttributes().screenBrightness);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public SecondaryDisplay getPresentation() {
        return mPresentation;
    }

    /**
     * Queries the "desktopmode" system service by reflection and compares its enabled state with
     * the state class's static ENABLED constant. Dual and standalone display types are only
     * logged; the result is just the enabled flag, and it is false when the service is missing or
     * any reflective lookup fails.
     */
    boolean isDexActive() {
        Object dexManager = mActivity.getApplicationContext().getSystemService("desktopmode");
        if (dexManager == null) {
            logger.Info("Device does not support Samsung DeX or called too early on boot");
            logger.Info("Device does not support samsung DeX 3.0");
            return false;
        }

        boolean isEnabled = false;
        try {
            Method getDesktopModeState  = dexManager.getClass().getDeclaredMethod("getDesktopModeState");
            Object desktopModeState = getDesktopModeState.invoke(dexManager);
            Class DesktopModeStateClass = desktopModeState.getClass();

            Method getEnabled = DesktopModeStateClass.getDeclaredMethod("getEnabled");
            int mEnabledState = (int) getEnabled.invoke(desktopModeState);

            Field ENABLED = DesktopModeStateClass.getDeclaredField("ENABLED");
            // ENABLED is read as a static field, so the object passed to getInt is ignored.
            int ENABLED_VALUE = ENABLED.getInt(DesktopModeStateClass);

            isEnabled = (mEnabledState == ENABLED_VALUE);

            logger.Info("DeX Mode: isEnabled=" + isEnabled);

            Method getDisplayType = DesktopModeStateClass.getDeclaredMethod("getDisplayType");
            int displayType = (int) getDisplayType.invoke(desktopModeState);

            boolean isDualMode = isEnabled
                    && (displayType == DesktopModeStateClass.getDeclaredField("DISPLAY_TYPE_DUAL").getInt(DesktopModeStateClass));

            boolean isStandaloneMode = isEnabled
                    && (displayType == DesktopModeStateClass.getDeclaredField("DISPLAY_TYPE_STANDALONE").getInt(DesktopModeStateClass));

            logger.Info("DeX Mode: isDualMode=" + isDualMode + ", isStandaloneMode=" + isStandaloneMode);

            return isEnabled;
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            logger.ErrorException("Device does not support samsung DeX 3.0", e);
            return isEnabled;
        }
    }

    /**
     * Reads two fields of the current Configuration reflectively and reports whether the instance
     * field equals the static enabled constant. A missing field or any access error leaves the
     * result false.
     */
    boolean checkDeXEnabled() {
        Configuration config = mActivity.getResources().getConfiguration();
        boolean result = false;
        try {
            Class c = config.getClass();
            int SEM_DESKTOP_MODE_ENABLED = c.getField("SEM_DESKTOP_MODE_ENABLED").getInt(c);
            int semDesktopModeEnabled = c.getField("semDesktopModeEnabled").getInt(config);
            result = SEM_DESKTOP_MODE_ENABLED == semDesktopModeEnabled;
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        }
        return result;
    }

    /**
     * Reads the display flag constant reflectively and tests it against the display's flags with a
     * bitwise AND, so any set bit shared with the constant returns true. Any failure returns
     * false.
     */
    boolean checkForDexHostingFlag(Display display) {
        try {
            Field flagExternalDexHostingField = Display.class.getDeclaredField("FLAG_EXTERNAL_DEX_HOSTING");
            flagExternalDexHostingField.setAccessible(true);
            int flagExternalDexHosting = flagExternalDexHostingField.getInt(null);

            int displayFlags = display.getFlags();

            if ((displayFlags & flagExternalDexHosting) != 0) {
                logger.Info("External DeX hosting flag FLAG_EXTERNAL_DEX_HOSTING found on display.");
                return true;
            }
        } catch (Exception e) {
            // Flag not available on this device
        }
        return false;
    }

    /**
     * Compares the display id against the activity's default display id; a null display or null
     * default display gives false.
     */
    private boolean isActivityDisplay(Display display) {
        if (display == null)
            return false;

        Display activityDisplay = mActivity.getWindowManager().getDefaultDisplay();
        return activityDisplay != null && activityDisplay.getDisplayId() == display.getDisplayId();
    }

    /**
     * Returns the first display in the desktop category, but only when the configuration reports
     * desktop mode; an empty list, a null list or any error gives null.
     */
    private Display getDexDisplayIfCurrentActivityIsInDex() {
        if (!checkDeXEnabled())
            return null;

        try {
            DisplayManager displayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
            String desktopDisplayCategory = "com.samsung.android.hardware.display.category.DESKTOP";
            Display[] dexDisplays = displayManager.getDisplays(desktopDisplayCategory);
            if (dexDisplays != null && dexDisplays.length > 0)
                return dexDisplays[0];
        } catch (Exception e) {
            // DeX display not available
        }

        return null;
    }

    /**
     * Shows a SecondaryDisplay on the selected live-video route's presentation display unless
     * there is no router, a presentation already exists, or no such display exists. Built-in and
     * virtual displays, and wifi displays tied to desktop mode or to the activity's own display,
     * keep video in the current window.
     */
    private void createPresentation() {
        if (mMediaRouter == null || mPresentation != null) {
            return;
        }

        // Show a new presentation if needed.
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(
                MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        Display presentationDisplay = route != null ? route.getPresentationDisplay() : null;

        // No secondary display found. Bail.
        if (presentationDisplay == null) {
            logger.Info("No secondary display detected");
            return;
        }

        try {
            // Display.getType() is looked up by reflection:
            // 1 = TYPE_BUILT_IN, 2 = TYPE_WIFI, 5 = TYPE_VIRTUAL
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getType");
            Integer type = (Integer) method.invoke(presentationDisplay);
            logger.Info("Secondary display type %s found", type);

            // Any type other than 1, 2 or 5 falls through and the presentation is shown; when the
            // reflective lookup fails, the exception is printed and the presentation is shown as
            // well.
            if (type == 1) {
                logger.Info("Secondary display is TYPE_BUILT_IN. Displaying on primary screen.");
                return;
            }

            if (type == 2) {   // Display.TYPE_WIFI
                // Prefer a Samsung DeX display for this Activity; otherwise stay on the primary screen
                // while DeX is active or when the display is the Activity's own display.
                Display dexDisplay = getDexDisplayIfCurrentActivityIsInDex();
                if (dexDisplay != null) {
                    // The desktop display replaces the route's display, so the presentation opens
                    // there and mPresentationDisplayId records the replacement's id.
                    presentationDisplay = dexDisplay;
                    logger.Info("Secondary display is Samsung DeX display.");
                } else {
                    // Any one of the three desktop-mode checks is enough to keep playback on the
                    // primary screen.
                    if (isDexActive() || checkDeXEnabled() || checkForDexHostingFlag(presentationDisplay)) {
                        logger.Info("Samsung DeX active, but no usable DeX display for this Activity. Displaying on primary screen.");
                        return;
                    }

                    // Showing a presentation on the display the activity already occupies would
                    // cover it, so the current window is used instead.
                    if (isActivityDisplay(presentationDisplay)) {
                        logger.Info("Presentation display is the current Activity display. Displaying in current window.");
                        return;
                    }
                }
            } else if (type == 5) {
                logger.Info("Secondary display is TYPE_VIRTUAL. Displaying on primary screen.");
                return;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Show a new presentation on the secondary display.
        logger.Info("Showing presentation on display: " + presentationDisplay);
        // Dismissal is tracked by listener so that mPresentation is cleared when the dialog closes
        // from outside this class.
        mPresentation = new SecondaryDisplay(getApplicationContext(), presentationDisplay, logger);
        mPresentation.setOnDismissListener(mOnDismissListener);
        try {
            mPresentation.show();
            // The display id is recorded only after show succeeds, so a failed show leaves it at
            // its previous value.
            mPresentationDisplayId = presentationDisplay.getDisplayId();
        } catch (WindowManager.InvalidDisplayException ex) {
            logger.Warn("Couldn't show presentation!  Display was removed in "
                    + "the meantime.", ex);
            // When the display disappears before show completes, the field is cleared and playback
            // falls back to the activity's views.
            mPresentation = null;
        }
    }

    /**
     * Dismisses any presentation and resets both fields, even if the dismiss listener has not run
     * yet; with no router nothing changes.
     */
    private void removePresentation() {
        if (mMediaRouter == null) {
            return;
        }

        logger.Info("Dismissing presentation because the current route no longer "
                + "has a presentation display.");
        if (mPresentation != null) {
            mPresentation.dismiss();
        }
        mPresentation = null;
        mPresentationDisplayId = -1;
    }

    /**
     * Clears mPresentation only when the dismissed dialog is the current presentation, so a late
     * dismissal of an older dialog cannot drop a newer one.
     */
    private final DialogInterface.OnDismissListener mOnDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialog == mPresentation) {
                        logger.Info("Presentation was dismissed.");
                        mPresentation = null;
                    }
                }
            };


    /**
     * Presentation whose public view fields are null until onCreate runs on the first show;
     * onBeforePlayVideo reads them right after createPresentation.
     */
    public static final class SecondaryDisplay extends Presentation {
        public static final String TAG = "VLC/SecondaryDisplay";

        private final ILogger logger;
        public SurfaceView mSurfaceView;
        public FrameLayout mOuterVideoFrame;
        public AspectRatioFrameLayout mSurfaceFrame;

        public SecondaryDisplay(Context context, Display display, ILogger logger) {
            super(context, display);
            this.logger = logger;
            // An owner activity is set only when the context is an AppCompatActivity.
            if (context instanceof AppCompatActivity)
                setOwnerActivity((AppCompatActivity)context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Builds a black root containing a full-size outer frame, with a centered wrap-content
            // aspect frame inside it that holds the video SurfaceView, so the ratio set on the
            // frame sizes the picture inside a black border.
            RelativeLayout mainAbsoluteLayout = new RelativeLayout(getContext());
            mainAbsoluteLayout.setBackgroundColor(Color.BLACK);
            setContentView(mainAbsoluteLayout);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            FrameLayout outerVideoFrame = new FrameLayout(getContext());
            mainAbsoluteLayout.addView(outerVideoFrame, layoutParams);
            mSurfaceView = new SurfaceView(getContext());
            mSurfaceFrame = new AspectRatioFrameLayout(getContext());
            mSurfaceFrame.setBackgroundColor(Color.BLACK);
            mSurfaceFrame.addView(mSurfaceView);

            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameLayoutParams.gravity = Gravity.CENTER;
            outerVideoFrame.addView(mSurfaceFrame, frameLayoutParams);

            mOuterVideoFrame = outerVideoFrame;

            logger.Info("Secondary display created");
        }
    }

    /**
     * Static, package-visible subtitle view for the current play, replaced on every play and
     * cleared by release.
     */
    static SubtitleView mSubtitleView;

    /**
     * Adds two layers on top of the video in the aspect frame: a SubtitleView with elevated Z, and
     * a SurfaceView in RGBA_8888 ordered as a media overlay so it draws above the video surface.
     * The overlay's holder is stored in mSubtitleSurfaceHolder.
     */
    private static SubtitleView AttachSubtitleSurfaceView(Context context, AspectRatioFrameLayout videoSurfaceFrame, FrameLayout outerVideoFrame) {
        SubtitleView subtitleView = new SubtitleView(outerVideoFrame.getContext());
        subtitleView.setZ(100);
        videoSurfaceFrame.addView(subtitleView);

        SurfaceView subtitleSurfaceView = new SurfaceView(context);
        subtitleSurfaceView.setZOrderMediaOverlay(true);
        subtitleSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        videoSurfaceFrame.addView(subtitleSurfaceView);
        mSubtitleSurfaceHolder = subtitleSurfaceView.getHolder();
        return subtitleView;
    }

    /**
     * Receives display mode changes from DisplayHelper once the constructor registers it, and
     * forwards each one to MediaService as a HANDLE_DISPLAY_MODE_CHANGED command; failures are
     * only logged.
     */
    private final class DisplayModeListener implements UhdHelperListener {

        @Override
        public void onModeChanged(com.mb.android.media.Display.Display.Mode mode) {
            try {
                logger.Info("VideoManager.onModeChanged");
                Intent intent = new Intent(mActivity, MediaService.class);
                intent.setAction("com.example.android.uamp.ACTION_CMD");
                intent.putExtra("CMD_NAME", "HANDLE_DISPLAY_MODE_CHANGED");
                intent.putExtra("mode", mode);
                mActivity.tryStartService(intent);
            } catch (Exception ex)
            {
                logger.ErrorException("Error in onModeChanged", ex);
            }
        }
    }
}

package com.mb.android.media.Display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mb.android.AppTestRunner;
import com.mb.android.MainActivity;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.logging.AppLogger;
import com.mb.android.media.MediaService;
import com.mb.android.model.dto.MediaSourceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class DisplayModeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Window window;

    @Before
    public void offerModes() {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), MediaService.class));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        window = activity.getWindow();
        // The display shows 1080p at 60 Hz (mode 0) and offers four other modes.
        ShadowDisplayManager.setSupportedModes(android.view.Display.DEFAULT_DISPLAY,
                new android.view.Display.Mode(0, 1920, 1080, 60f),
                new android.view.Display.Mode(2, 1920, 1080, 23.976f),
                new android.view.Display.Mode(3, 1920, 1080, 47.952f),
                new android.view.Display.Mode(4, 3840, 2160, 23.976f),
                new android.view.Display.Mode(5, 1280, 720, 24f));
    }

    /** Its receivers stay with LocalBroadcastManager, which outlives a test, until it is destroyed. */
    @After
    public void closeApp() {
        controller.destroy();
    }

    private static String videoSource(int width, int height, float frameRate) {
        return String.format("{\"Id\":\"m\",\"MediaStreams\":[{\"Type\":\"Video\",\"Index\":0,\"Width\":%d,\"Height\":%d,\"RealFrameRate\":%s}]}",
                width, height, frameRate);
    }

    /** Asks DisplayHelper for the best mode of a video stream: the mode id the window then prefers, or -1 for no switch. */
    private int pick(int width, int height, float frameRate, DisplayHelper.SwitchMode switchMode) {
        DisplayHelper helper = new DisplayHelper(activity, AppLogger.getLogger(activity));
        helper.getDisplayModes();
        MediaSourceInfo source = new GsonJsonSerializer().DeserializeFromString(videoSource(width, height, frameRate), MediaSourceInfo.class);
        return helper.setBestRefreshRate(window, source.getVideoStream(), switchMode) ? window.getAttributes().preferredDisplayModeId : -1;
    }

    @Test
    public void videoAboutToPlayAsksForTheModeOfItsRate() {
        // The player's "beforePlayVideo" broadcast reaches VideoManager through MainActivity. With
        // the default settings (rate switching only) the doubled rate comes first, at no more than
        // the current width.
        Intent intent = new Intent("beforePlayVideo");
        intent.putExtra("mediaSource", videoSource(1920, 1080, 23.976f));
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);

        assertEquals(3, window.getAttributes().preferredDisplayModeId);
    }

    @Test
    public void bestModeFollowsRateThenResolutionRules() {
        // Both: the exact rate at the tallest mode that fits the video.
        assertEquals(2, pick(1920, 1080, 23.976f, DisplayHelper.SwitchMode.Both));
        assertEquals(4, pick(3840, 2160, 23.976f, DisplayHelper.SwitchMode.Both));
        // No 24.000 Hz mode at 1080p: the exact rate at 720p comes before a near one at 1080p.
        assertEquals(5, pick(1920, 1080, 24f, DisplayHelper.SwitchMode.Both));
        // Resolution only: a video under 1920 wide asks for nothing, and so does the current mode.
        assertEquals(-1, pick(1280, 720, 23.976f, DisplayHelper.SwitchMode.Resolution));
        assertEquals(-1, pick(1920, 1080, 60f, DisplayHelper.SwitchMode.Both));
    }
}

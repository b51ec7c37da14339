/*
 * Plays the part of MainActivity and MediaService talking through started-service intents, since
 * the test host does not deliver them itself. Each report from the activity is read back with
 * getNextStartedService and passed to onStartCommand by hand, with start ids counting up from 1.
 * The checks cover the session state and queue a remote player's report leaves, where its
 * transport commands go, and a command intent with no name.
 */
package com.mb.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;


import com.mb.android.AppTestRunner;
import com.mb.android.MainActivity;
import com.mb.android.R;

import com.mb.android.apiinteraction.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class RemotePlaybackTest {

    /**
     * Builds the ACTION_CMD intent that onStartCommand reads its command name from.
     */
    private static Intent command(String name) {
        return new Intent(MediaService.ACTION_CMD).putExtra(MediaService.CMD_NAME, name);
    }

    @Test
    public void remotePlayerTakesTransportAndShowsReportedState() {
        MediaService service = StandInServer.bindMediaService().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Clearing first makes getNextStartedService return the intent setPlayback starts, not one
        // left from activity setup.
        app.clearStartedServices();
        activity.setPlayback(false, "remote-session");
        service.onStartCommand(app.getNextStartedService(), 0, 1);

        // With these two flags the session shows paused at 5000 of 60000 ms, as the asserts below
        // read.
        activity.reportRemotePlayback("item1", "Song", "Singer", "Record", null, true, true, 5000, 60000);
        service.onStartCommand(app.getNextStartedService(), 0, 2);

        PlaybackStateCompat state = new MediaControllerCompat(activity, service.getSessionToken()).getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.getState());
        assertEquals(5000, state.getPosition());
        // title, artist and album, in that order
        QueueManager queue = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mPlaybackManager"), "mQueueManager");
        // The description's description line holds the album, the third of the three values.
        assertEquals("Record", queue.getCurrentMusic().getDescription().getDescription().toString());

        // The page drives this player, so the command reaches it as a script.
        service.onStartCommand(command("com.emby.playpause"), 0, 3);
        // Idling runs the main-looper work that evaluates the script on the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        String pageScript = webView.getLastEvaluatedJavascript();
        assertEquals("if(window.onNativeCommand){window.onNativeCommand(\"playpause\");}", pageScript);

        app.clearStartedServices();
        activity.reportRemotePlaybackStopped();
        service.onStartCommand(app.getNextStartedService(), 0, 4);
        state = new MediaControllerCompat(activity, service.getSessionToken()).getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state.getState());

        // The Cast player takes the commands instead of the page, and without Cast they go nowhere.
        app.clearStartedServices();
        // Switching to the Cast player id makes it take transport commands; with no Cast session
        // they are dropped.
        activity.setPlayback(false, ForwardingRemotePlayback.CHROMECAST_PLAYER_ID);
        service.onStartCommand(app.getNextStartedService(), 0, 5);
        service.onStartCommand(command("com.emby.playpause"), 0, 6);
        shadowOf(Looper.getMainLooper()).idle();
        // An unchanged last script shows the playpause never reached the page.
        assertEquals(pageScript, webView.getLastEvaluatedJavascript());
    }

    @Test
    public void commandIntentWithoutANameOnlyStartsForeground() {
        MediaService service = StandInServer.bindMediaService().get();
        // With no CMD_NAME extra, only the startForeground flag has an effect, leaving a
        // foreground notification.
        service.onStartCommand(new Intent(MediaService.ACTION_CMD).putExtra("startForeground", true), 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}

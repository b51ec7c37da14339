/*
 * Checks the NativeChromecast bridge that MainActivity puts on its WebView when no Cast session
 * can be had. startApp builds the activity and takes the bridge from the shadow WebView. Each test
 * then calls the bridge directly and reads back the script it evaluated. Scripts can wait on the
 * main looper, so lastScript drains it before reading.
 */
package com.mb.android.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;


import com.mb.android.AppTestRunner;
import com.mb.android.MainActivity;
import com.mb.android.R;

import com.mb.android.apiinteraction.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(AppTestRunner.class)
public class ChromecastTest {

    /**
     * Shadow of the activity's WebView, which keeps the JavaScript interfaces added to it and the
     * last script evaluated.
     */
    private ShadowWebView webView;
    private Chromecast chromecast;

    @Before
    public void startApp() {
        // The media service is bound before the activity is set up, as the other page tests also
        // do.
        StandInServer.bindMediaService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        // The bridge is looked up by the same name the page uses to reach it.
        chromecast = (Chromecast) webView.getJavascriptInterface("NativeChromecast");
    }

    private String lastScript() {
        // Without this idle, a script still waiting on the looper would be missed and the previous
        // one returned.
        shadowOf(Looper.getMainLooper()).idle();
        return webView.getLastEvaluatedJavascript();
    }

    @Test
    public void pageCallsAnswerWithoutCast() {
        // With no Cast Sender API the app logs that fact, and the bridge reports its devices as an
        // empty JSON array.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Cast Sender API not available")));
        assertEquals("[]", chromecast.getDevices());

        // Every page call must return without throwing although nothing can be cast; the looper is
        // drained so that any work they posted runs too.
        chromecast.refreshRoutes();
        chromecast.setReceiverVolumeLevel(40);
        chromecast.receiverVolumeUp();
        chromecast.receiverVolumeDown();
        chromecast.setReceiverMuted(true);
        chromecast.toggleRecieverMuted();
        chromecast.sendMessage("{\"command\":\"Pause\"}");
        chromecast.startSession("route1");
        chromecast.endSession();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[]", chromecast.getDevices());
    }

    @Test
    public void receiverMessagesReachThePageAsScriptValues() {
        // A JSON message is passed into the script unchanged, so the page receives an object:
        // {"a":1} is the argument as is.
        chromecast.onMessageReceived(null, Chromecast.NAMESPACE, "{\"a\":1}");
        assertEquals("if(window.Chromecast){Chromecast.onMessageReceived({\"a\":1});}", lastScript());

        // Text that is not JSON is quoted as a script string with its quotes escaped: say "hi"
        // becomes "say \"hi\"".
        chromecast.onMessageReceived(null, Chromecast.NAMESPACE, "say \"hi\"");
        assertEquals("if(window.Chromecast){Chromecast.onMessageReceived(\"say \\\"hi\\\"\");}", lastScript());
    }

    @Test
    public void sessionEndsReachThePageOnlyWithAnError() {
        ChromecastSessionManagerListener listener = new ChromecastSessionManagerListener();
        listener.registerCallbacks(chromecast);

        // With error code 0 the last script stays the same, so the page hears nothing; with 2005
        // it gets onDisconnectWithError, and a failed start sends a failToStartSession session
        // event.
        String before = lastScript();
        listener.onSessionEnded(null, 0);
        assertEquals(before, lastScript());

        listener.onSessionEnded(null, 2005);
        assertEquals("Chromecast.onDisconnectWithError();", lastScript());

        listener.onSessionStartFailed(null, 15);
        assertEquals("Chromecast.onSessionEvent('failToStartSession');", lastScript());
    }
}

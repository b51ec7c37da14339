/*
 * Drives MainActivity through Robolectric with MediaService bound. It checks that the web view
 * loaded MainActivity.WEB_CLIENT_URL and holds a JavaScript interface under each name in BRIDGES.
 * It then pushes two local broadcasts and two new intents through the started activity and drains
 * the main looper. The shadow web view keeps only the last evaluated script, so the relay that is
 * checked is the one for the playback-start intent, which is sent last.
 */
package com.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mb.android.media.MediaService;

import com.mb.android.apiinteraction.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

/**
 * The start: MainActivity shows the web client, registers the bridges and relays the native
 * side's broadcasts and intents to the page. It is also the README's start command, which prints
 * what the page sees.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * Passing the name as the assertion message makes a missing interface fail with its own name.
     */
    static final List<String> BRIDGES = Arrays.asList("MainActivity", "NativeAppHost", "NativeAppSettings",
            "NativeConnectionManager", "NativeMediaPlayer", "NativeChromecast", "NativeDownloadManager",
            "NativeLocalDatabase", "NativeFileRepository", "NativeShortcuts");

    @Test
    public void startLoadsTheWebClientRegistersBridgesAndRelaysToThePage() {
        // Must run before setup, so the binder is already in place when the activity's media
        // browser binds.
        StandInServer.bindMediaService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));

        assertEquals(MainActivity.WEB_CLIENT_URL, webView.getLastLoadedUrl());
        System.out.println("Web view loaded " + webView.getLastLoadedUrl());
        for (String name : BRIDGES) {
            assertNotNull(name, webView.getJavascriptInterface(name));
            System.out.println("Bridge " + name + ": " + webView.getJavascriptInterface(name).getClass().getName());
        }

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // sendBroadcastSync delivers to the registered receivers before it returns, so these reach
        // the activity in the order sent.
        broadcasts.sendBroadcastSync(new Intent(MediaService.ACTION_SEND_MESSAGE).putExtra("message", "VlcAudioPlayer.onEvent('playing');"));
        broadcasts.sendBroadcastSync(new Intent(MediaService.ACTION_SEND_COMMAND).putExtra("command", "nexttrack"));
        controller.newIntent(new Intent(activity, MainActivity.class).setAction("ACTION_APPSHORTCUT").putExtra("shortcutid", "music"));
        controller.newIntent(new Intent(MediaService.ACTION_START_PLAYBACK).putExtra("serverId", "s1").putExtra("itemId", "i'1"));
        ShadowLooper.idleMainLooper();

        // The single quote in i'1 reaches the page unchanged inside the double-quoted argument.
        assertTrue(webView.getLastEvaluatedJavascript(), webView.getLastEvaluatedJavascript().contains("onNativeStartPlayback(\"s1\",\"i'1\")"));
        controller.pause().stop().destroy();
    }
}

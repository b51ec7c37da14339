/*
 * Goes from the page's shortcut list to launcher shortcuts and back. setAppShortcuts on the
 * NativeShortcuts interface turns a JSON array into dynamic shortcuts. Each shortcut's intent, fed
 * back to the activity as a new intent, makes the page hear its id, and clearAppShortcuts empties
 * the list.
 */
package com.mb.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.webkit.WebView;

import com.mb.android.media.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(AppTestRunner.class)
public class ShortcutHelperTest {

    @Test
    public void pageShortcutsOpenTheAppWithTheirIdAndClear() {
        MainApp app = (MainApp) org.robolectric.RuntimeEnvironment.getApplication();
        // Making MediaService unbindable lets the activity start without a media connection, which
        // this test does not need.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaService.class));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView webView = shadowOf((WebView) controller.get().findViewById(R.id.webview));
        ShortcutHelper shortcuts = (ShortcutHelper) webView.getJavascriptInterface("NativeShortcuts");
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);

        shortcuts.setAppShortcuts("[{\"Id\":\"music\",\"Label\":\"Music\",\"LongLabel\":\"My music\"},"
                + "{\"Id\":\"movies\",\"Label\":\"Movies\",\"LongLabel\":\"My movies\"}]");

        List<ShortcutInfo> dynamic = manager.getDynamicShortcuts();
        assertEquals(2, dynamic.size());
        // The order returned by getDynamicShortcuts is not relied on, so the movies entry is
        // picked by its id.
        ShortcutInfo movies = dynamic.get(0).getId().equals("movies") ? dynamic.get(0) : dynamic.get(1);
        assertEquals("My movies", movies.getLongLabel().toString());
        Intent intent = movies.getIntent();
        assertEquals(new ComponentName(app, MainActivity.class), intent.getComponent());
        assertEquals("movies", intent.getStringExtra("shortcutid"));

        // Idling the main looper after onNewIntent lets the page call be evaluated before it is
        // read.
        controller.newIntent(intent);
        ShadowLooper.idleMainLooper();
        assertTrue(webView.getLastEvaluatedJavascript(), webView.getLastEvaluatedJavascript().contains("onNativeAppShortcut(\"movies\")"));

        shortcuts.clearAppShortcuts();
        // Clearing removes both shortcuts added above.
        assertEquals(0, manager.getDynamicShortcuts().size());
    }
}

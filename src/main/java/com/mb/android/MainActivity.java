/*
 * Hosts the web client in a WebView and connects it to the native side. onCreate wraps the view in
 * NativeWebView, registers the bridge objects and local broadcast receivers, and connects a
 * MediaBrowserCompat to MediaService. It then loads the page and handles the launching intent.
 * Calls from the page, such as setPlayback and reportRemotePlayback, become command intents
 * started on MediaService, while broadcasts and incoming intents reach the page as script.
 * Lifecycle events go to the web view, Chromecast and, once it exists, the VideoManager, and
 * onDestroy unregisters and releases them.
 */
package com.mb.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.chromecast.Chromecast;
import com.mb.android.download.exo.ExoDownloadManager;
import com.mb.android.logging.AppLogger;
import com.mb.android.media.MediaPlayerBridge;
import com.mb.android.media.MediaService;
import com.mb.android.media.VideoManager;
import com.mb.android.media.tv.RecommendationManager;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.AndroidLocalDatabaseBridge;
import com.mb.android.webviews.IWebView;
import com.mb.android.webviews.NativeWebView;
import com.mb.android.webviews.SystemDownloadHandler;

import org.json.JSONObject;

/**
 * The app's one screen: a web view with the web client, which drives the native side through the
 * bridges registered here. Messages and commands that the native side broadcasts locally are
 * relayed to the page.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The page is loaded from the app's bundled assets.
     */
    public static final String WEB_CLIENT_URL = "file:///android_asset/www/index.html";
    /**
     * Request code that ties SystemDownloadHandler's permission prompt to its answer in
     * onRequestPermissionsResult.
     */
    private static final int DOWNLOAD_PERMISSION_REQUEST = 1001;

    private ILogger logger;
    private IWebView webView;
    private VideoManager videoManager;
    private MediaBrowserCompat mediaBrowser;
    private Chromecast chromecast;
    private SystemDownloadHandler downloadHandler;
    private RecommendationManager recommendationManager;
    /**
     * Made with the object, before onCreate runs, because registerBridges and pageReceiver both
     * use it.
     */
    private final GsonJsonSerializer jsonSerializer = new GsonJsonSerializer();

    /**
     * True until the page calls setPlayback; read through getIsPlaybackLocal.
     */
    private boolean isPlaybackLocal = true;
    /**
     * The remote player id last passed to setPlayback with isLocal false and a non-null id.
     */
    private String remotePlayerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = AppLogger.getLogger(this);
        setContentView(R.layout.activity_main);

        WebView view = findViewById(R.id.webview);
        webView = new NativeWebView(view);
        downloadHandler = new SystemDownloadHandler(this, logger, DOWNLOAD_PERMISSION_REQUEST);
        // Downloads started in the page go to SystemDownloadHandler with the page's current URL as
        // the last argument; the second argument is always null here.
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                downloadHandler.download(url, null, userAgent, contentDisposition, mimeType, webView.getURL()));

        // Only SSL errors are handled here; everything else keeps the default WebViewClient
        // behaviour.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                onSslError(handler, error);
            }
        });

        // Must be made before registerBridges, which registers this field as NativeChromecast and
        // would otherwise register null.
        chromecast = new Chromecast(this, webView, logger);
        // Bridges are added before loadUrl because objects added to a WebView appear in JavaScript
        // only from the next page load, so the page sees them on its first load.
        registerBridges();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // One receiver takes all four actions, and pageReceiver tells them apart by action.
        IntentFilter filter = new IntentFilter(MediaService.ACTION_SEND_MESSAGE);
        filter.addAction(MediaService.ACTION_SEND_COMMAND);
        filter.addAction("beforePlayVideo");
        filter.addAction("videoDestroy");
        broadcastManager.registerReceiver(pageReceiver, filter);

        recommendationManager = new RecommendationManager(((MainApp) getApplication()).getConnectionManager(), this, logger);
        // recommendationManager is itself the receiver for playback-end broadcasts, and onDestroy
        // unregisters it.
        broadcastManager.registerReceiver(recommendationManager, new IntentFilter("com.mb.android.ACTION_PLAYBACK_END"));
        recommendationManager.loadAllChannels();

        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MediaService.class), connectionCallback, null);
        // The controller is set only in connectionCallback.onConnected, because the session token
        // is available only after connect succeeds.
        mediaBrowser.connect();

        // handleIntent runs after loadUrl; its scripts are guarded by if(window.f), so a function
        // the page has not yet defined is skipped.
        webView.loadUrl(WEB_CLIENT_URL);
        handleIntent(getIntent());
    }

    private void registerBridges() {
        MainApp app = (MainApp) getApplication();
        // The activity is itself a bridge, and the page can call only its methods marked
        // @JavascriptInterface: setPlayback, reportRemotePlayback and reportRemotePlaybackStopped.
        webView.addJavascriptInterface(this, "MainActivity");
        webView.addJavascriptInterface(new AndroidAppHost(this, logger), "NativeAppHost");
        webView.addJavascriptInterface(new AppSettings(this), "NativeAppSettings");
        // The app-wide ConnectionManager from MainApp is shared, so credentials the page sets are
        // seen by native code that uses the same instance.
        webView.addJavascriptInterface(app.getConnectionManager(), "NativeConnectionManager");
        webView.addJavascriptInterface(new MediaPlayerBridge(logger, this), "NativeMediaPlayer");
        webView.addJavascriptInterface(chromecast, "NativeChromecast");
        webView.addJavascriptInterface(new ExoDownloadManager(this, logger), "NativeDownloadManager");
        webView.addJavascriptInterface(new AndroidLocalDatabaseBridge(this, logger, jsonSerializer, webView), "NativeLocalDatabase");
        webView.addJavascriptInterface(new AndroidFileRepository(this, logger), "NativeFileRepository");
        webView.addJavascriptInterface(new ShortcutHelper(this, jsonSerializer), "NativeShortcuts");
    }

    /**
     * A certificate that the system does not trust is used only when the user accepted it: its
     * name or host stands in the accepted certificates setting. It is then stored, so the app's
     * own requests trust it as well.
     */
    private void onSslError(SslErrorHandler handler, SslError error) {
        SslCertificate certificate = error.getCertificate();
        String name = certificate.getIssuedTo().getCName();
        AppSettings settings = new AppSettings(this);
        if (!settings.isCertificateAccepted(name)
                && !settings.isCertificateAccepted(Uri.parse(error.getUrl()).getHost())) {
            // cancel stops the load, and nothing is stored.
            handler.cancel();
            return;
        }
        try {
            ((MainApp) getApplication()).getCertificateManager().storeSSLCertificate(name, certificate);
            handler.proceed();
        } catch (Exception ex) {
            logger.ErrorException("Error storing certificate %s", ex, name);
            handler.cancel();
        }
    }

    /**
     * Gives classes that hold this activity the same wrapped web view.
     */
    public IWebView getWebView() {
        return webView;
    }

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // Attaching the controller to the activity sends its media and volume keys to
            // MediaService's session.
            MediaControllerCompat.setMediaController(MainActivity.this,
                    new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken()));
        }
    };

    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MediaService.ACTION_SEND_MESSAGE.equals(action)) {
                // A message is run as script exactly as it arrives, while a command is passed as a
                // quoted string argument to onNativeCommand.
                webView.sendJavaScript(intent.getStringExtra("message"));
            } else if (MediaService.ACTION_SEND_COMMAND.equals(action)) {
                sendToPage("onNativeCommand", intent.getStringExtra("command"));
            } else if ("beforePlayVideo".equals(action)) {
                // The media source arrives as JSON and becomes a MediaSourceInfo again through the
                // same serializer.
                MediaSourceInfo mediaSource = jsonSerializer.DeserializeFromString(intent.getStringExtra("mediaSource"), MediaSourceInfo.class);
                SurfaceView surfaceView = findViewById(R.id.videoSurface);
                AspectRatioFrameLayout surfaceFrame = findViewById(R.id.videoSurfaceFrame);
                FrameLayout outerFrame = findViewById(R.id.videoOuterFrame);
                // The video manager is made on the first video; the three views come from
                // activity_main.
                ensureVideoManager().onBeforePlayVideo(surfaceView, surfaceFrame, outerFrame, mediaSource);
            } else if ("videoDestroy".equals(action) && videoManager != null) {
                videoManager.onVideoDestroy();
            }
        }
    };

    /**
     * Calls window[function](args...) in the page when the page defines it.
     */
    private void sendToPage(String function, String... args) {
        // %1$s puts the same function name in both places, so
        // sendToPage("onNativeStartPlayback","s1","i2") builds
        // if(window.onNativeStartPlayback){window.onNativeStartPlayback("s1","i2");}.
        StringBuilder script = new StringBuilder(String.format("if(window.%1$s){window.%1$s(", function));
        for (int i = 0; i < args.length; i++) {
            // JSONObject.quote wraps each argument in quotes and escapes any quotes and
            // backslashes inside it, so the text cannot end the string early; commas go only
            // between arguments.
            script.append(i == 0 ? "" : ",").append(JSONObject.quote(args[i]));
        }
        webView.sendJavaScript(script.append(");}").toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent instead of the one that first started the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // Only these two actions reach the page, and every other action is ignored.
        if (MediaService.ACTION_START_PLAYBACK.equals(intent.getAction())) {
            sendToPage("onNativeStartPlayback", intent.getStringExtra("serverId"), intent.getStringExtra("itemId"));
        } else if ("ACTION_APPSHORTCUT".equals(intent.getAction())) {
            sendToPage("onNativeAppShortcut", intent.getStringExtra("shortcutid"));
        }
    }

    /**
     * Synchronized so that two callers cannot each make a manager: the first call creates it and
     * later calls return the same one, while getVideoManager returns null until then.
     */
    public synchronized VideoManager ensureVideoManager() {
        if (videoManager == null) {
            videoManager = new VideoManager(this, logger);
        }
        return videoManager;
    }

    public VideoManager getVideoManager() {
        return videoManager;
    }

    /**
     * Intents from commandIntent already name MediaService; an intent with no component is pointed
     * at MediaService here.
     */
    public void tryStartService(Intent intent) {
        if (intent.getComponent() == null) {
            intent.setClass(this, MediaService.class);
        }
        startService(intent);
    }

    public boolean getIsPlaybackLocal() {
        return isPlaybackLocal;
    }

    /**
     * Chooses the player that PlaybackManager drives: the local one, or the remote player with
     * the given id. A null id while remote keeps the remote player chosen last.
     */
    @JavascriptInterface
    public void setPlayback(boolean isLocal, String playerId) {
        // The flag is set before the service is told, so getIsPlaybackLocal already returns the
        // new value.
        isPlaybackLocal = isLocal;
        if (!isLocal && playerId != null) {
            remotePlayerId = playerId;
        }
        Intent intent = commandIntent(MediaService.SET_PLAYBACK);
        intent.putExtra("isLocalPlayer", isLocal);
        // Example: setPlayback(false,"p1") and a later setPlayback(false,null) both send "p1",
        // while setPlayback(true,"x") sends "x" and leaves "p1" stored for a later remote call
        // with no id.
        intent.putExtra("playerId", isLocal ? playerId : remotePlayerId);
        tryStartService(intent);
    }

    /**
     * The page reports what its remote player plays, so the media session and notification show it.
     */
    @JavascriptInterface
    public void reportRemotePlayback(String itemId, String title, String artist, String album, String imageUrl,
                                     boolean isPaused, boolean canSeek, int positionMs, int durationMs) {
        // All fields travel in one intent, with position and duration in milliseconds under the
        // keys "position" and "duration".
        Intent intent = commandIntent(MediaService.ACTION_REPORT);
        intent.putExtra("itemId", itemId);
        intent.putExtra("title", title);
        intent.putExtra("artist", artist);
        intent.putExtra("album", album);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("isPaused", isPaused);
        intent.putExtra("canSeek", canSeek);
        intent.putExtra("position", positionMs);
        intent.putExtra("duration", durationMs);
        tryStartService(intent);
    }

    @JavascriptInterface
    public void reportRemotePlaybackStopped() {
        tryStartService(commandIntent(MediaService.ACTION_REPORT_REMOTE_PLAYBACK_STOPPED));
    }

    private Intent commandIntent(String command) {
        // Every command uses the one ACTION_CMD action, and the CMD_NAME extra tells MediaService
        // which command it is.
        return new Intent(this, MediaService.class)
                .setAction(MediaService.ACTION_CMD)
                .putExtra(MediaService.CMD_NAME, command);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The web view and Chromecast resume every time, but the video manager resumes only once a
        // video has created it.
        webView.onResume();
        chromecast.onResume();
        if (videoManager != null) {
            videoManager.onAppResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoManager != null) {
            videoManager.onAppPause(false);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Called only for the configuration changes the manifest lets this activity handle itself,
        // without being recreated.
        super.onConfigurationChanged(newConfig);
        if (videoManager != null) {
            videoManager.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == DOWNLOAD_PERMISSION_REQUEST) {
            // Only the first result is checked, and an empty result, as when the prompt is
            // interrupted, counts as denied.
            downloadHandler.onPermissionResult(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receivers go first, so no broadcast arrives while the objects below are being
        // released.
        broadcastManager.unregisterReceiver(pageReceiver);
        broadcastManager.unregisterReceiver(recommendationManager);
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
        if (videoManager != null) {
            videoManager.release();
        }
        downloadHandler.release();
        chromecast.onDestroy();
        // The web view is destroyed last, after the objects that use it, and before
        // super.onDestroy.
        webView.destroy();
        super.onDestroy();
    }
}

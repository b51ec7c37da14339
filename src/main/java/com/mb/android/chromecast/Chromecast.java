/*
 * Bridges a WebView's JavaScript to the Google Cast sender framework. The page calls the
 * @JavascriptInterface methods to list receivers, pick one by route id, end the session, and drive
 * volume, mute and custom messages, which are delegated to ChromecastPlaybackController.
 * MediaRouter callbacks keep the devices map of route id to name up to date. Session lifecycle
 * events come in through ChromecastSessionManagerListener. Results go back to the page as script
 * strings through ISendJavaScript. If initialize fails, every field it sets stays null.
 */
package com.mb.android.chromecast;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.mb.android.model.logging.ILogger;
import com.mb.android.webviews.ISendJavaScript;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class Chromecast extends MediaRouter.Callback implements Cast.MessageReceivedCallback {

    private final ISendJavaScript jsContext;
    private final Activity activity;
    private final ILogger logger;
    private SessionManager mSessionManager;
    // Custom message namespace shared with the receiver. Incoming messages are registered on it in
    // onConnectedToSession, and ChromecastPlaybackController sends outgoing messages on it.
    static final String NAMESPACE = "urn:x-cast:com.connectsdk";
    // Set once a start or a failure has been reported to JavaScript, so later start or resume
    // events are not reported again. startSession clears it for the next attempt.
    private volatile boolean reportedSessionStartResult = false;
    private ChromecastSessionManagerListener mSessionManagerListener;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private ChromecastPlaybackController playbackController;
    // Maps route id to display name. It is written by MediaRouter callbacks on the UI thread and
    // read by getDevices on the JavaScript bridge thread, so every access locks the map itself.
    private final HashMap<String, String> devices = new HashMap<>();

    public Chromecast(Activity activity, ISendJavaScript jsContext, ILogger logger) {
        this.activity = activity;
        this.jsContext = jsContext;
        this.logger = logger;
        initialize();
    }

    private void log(String value) {
        getLogger().Info(value);
    }

    private ILogger getLogger() {
        return logger;
    }

    // Uses the application context so the shared instance does not hold on to the activity. Any
    // failure is rethrown as ClassNotFoundException, which callers treat as Cast being
    // unavailable.
    public static CastContext getCastContext(Context context) throws ClassNotFoundException {
        try {
            return CastContext.getSharedInstance(context.getApplicationContext());
        } catch (Exception e) {
            throw new ClassNotFoundException("Failed to load com.google.android.gms.cast");
        }
    }

    // Sets up session tracking first and route discovery second. If any step throws, the remaining
    // steps are skipped and their fields stay null. The null checks in the volume methods and in
    // refreshRoutesInternal rely on this.
    public void initialize() {

        try {

            CastContext castContext = getCastContext(activity);

            mSessionManager = castContext.getSessionManager();
            playbackController = new ChromecastPlaybackController(mSessionManager, logger);
            mSessionManagerListener = new ChromecastSessionManagerListener();
            // The listener must hold this instance before it is added, because it drops events
            // while its callback is null.
            mSessionManagerListener.registerCallbacks(this);
            mSessionManager.addSessionManagerListener(mSessionManagerListener);

            mMediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
            mMediaRouteSelector = castContext.getMergedSelector();

            // An active scan makes MediaRouter keep searching for receivers while this callback is
            // registered, so the route add and remove callbacks keep firing.
            mMediaRouter.addCallback(mMediaRouteSelector, this, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        } catch (Exception e){
            this.logger.Error("Cast Sender API not available on this device.");
        }
    }

    // Takes this object off the app-wide session manager and MediaRouter, which would otherwise
    // keep the destroyed activity and the active scan alive. Does nothing when initialize failed.
    public void onDestroy() {
        if (mSessionManager != null)
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
        if (mMediaRouter != null)
            mMediaRouter.removeCallback(this);
    }

    // Rebuilds the device list from the routes MediaRouter knows now, which drops entries lost
    // while paused. It runs on the caller's thread, unlike refreshRoutes.
    public void onResume() {
        refreshRoutesInternal();
    }

    // selectRoute only posts its work to the UI thread, and that work may report the session at
    // once, so the flag is cleared first. The outcome arrives later as a sessionStarted or
    // failToStartSession event.
    @JavascriptInterface
    public void startSession(final String id) {
        reportedSessionStartResult = false;
        selectRoute(id);
    }

    @JavascriptInterface
    public void endSession() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without Cast there is no session to end.
                if (mSessionManager != null)
                    mSessionManager.endCurrentSession(true);
            }
        });
    }

    // Returns true at once, whatever happens. If a connected session already uses the route with
    // this id, it is reported as started without selecting the route again. An id that matches no
    // known route does nothing and sends no event.
    public boolean selectRoute(final String id) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without Cast no route can be selected.
                if (mSessionManager == null)
                    return;
                final CastSession castSession = mSessionManager.getCurrentCastSession();

                if (castSession != null && castSession.isConnected()) {

                    MediaRouter.RouteInfo selectedRoute = mMediaRouter.getSelectedRoute();
                    if (selectedRoute.getId().equals(id)) {
                        onConnectedToSession(castSession, castSession.getSessionId());
                        return;
                    }
                }

                MediaRouter.RouteInfo routeToSelect = null;

                for (MediaRouter.RouteInfo route: mMediaRouter.getRoutes()) {

                    if (route.getId().equals(id)) {
                        routeToSelect = route;
                        break;
                    }
                }

                if (routeToSelect != null) {
                    mMediaRouter.selectRoute(routeToSelect);
                }
            }
        });

        return true;
    }

    // The level uses a 0 to 100 scale, which the controller clamps and converts. This method and
    // the ones below do nothing when initialize failed.
    @JavascriptInterface
    public void setReceiverVolumeLevel(final double newLevel) {
        if (playbackController != null)
            playbackController.setReceiverVolume(newLevel);
    }

    @JavascriptInterface
    public void receiverVolumeUp() {
        if (playbackController != null)
            playbackController.volumeUp();
    }

    @JavascriptInterface
    public void receiverVolumeDown() {
        if (playbackController != null)
            playbackController.volumeDown();
    }

    @JavascriptInterface
    public void setReceiverMuted(final boolean isMuted) {
        if (playbackController != null)
            playbackController.setReceiverMuted(isMuted);
    }

    @JavascriptInterface
    public void toggleRecieverMuted() {
        if (playbackController != null)
            playbackController.toggleReceiverMuted();
    }

    @JavascriptInterface
    public void sendMessage(final String value) {
        if (playbackController != null)
            playbackController.sendMessage(value);
    }

    // Returns a JSON array such as [{"name":"Living Room","id":"abc"}], in HashMap order, or []
    // when no receivers are known.
    @JavascriptInterface
    public String getDevices() {

        synchronized (devices) {

            JSONArray array = new JSONArray();

            for (String id : devices.keySet()) {

                JSONObject device = new JSONObject();

                try {
                    device.put("name", devices.get(id));
                    device.put("id", id);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                array.put(device);
            }

            return array.toString();
        }
    }

    // JavaScript interface calls arrive off the UI thread, so the refresh is posted to the UI
    // thread before MediaRouter's routes are read.
    @JavascriptInterface
    public void refreshRoutes() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshRoutesInternal();
            }
        });
    }

    // Clears and refills the map under one lock, so getDevices never sees a half-built list. Only
    // routes matching the merged Cast selector are kept. Does nothing when MediaRouter was never
    // set up.
    public void refreshRoutesInternal() {

        MediaRouter mediaRouter = mMediaRouter;
        if (mediaRouter == null) {
            return;
        }

        List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();

        synchronized (devices) {
            logger.Info("Refreshing route list");
            devices.clear();

            for (MediaRouter.RouteInfo route : routes) {

                if (isValidCastRoute(route)) {
                    logger.Info("MediaRoute added %s %s", route.getId(), route.getName());
                    devices.put(route.getId(), route.getName());
                }
            }
        }
    }

    // Reached from session start and resume events, and from selectRoute when it reuses a session.
    // Only the first call after startSession acts: it attaches this object to receive receiver
    // messages and tells JavaScript the session started.
    protected void onConnectedToSession(Session session, String sessionId) {

        if (!reportedSessionStartResult) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    CastSession castSession = mSessionManager.getCurrentCastSession();

                    if (castSession != null) {

                        try {
                            // Looks up the current session again rather than using the parameter,
                            // so the channel is attached to whichever session is current when the
                            // runnable runs.
                            castSession.setMessageReceivedCallbacks(NAMESPACE, Chromecast.this);

                        } catch (IOException e) {
                            log("Unable to set up messaging channel with cast session");
                        }
                    }
                }
            });

            // Tell the client that the session has started successfully
            sendJavascript("Chromecast.onSessionEvent('sessionStarted');");

            reportedSessionStartResult = true;
        }
    }

    // Marking the result as reported stops a later start event in the same attempt from also
    // sending sessionStarted.
    protected void onConnectToSessionFailed(Session session, int error) {

        // Tell the client that the session failed to start
        sendJavascript("Chromecast.onSessionEvent('failToStartSession');");

        reportedSessionStartResult = true;
    }

    // Only reached for sessions that ended with a nonzero error code; a normal end sends nothing.
    protected void onSessionEndedWithError(Session session, int error) {

        sendJavascript("Chromecast.onDisconnectWithError();");
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {

    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {

    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {

        logger.Info("MediaRoute added %s %s", route.getId(), route.getName());

        synchronized (devices) {
            devices.put(route.getId(), route.getName());
        }
    }

    // A changed route is stored the same way as a new one, so a renamed receiver replaces its old
    // name under the same id.
    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        onRouteAdded(router, route);
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {

        synchronized (devices) {
            devices.remove(route.getId());
        }

        logger.Info("MediaRoute removed %s %s", route.getId(), route.getName());

        // The script does nothing when the page has no Chromecast object. The removed route's name
        // and id are passed as an object literal.
        sendJavascript("if(window.Chromecast){Chromecast.deviceRemoved(" + routeToJSON(route) + ");}");
    }

    // The selector from the Cast context excludes routes that are not Cast receivers, such as the
    // local default route.
    private boolean isValidCastRoute(MediaRouter.RouteInfo route) {
        return route.matchesSelector(mMediaRouteSelector);
    }

    private JSONObject routeToJSON(MediaRouter.RouteInfo route) {

        JSONObject device = new JSONObject();
        try {
            device.put("name", route.getName());
            device.put("id", route.getId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return device;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        sendJavascript("if(window.Chromecast){Chromecast.onMessageReceived(" + toJavascriptValue(message) + ");}");
    }

    // Turns a receiver message into JavaScript source. Objects, arrays, numbers, booleans and null
    // pass through as JSON text, so {"a":1} stays {"a":1}. Anything else, such as the text hello,
    // becomes the quoted and escaped literal "hello".
    private static String toJavascriptValue(String message) {
        if (message == null) {
            return "null";
        }
        try {
            Object value = new JSONTokener(message).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray
                    || value instanceof Number || value instanceof Boolean || value == JSONObject.NULL) {
                return value.toString();
            }
        } catch (JSONException e) {
            // not JSON, passed on as a string
        }
        return JSONObject.quote(message);
    }

    private void sendJavascript(final String script) {
        if (jsContext != null) {
            jsContext.sendJavaScript(script);
        }
    }
}

/*
 * Runs media playback as a media browser service that owns one MediaSessionCompat, wires its
 * transport callbacks to a PlaybackManager built over a QueueManager, a MediaSource and a local
 * player, and answers browse and search requests from package-validated clients. Most control
 * arrives as started-service intents with ACTION_CMD and a CMD_NAME extra, which onStartCommand
 * routes to PlaybackManager methods; any other intent goes to the media-button handler.
 * PlaybackManager reports back through the PlaybackServiceCallback methods, which push state,
 * shuffle mode and notifications onto the session and start or stop the service. Messages for the
 * UI leave as in-process local broadcasts through the UIMessenger field. onCreate builds the
 * session, players and two broadcast receivers, and onDestroy unregisters and releases them.
 */
package com.mb.android.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.common.GoogleApiAvailability;
import com.mb.android.MainActivity;
import com.mb.android.MainApp;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.logging.AppLogger;
import com.mb.android.media.Display.Display;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaService extends MediaBrowserServiceCompat implements PlaybackManager.PlaybackServiceCallback {

    // Intent Actions
    public static final String ACTION_CMD = "com.example.android.uamp.ACTION_CMD";
    /**
     * Despite the ACTION_ prefix, this constant and the next are matched against the CMD_NAME
     * extra of an ACTION_CMD intent in onStartCommand, not against the intent action.
     */
    public static final String ACTION_REPORT = "com.example.android.uamp.ACTION_REPORT";
    public static final String ACTION_REPORT_REMOTE_PLAYBACK_STOPPED =
            "com.example.android.uamp.ACTION_REPORT_REMOTE_PLAYBACK_STOPPED";
    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";
    /**
     * Extra key holding the command name; onStartCommand reads it only when the intent action is
     * ACTION_CMD.
     */
    public static final String CMD_NAME = "CMD_NAME";
    public static final String CMD_PAUSE = "CMD_PAUSE";
    public static final String CMD_STOP_CASTING = "CMD_STOP_CASTING";

    /**
     * Callers rejected by onGetRoot receive MEDIA_ID_EMPTY_ROOT, and onLoadChildren answers that
     * id with an empty list without touching the browse tree; accepted callers receive
     * MEDIA_ID_ROOT.
     */
    public static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
    public static final String MEDIA_ID_ROOT = "__ROOT__";
    public static final String MEDIA_ID_LIBRARY = "__MEDIA_ID_LIBRARY__";
    public static final String MEDIA_ID_PLAYLIST = "__MEDIA_ID_PLAYLIST__";
    public static final String MEDIA_ID_SUGGESTIONS = "__MEDIA_ID_SUGGESTIONS__";

    // Custom actions OUT from MediaService
    public static final String ACTION_SEND_MESSAGE = "com.mb.android.ACTION_SEND_MESSAGE";
    public static final String ACTION_SEND_COMMAND = "com.mb.android.ACTION_SEND_COMMAND";

    // Custom actions IN to MediaService
    public static final String ACTION_START_PLAYBACK = "com.mb.android.ACTION_START_PLAYBACK";
    /**
     * Key of a request id that onStartCommand exchanges for a stored audio playback request in the
     * playAudioPlaylist command.
     */
    public static final String EXTRA_AUDIO_REQUEST_ID = "com.mb.android.EXTRA_AUDIO_REQUEST_ID";
    public static final String EXTRA_PLAYER_ID = "com.mb.android.EXTRA_PLAYER_ID";
    /**
     * Sleep timer command; its mode and end time travel as JSON strings in the two extras below
     * and are deserialized with the Gson serializer.
     */
    public static final String CMD_SET_SLEEP_TIMER = "com.mb.android.CMD_SET_SLEEP_TIMER";
    public static final String EXTRA_SLEEP_TIMER_MODE = "com.mb.android.EXTRA_SLEEP_TIMER_MODE";
    public static final String EXTRA_SLEEP_TIMER_END_TIME = "com.mb.android.EXTRA_SLEEP_TIMER_END_TIME";
    /**
     * Command names from here down are compared with equalsIgnoreCase, so senders may use any
     * letter case for them.
     */
    public static final String ATTACH_SURFACE = "ATTACH_SURFACE";
    public static final String DETACH_SURFACE = "DETACH_SURFACE";
    public static final String HANDLE_CONFIGURATION_CHANGED = "HANDLE_CONFIGURATION_CHANGED";
    public static final String SET_PLAYBACK = "SET_PLAYBACK";
    public static final String SET_VIDEO_ENABLED = "SET_VIDEO_ENABLED";
    public static final String HANDLE_APP_PAUSE = "HANDLE_APP_PAUSE";
    public static final String HANDLE_SURFACE_CHANGED = "HANDLE_SURFACE_CHANGED";
    public static final String HANDLE_DISPLAY_MODE_CHANGED = "HANDLE_DISPLAY_MODE_CHANGED";

    private ILogger logger;
    private MediaNotificationManager mMediaNotificationManager;
    private MediaSource mediaSource;
    private BroadcastReceiver mCarConnectionReceiver;
    private BroadcastReceiver mMediaNotificationReceiver;

    private MediaSessionCompat mSession;
    /**
     * Refreshed from the car UI mode in onCreate and onPlaybackStart, and from the car connection
     * broadcast, which also forwards it to PlaybackManager.
     */
    private boolean mIsConnectedToCar;
    private MediaRouter mMediaRouter;
    private BrowseTree browseTree;
    private ConnectionManager connectionManager;
    private IJsonSerializer jsonSerializer;
    private PackageValidator mPackageValidator;

    /**
     * Filled with car and wear slot reservation flags in onCreate, then handed to the session as
     * its extras.
     */
    private Bundle mSessionExtras;
    private PlaybackManager mPlaybackManager;

    /**
     * Order matters here: the session is created and its token set before the notification manager
     * is built, and updatePlaybackState runs only after mPlaybackManager exists. The messenger
     * field is initialized during construction, before onCreate, so it is already non-null when
     * passed to the players.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The cast requires the application object to be MainApp; any other Application class
        // would throw ClassCastException here.
        connectionManager = ((MainApp)getApplication().getApplicationContext()).getConnectionManager();

        logger = AppLogger.getLogger(getApplicationContext());
        jsonSerializer = new GsonJsonSerializer();

        logger.Info("MediaService.onCreate");

        mediaSource = new MediaSource(this, logger);
        browseTree = new BrowseTree(this, logger, mediaSource);
        mPackageValidator = new PackageValidator(this);

        // The listener reads mSession when it fires rather than when it is built; mSession is
        // assigned further down in this method.
        QueueManager queueManager = new QueueManager(new QueueManager.MetadataUpdateListener() {


            // Exceptions from setMetadata are logged and swallowed so a bad metadata update cannot
            // crash the queue code that called the listener.
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                try {
                    logger.Info("QueueManager.MetadataUpdateListener.onMetadataChanged");
                    mSession.setMetadata(metadata);
                } catch (Exception ex) {
                    logger.ErrorException("Error in MediaSession.setMetadata", ex);
                }
            }

            // A null title leaves the session's previous queue title in place; only the queue
            // itself is always replaced.
            @Override
            public void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue) {

                logger.Info("QueueManager.MetadataUpdateListener.onQueueUpdated");

                mSession.setQueue(newQueue);
                if (title != null) {
                    mSession.setQueueTitle(title);
                }
            }
        }, jsonSerializer, logger);


        mIsConnectedToCar = CarHelper.isCarUiMode(this);

        // Start a new MediaSession

        LocalPlaybackExoPlayer localPlayback = new LocalPlaybackExoPlayer(getApplicationContext(), logger, messenger);
        // The same local player and messenger go to PlaybackManager, which becomes the session
        // callback a few lines below and reports back through this service's
        // PlaybackServiceCallback methods.
        mPlaybackManager = new PlaybackManager(this, getResources(), queueManager, mediaSource, localPlayback, messenger, logger);
        logger.Info("MediaService starting a new MediaSession");
        mSession = new MediaSessionCompat(this, "MediaService");
        // Publishing the token lets bound MediaBrowser clients obtain a controller for this
        // session.
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(mPlaybackManager.getMediaSessionCallback());
        // Lets the session receive media button events and transport control commands from
        // controllers.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The session stays active until onPlaybackStop deactivates it; onPlaybackStart
        // reactivates it.
        mSession.setActive(true);

        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);

        int REQUEST_CODE = 99;
        // Android 12 and later require an explicit mutability flag; FLAG_UPDATE_CURRENT reuses an
        // existing PendingIntent with the same request code and replaces its extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(context, REQUEST_CODE, intent, flags);

        mSession.setSessionActivity(pi);

        mSessionExtras = new Bundle();

        logger.Info("MediaService setting up CarHelper and WearHelper");
        // The slot reservation flags are written into mSessionExtras first; setExtras below
        // publishes the filled bundle.
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);
        WearHelper.setSlotReservationFlags(mSessionExtras, true, true);
        WearHelper.setUseBackgroundFromTheme(mSessionExtras, true);
        mSession.setExtras(mSessionExtras);

        mPlaybackManager.setIsCarPlay(CarHelper.isCarUiMode(this));

        logger.Info("MediaService calling updatePlaybackState");
        // Publishes an initial STATE_NONE with no error message so controllers see a defined state
        // before any playback begins.
        updatePlaybackState(PlaybackStateCompat.STATE_NONE, null);

        logger.Info("MediaService creating MediaNotificationManager");

        // A RemoteException while building the notification manager is rethrown as
        // IllegalStateException, so service creation fails instead of continuing without
        // notifications.
        try {
            mMediaNotificationManager = new MediaNotificationManager(this, logger);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        logger.Info("MediaService getting MediaRouter");
        mMediaRouter = androidx.mediarouter.media.MediaRouter.getInstance(getApplicationContext());

        // Both receivers are registered last, once mPlaybackManager and the session exist, because
        // their handlers call into them.
        registerCarConnectionReceiver();
        registerMediaNotificationReceiver();
    }

    /**
     * START_STICKY makes the system recreate the service after it is killed, possibly with a null
     * intent, which is why the intent is null-checked first. Command strings are compared in a
     * fixed if-else order; the first match wins, and every ACTION_CMD intent, matched or not,
     * still reaches the startForeground check at the end.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        if (startIntent != null) {
            String action = startIntent.getAction();
            String command = startIntent.getStringExtra(CMD_NAME);

            // Only ACTION_CMD intents are dispatched by command name; every other action is
            // treated as a media button intent in the else branch below.
            if (ACTION_CMD.equals(action)) {
                if (CMD_PAUSE.equals(command)) {
                    handlePauseRequest();
                } else if (CMD_STOP_CASTING.equals(command)) {
                    // Nothing to do for this command
                } else if (SET_PLAYBACK.equals(command)) {
                    boolean isLocalPlayer = startIntent.getBooleanExtra("isLocalPlayer", true);

                    String playerId = startIntent.getStringExtra("playerId");

                    // The extra means the opposite of the first argument: isLocalPlayer=true
                    // passes false. A missing extra counts as local, so the default call is
                    // setPlayback(false, null, session) when no player id is given either.
                    this.mPlaybackManager.setPlayback(!isLocalPlayer, playerId, this.mSession);

                } else if (ACTION_REPORT_REMOTE_PLAYBACK_STOPPED.equals(command)) {
                    // Reports that remote playback has stopped; no service state changes here.
                    this.mPlaybackManager.reportRemotePlaybackStopped();

                } else if (ACTION_REPORT.equals(command)) {
                    // After PlaybackManager records the remote playback, onPlaybackStart
                    // reactivates the session and issues startService so the service keeps
                    // running.
                    this.mPlaybackManager.reportRemotePlayback(startIntent);
                    onPlaybackStart();

                } else if (command == null) {
                    // No command name, so only the startForeground flag below applies.
                } else if (SET_VIDEO_ENABLED.equalsIgnoreCase(command))
                {
                    // Reached only with a non-null command, since the null branch above must stay
                    // ahead of the command.equalsIgnoreCase calls below, which would otherwise
                    // throw. With checkHasVideo false (the default) the enabled flag is always
                    // applied; with it true, only when PlaybackManager reports Video media. A
                    // missing enabled extra means true.
                    boolean checkHasVideo = startIntent.getBooleanExtra("checkHasVideo", false);

                    if (!checkHasVideo || this.mPlaybackManager.hasMedia("Video"))
                    {
                        this.mPlaybackManager.setVideoOutputEnabled(startIntent.getBooleanExtra("enabled", true));
                    }
                }
                else if (command.equalsIgnoreCase(ATTACH_SURFACE))
                {
                    Surface surface = startIntent.getParcelableExtra("surface");
                    this.mPlaybackManager.attachSurface(surface);
                }
                else if (command.equalsIgnoreCase(HANDLE_CONFIGURATION_CHANGED))
                {
                    this.mPlaybackManager.onConfigurationChanged();
                }
                else if (command.equalsIgnoreCase(DETACH_SURFACE))
                {
                    this.mPlaybackManager.detachSurface();
                }
                else if (command.equalsIgnoreCase("destroyPlayer"))
                {
                    // This command reads the player id through EXTRA_PLAYER_ID, while SET_PLAYBACK
                    // above uses the plain "playerId" key, so senders must use the matching key
                    // for each.
                    String playerId = startIntent.getStringExtra(EXTRA_PLAYER_ID);
                    this.mPlaybackManager.destroyPlayer(playerId);
                }
                else if (command.equalsIgnoreCase(HANDLE_APP_PAUSE))
                {
                    // Without the extra, continuePlayback is false.
                    boolean continuePlayback = startIntent.getBooleanExtra("continuePlayback", false);
                    this.mPlaybackManager.handleAppPause(continuePlayback);
                }
                else if (command.equalsIgnoreCase("playMedia"))
                {
                    this.mPlaybackManager.playFromExtrasBundle(startIntent.getExtras());
                }
                else if (command.equalsIgnoreCase("playAudioPlaylist"))
                {
                    // The item list and media source JSON come from the in-memory request store
                    // rather than the intent; a null result, which the log describes as missing or
                    // expired, is logged and nothing plays.
                    String requestId = startIntent.getStringExtra(EXTRA_AUDIO_REQUEST_ID);
                    AudioPlaybackRequestStore.Request storedRequest = AudioPlaybackRequestStore.INSTANCE.take(requestId);

                    if (storedRequest == null)
                    {
                        logger.Info("Skipping audio playback: request is missing or expired");
                    }
                    else
                    {
                        // The intent's own extras are reused as the playback bundle: the request
                        // id is dropped and the stored media source JSON added under
                        // "mediaSource"; startIndex defaults to 0, so a missing index starts at
                        // the first item.
                        Bundle playbackExtras = startIntent.getExtras();
                        playbackExtras.remove(EXTRA_AUDIO_REQUEST_ID);
                        playbackExtras.putString("mediaSource", storedRequest.mediaSourceJson);

                        int itemIndex = startIntent.getIntExtra("startIndex", 0);

                        this.mPlaybackManager.playMediaPlaylist(storedRequest.itemsJson, itemIndex, playbackExtras);
                    }
                }
                else if (command.equalsIgnoreCase("setVideoAspectRatio"))
                {
                    this.mPlaybackManager.setVideoAspectRatio(startIntent.getStringExtra("value"));
                }
                else if (command.equalsIgnoreCase("setAudioStreamIndex"))
                {
                    // -1 is passed when the index extra is missing, both here and for the subtitle
                    // stream below.
                    this.mPlaybackManager.setAudioStreamIndex(startIntent.getIntExtra("index", -1));
                }
                else if (command.equalsIgnoreCase("setSubtitleStreamIndex"))
                {
                    this.mPlaybackManager.setSubtitleStreamIndex(startIntent.getIntExtra("index", -1));
                }
                else if (command.equalsIgnoreCase("com.emby.playpause"))
                {
                    this.mPlaybackManager.handlePlayPauseRequest();
                }
                else if (command.equalsIgnoreCase(HANDLE_SURFACE_CHANGED))
                {
                    // Each dimension falls back to -1 when its extra is absent, so a partial
                    // intent still calls surfaceChanged with placeholders.
                    this.mPlaybackManager.surfaceChanged(
                            startIntent.getIntExtra("format", -1),
                            startIntent.getIntExtra("width", -1),
                            startIntent.getIntExtra("height", -1));
                }
                else if (command.equalsIgnoreCase(HANDLE_DISPLAY_MODE_CHANGED))
                {
                    // API 33 (TIRAMISU) added the type-safe getParcelableExtra(name, Class); older
                    // versions need the untyped overload and a cast to Display.Mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    {
                        this.mPlaybackManager.displayModeChanged(
                                startIntent.getParcelableExtra("mode", Display.Mode.class));
                    }
                    else
                    {
                        this.mPlaybackManager.displayModeChanged(
                                (Display.Mode) startIntent.getParcelableExtra("mode"));
                    }
                }
                else if (command.equalsIgnoreCase("com.emby.next"))
                {
                    this.mPlaybackManager.skipToNext();
                }
                else if (command.equalsIgnoreCase("com.emby.prev"))
                {
                    this.mPlaybackManager.skipToPrevious();
                }
                else if (command.equalsIgnoreCase("playAtIndex"))
                {
                    // A missing index jumps to item 0.
                    this.mPlaybackManager.skipToIndex(startIntent.getIntExtra("index", 0));
                }
                else if (command.equalsIgnoreCase("movePlaylistItem"))
                {
                    // Both indices default to 0, so an intent with neither extra asks to move item
                    // 0 to position 0.
                    int from = startIntent.getIntExtra("oldIndex", 0);
                    int to = startIntent.getIntExtra("newIndex", 0);
                    this.mPlaybackManager.movePlaylistItem(from, to);
                }
                else if (command.equalsIgnoreCase("removePlaylistItem"))
                {
                    // A missing index is passed as -1.
                    int index = startIntent.getIntExtra("index", -1);
                    this.mPlaybackManager.removePlaylistItem(index);
                }
                else if (command.equalsIgnoreCase("queueItems"))
                {
                    String items = startIntent.getStringExtra("items");
                    // queueNext defaults to false when absent.
                    boolean queueNext = startIntent.getBooleanExtra("queueNext", false);
                    this.mPlaybackManager.queueItems(items, queueNext);
                }
                else if (command.equalsIgnoreCase("setRepeatMode"))
                {
                    String mode = startIntent.getStringExtra("mode");
                    this.mPlaybackManager.setRepeatMode(mode);
                }
                else if (command.equalsIgnoreCase("setShuffle"))
                {
                    boolean shuffle = startIntent.getBooleanExtra("shuffle", false);
                    this.mPlaybackManager.setShuffleOn(shuffle);
                }
                else if (command.equalsIgnoreCase("setPlaybackRate"))
                {
                    // A missing rate extra is passed as 0.
                    float rate = startIntent.getFloatExtra("rate", 0);
                    this.mPlaybackManager.setPlaybackRate(rate);
                }
                else if (command.equalsIgnoreCase("setSubtitleOffset"))
                {
                    // Missing offset extras default to 0 here and in the two branches below;
                    // seekRelative reads its value from "offsetMs", not "offset".
                    long offset = startIntent.getLongExtra("offset", 0);
                    this.mPlaybackManager.setSubtitleOffset(offset);
                }
                else if (command.equalsIgnoreCase("incrementSubtitleOffset"))
                {
                    long offset = startIntent.getLongExtra("offset", 0);
                    this.mPlaybackManager.incrementSubtitleOffset(offset);
                }
                else if (command.equalsIgnoreCase("seekRelative"))
                {
                    long offset = startIntent.getLongExtra("offsetMs", 0);
                    this.mPlaybackManager.seekRelative(offset);
                }
                else if (CMD_SET_SLEEP_TIMER.equalsIgnoreCase(command))
                {
                    // Either string may be null when its extra is absent; any exception from
                    // deserializing or building the state is logged, and in that case
                    // setSleepTimer is never called.
                    String modeJson = startIntent.getStringExtra(EXTRA_SLEEP_TIMER_MODE);
                    String endTimeJson = startIntent.getStringExtra(EXTRA_SLEEP_TIMER_END_TIME);

                    try
                    {
                        SleepTimerMode mode = jsonSerializer.DeserializeFromString(modeJson, SleepTimerMode.class);
                        Date endTime = jsonSerializer.DeserializeFromString(endTimeJson, Date.class);
                        SleepTimerState state = new SleepTimerState(mode, endTime);

                        mPlaybackManager.setSleepTimer(state);
                    }
                    catch (Exception ex)
                    {
                        logger.ErrorException("Failed to set Sleep Timer", ex);
                    }
                }

                // Checked for every ACTION_CMD intent regardless of which command matched,
                // including intents with no command name.
                boolean startForeground = startIntent.getBooleanExtra("startForeground", false);
                if (startForeground) {
                    // Force starting a foreground service so we wont get killed once the app is closed
                    mMediaNotificationManager.startNotification(true);
                }
            } else {
                // Non-command intents, such as media button events, are turned into session
                // callback calls on mSession.
                MediaButtonReceiver.handleIntent(mSession, startIntent);
            }
        }

        return START_STICKY;
    }

    /**
     * Each wrapper below catches and logs any exception from PlaybackManager so a playback failure
     * cannot crash the service.
     */
    private void handlePauseRequest() {
        try {
            mPlaybackManager.handlePauseRequest();
        } catch (Exception ex) {
            logger.ErrorException("Error in playbackManager.handlePauseRequest", ex);
        }
    }

    /**
     * onDestroy passes manualStop=false and the stop broadcast receiver passes true; the second
     * argument to PlaybackManager is always true from this service.
     */
    private void handleStopRequest(boolean manualStop) {
        logger.Info("MediaService.handleStopRequest");
        try {
            mPlaybackManager.handleStopRequest(manualStop, true);
        } catch (Exception ex) {
            logger.ErrorException("Error in playbackManager.handleStopRequest", ex);
        }
    }

    /**
     * Updates playback state using the PlaybackManager.
     *
     * @param playbackState a PlaybackState.STATE_* value
     * @param error         optional explanation for a PlaybackState.STATE_ERROR
     */
    private void updatePlaybackState(final int playbackState, String error) {
        // Exceptions are logged and swallowed, so in onCreate a failing initial state update does
        // not abort service creation.
        try {
            mPlaybackManager.updatePlaybackState(playbackState, error);
        } catch (Exception ex) {
            logger.ErrorException("Error in playbackManager.updatePlaybackState", ex);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no stop or car broadcast arrives during teardown; each
     * later step is wrapped on its own so one failure does not skip the rest, and super.onDestroy
     * runs after the session and browse tree are released.
     */
    @Override
    public void onDestroy() {

        logger.Info("MediaService.onDestroy");

        unregisterCarConnectionReceiver();
        unregisterMediaNotificationReceiver();

        try {
            // An automatic stop (manualStop=false), unlike the user stop broadcast, which passes
            // true.
            handleStopRequest(false);
        } catch (Exception ex) {
            logger.ErrorException("Error in handleStopRequest", ex);
        }

        try {
            mMediaNotificationManager.stopNotification();
        } catch (Exception ex) {
            logger.ErrorException("Error in stopNotification", ex);
        }

        try {
            // Releasing the session invalidates the token published in onCreate, so connected
            // controllers lose it.
            mSession.release();
        } catch (Exception ex) {
            logger.ErrorException("Error releasing media session", ex);
        }

        browseTree.release();

        super.onDestroy();
        logger.Info("MediaService.onDestroy complete");
    }

    /**
     * Rejected callers get MEDIA_ID_EMPTY_ROOT with no extras; the CarHelper and WearHelper checks
     * for accepted callers run only for their results, which are not used here.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        logger.Info("MediaService.onGetRoot");

        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // Return an 'empty' root
            return new BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        } else {
            CarHelper.isValidCarPackage(clientPackageName);

            WearHelper.isValidWearCompanionPackage(clientPackageName);

            // Extras that inform the media browser client about this service's capabilities.
            Bundle extras = new Bundle();
            // These hints tell browsing clients that the service supports tabs, content styles and
            // search, and that browsable children should be drawn as grid items and playable ones
            // as list items.
            extras.putBoolean("android.media.browse.AUTO_TABS_OPT_IN_HINT", true);
            extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
            extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
            return new BrowserRoot(MEDIA_ID_ROOT, extras);
        }
    }

    /**
     * The media browser framework requires result.detach() before this method returns whenever the
     * result is sent later; sending after returning without detaching, or detaching after sending,
     * throws IllegalStateException.
     */
    @Override
    public void onLoadChildren(final String parentMediaId, final Result<List<MediaBrowserCompat.MediaItem>> result) {

        logger.Info("MediaService.OnLoadChildren: parentMediaId=%s", parentMediaId);

        if (MEDIA_ID_EMPTY_ROOT.equals(parentMediaId)) {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {

            // Tracks whether results were sent before getChildren returned
            final AtomicBoolean resultsSent = new AtomicBoolean(false);

            // If getChildren answers synchronously, the callback sets resultsSent before the check
            // below, so detach is skipped; if it answers later, detach runs first and the
            // callback's sendResult completes the detached result.
            browseTree.getChildren(parentMediaId, new Response<List<MediaBrowserCompat.MediaItem>>() {
                @Override
                public void onResponse(List<MediaBrowserCompat.MediaItem> response) {

                    // Set before sending so a synchronous reply is visible to the detach check
                    // after getChildren returns.
                    resultsSent.set(true);

                    result.sendResult(response);
                }

                @Override
                public void onError(Exception ex) {

                    // On error an empty list is sent instead of nothing; an IllegalStateException
                    // from a result that was already sent is ignored.
                    resultsSent.set(true);
                    try {
                        // Return an empty list so the client does not wait forever
                        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
                    } catch (IllegalStateException e) {
                        // Results already being sent
                    }
                }
            });

            // Set a flag to send results later
            if (!resultsSent.get()) {
                // Only reached for replies still pending, which lets the later callback deliver
                // the result.
                result.detach();
            }
        }
    }

    /**
     * Uses the same synchronous-or-detach pattern as onLoadChildren; both the empty-results case
     * and errors send null rather than an empty list.
     */
    @Override
    public void onSearch(String query, Bundle extras, Result<List<MediaBrowserCompat.MediaItem>> result) {
        logger.Info("MediaService.onSearch: query='%s'", query);

        // An empty query returns the browse tree root directly without any server search.
        if (query.isEmpty()) {
            // Search with nothing is something like "Play music"
            result.sendResult(browseTree.getRoot());
            return;
        }

        String title = null;
        String artist = null;
        String album = null;
        String genre = null;
        String playlist = null;

        // Structured voice search fields come from the MediaStore extra keys; each stays null when
        // extras are missing or the key is absent.
        if (extras != null) {
            title = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            playlist = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);
        }

        // Searches run against whichever server connection was used last.
        final ApiClient apiClient = connectionManager.getLastUsedApiClient();

        final AtomicBoolean resultsSent = new AtomicBoolean(false);

        mediaSource.getAllSearchResults(apiClient, query, title, artist, album, genre, playlist, new MediaSource.SearchResultCallback() {
            @Override
            public void onAllUpdated(List<BaseItemDto> songResult,
                                     List<BaseItemDto> artistResult,
                                     List<BaseItemDto> albumResult,
                                     List<BaseItemDto> playlistResult) {

                // Results are appended in a fixed order: playlists, artists, albums, then songs.
                // Each item carries a group title hint so clients can show them under separate
                // headings.
                List<MediaBrowserCompat.MediaItem> working = new ArrayList<>();

                List<MediaMetadataCompat> playlistResults = MediaSource.convertToMetadataList(apiClient, playlistResult);

                for (MediaMetadataCompat playlist : playlistResults) {
                    Bundle groupExtras = new Bundle();
                    groupExtras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Playlists");
                    MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(playlist, groupExtras);
                    MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    working.add(mediaItem);
                }

                List<MediaMetadataCompat> artistResults = MediaSource.convertToMetadataList(apiClient, artistResult);

                for (MediaMetadataCompat artist : artistResults) {
                    Bundle groupExtras = new Bundle();
                    groupExtras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Artists");
                    MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(artist, groupExtras);
                    MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    working.add(mediaItem);
                }

                List<MediaMetadataCompat> albumResults = MediaSource.convertToMetadataList(apiClient, albumResult);

                for (MediaMetadataCompat album : albumResults) {
                    Bundle groupExtras = new Bundle();
                    groupExtras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Albums");
                    MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(album, groupExtras);
                    MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    working.add(mediaItem);
                }

                List<MediaMetadataCompat> songResults = MediaSource.convertToMetadataList(apiClient, songResult);

                for (MediaMetadataCompat song : songResults) {
                    Bundle groupExtras = new Bundle();
                    groupExtras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Songs");
                    MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(song, groupExtras);
                    // Songs are the only playable items; playlists, artists and albums above are
                    // marked browsable, so selecting one opens it rather than starting playback.
                    MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    working.add(mediaItem);
                }

                resultsSent.set(true);

                // For example, a query with no matches in any of the four lists sends null, not an
                // empty list.
                result.sendResult(working.isEmpty() ? null : working);
            }

            @Override
            public void onError(Exception exception) {
                resultsSent.set(true);
                // Errors also send null; resultsSent is set first so a synchronous error skips
                // detach.
                result.sendResult(null);
            }
        });

        // Set a flag to send results later
        if (!resultsSent.get()) {
            // Detaches only when the callback has not yet replied, as required before returning.
            result.detach();
        }
    }

    /**
     * Callback method called from PlaybackManager whenever the music starts playing.
     */
    @Override
    public void onPlaybackStart() {

        // Reactivates the session in case onPlaybackStop deactivated it, and re-reads the car UI
        // mode.
        mSession.setActive(true);

        mIsConnectedToCar = CarHelper.isCarUiMode(this);


        // The service needs to continue running even after the bound client (usually a
        // MediaController) disconnects, otherwise the music playback will stop.
        // Calling startService(Intent) will keep the service running until it is explicitly killed.

        try {
            // On Android 8 and later, startService throws IllegalStateException when the app is in
            // the background; the error is logged and playback carries on.
            startService(new Intent(getApplicationContext(), MediaService.class));
        } catch (IllegalStateException ex) {
            logger.ErrorException("Error in onPlaybackStart", ex);
        }
    }

    /**
     * Callback method called from PlaybackManager whenever the music stops playing.
     */
    @Override
    public void onPlaybackStop() {

        logger.Info("MediaService.onPlaybackStop");

        // Metadata and queue are cleared before deactivating so controllers stop showing the last
        // item.
        mSession.setMetadata(null);
        mSession.setQueue(null);
        mSession.setActive(false);

        // Passing true also removes the notification that was shown with the foreground state.
        stopForeground(true);

        // Ends the started state; the service is destroyed once no clients remain bound, and
        // onDestroy then runs its teardown.
        stopSelf();
    }

    /**
     * Callback method called from PlaybackManager when a notification is needed.
     */
    @Override
    public void onNotificationRequired() {
        // Passes false, unlike onStartCommand, which passes true only when an intent carries the
        // startForeground extra.
        mMediaNotificationManager.startNotification(false);
    }

    /**
     * Callback method called from PlaybackManager whenever the media's playback state changes.
     *
     * @param state The new playback state of the session
     */
    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        try {
            mSession.setPlaybackState(state);
        } catch (Exception ex) {
            logger.ErrorException("Error in mediaSession.setPlaybackState", ex);
        }
    }

    @Override
    public void onShuffleModeChanged(boolean isOn) {
        try {
            // The boolean maps to SHUFFLE_MODE_ALL or SHUFFLE_MODE_NONE, so SHUFFLE_MODE_GROUP is
            // never set from here.
            mSession.setShuffleMode(
                    isOn ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE
            );
        } catch (Exception ex) {
            logger.ErrorException("Error in mediaSession.setShuffleMode", ex);
        }
    }

    private void registerCarConnectionReceiver() {

        logger.Info("MediaService.registerCarConnectionReceiver");

        // This status broadcast is sent by another package, which is why the receiver below is
        // registered as exported.
        IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");
        mCarConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String connectionEvent = intent.getStringExtra("media_connection_status");
                // Only the exact value "media_connected" counts as connected; a disconnect event,
                // any other value or a missing extra sets false, and the result is also forwarded
                // to PlaybackManager.
                mIsConnectedToCar = "media_connected".equals(connectionEvent);
                mPlaybackManager.setIsCarPlay(mIsConnectedToCar);

                logger.Info("Connection event to Android Auto: ", connectionEvent, " isConnectedToCar=", mIsConnectedToCar);
            }
        };

        // RECEIVER_EXPORTED lets broadcasts from other apps reach this receiver; ContextCompat
        // applies the flag where the platform supports it.
        ContextCompat.registerReceiver(this, mCarConnectionReceiver, filter,  ContextCompat.RECEIVER_EXPORTED);
    }

    private void registerMediaNotificationReceiver() {

        logger.Info("MediaService.registerMediaNotificationReceiver");

        IntentFilter stopFilter = new IntentFilter("com.emby.stop");
        mMediaNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A stop from this broadcast is treated as manual (true), unlike the stop issued
                // from onDestroy.
                handleStopRequest(true);
            }
        };

        // Not exported, so other apps' broadcasts with this action do not reach it.
        ContextCompat.registerReceiver(this, mMediaNotificationReceiver, stopFilter,  ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterCarConnectionReceiver() {
        // Both receivers are registered in onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        unregisterReceiver(mCarConnectionReceiver);
    }

    private void unregisterMediaNotificationReceiver() {
        unregisterReceiver(mMediaNotificationReceiver);
    }

    /**
     * Initialized as a field so it exists before onCreate passes it to the local player and
     * PlaybackManager. Both methods send local broadcasts that stay inside the app process;
     * listeners must register through LocalBroadcastManager for ACTION_SEND_MESSAGE or
     * ACTION_SEND_COMMAND and read the "message" or "command" extra.
     */
    private final UIMessenger messenger = new UIMessenger() {
        @Override
        public void sendMessage(String messageJson) {
            Intent intent = new Intent(ACTION_SEND_MESSAGE);
            intent.putExtra("message", messageJson);
            LocalBroadcastManager.getInstance(MediaService.this.getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void sendCommand(String command) {
            Intent intent = new Intent(ACTION_SEND_COMMAND);
            intent.putExtra("command", command);
            LocalBroadcastManager.getInstance(MediaService.this.getApplicationContext()).sendBroadcast(intent);
        }
    };

    /**
     * Channel through which playback code sends JSON messages and command strings to the UI
     * without holding a reference to it.
     */
    public interface UIMessenger {

        void sendMessage(String messageJson);
        void sendCommand(String command);

    }
}

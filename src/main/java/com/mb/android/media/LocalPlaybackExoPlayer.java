/*
 * Plays media for the Playback interface through one media3 ExoPlayer and turns its events into
 * JavaScript calls for the web layer, progress reports and Playback.Callback updates. play()
 * passes the request extras to initPlayer, which parses the media source and item JSON, builds the
 * player when none exists and creates playerHandler on the player's looper; runOrPost then moves
 * most player calls onto that looper. PlayerListener keeps mLastState, currentIndex and
 * currentPosMs, which the reports read. Stream choices map stream indexes onto ExoPlayer track
 * groups. Fully cached loads are handed to StreamRecord, and onPlayerError tries several fallbacks
 * before giving up.
 */
package com.mb.android.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoTimeoutException;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionArray;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.mb.android.AndroidAppHost;
import com.mb.android.MainApp;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.media.Display.Display;
import com.mb.android.media.Display.DisplayHelper;
import com.mb.android.media.exoplayer.ExoEventLogger;
import com.mb.android.media.exoplayer.ExtendedRenderersFactory;
import com.mb.android.media.exoplayer.ExternalSubtitleSource;
import com.mb.android.model.dlna.SubtitleDeliveryMethod;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.MediaSourceInfo;
import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.entities.MediaStreamType;
import com.mb.android.model.extensions.StringHelper;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.media.SubtitleStyles;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.model.session.ProgressEvent;
import com.mb.android.sync.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import javax.net.ssl.SSLException;

/**
 * At most one ExoPlayer exists at a time: play(item) releases the current one before initPlayer
 * builds the next, while play(list) can reuse it. Per-item fields are set in initPlayer and read
 * both on calling threads and on the player looper; only initPlayer and the two destroyPlayer
 * methods are synchronized.
 */
public class LocalPlaybackExoPlayer implements Playback {
    /**
     * Maps lowercase subtitle codec names to MIME types. getExternalSubtitleMediaSources reads it
     * only after MimeTypes.getMediaMimeType returns null, and HashMap keys are case sensitive, so
     * "srt" is found while "SRT" is not.
     */
    private static final Map<String, String> Codec_Map = new HashMap<>();

    static {
        // Registers three subtitle MIME types with media3 as text tracks, once per class load, so
        // MimeTypes can resolve them by codec prefix and report their track type. isText at the
        // end of the class also accepts "application/smil".
        MimeTypes.registerCustomMimeType(MimeTypes.APPLICATION_SUBRIP, "srt", C.TRACK_TYPE_TEXT);
        MimeTypes.registerCustomMimeType("text/x-ssa", "ass", C.TRACK_TYPE_TEXT);
        MimeTypes.registerCustomMimeType("application/smil", "smi", C.TRACK_TYPE_TEXT);

        // Both spellings of each format lead to one MIME type: "subrip" and "srt" give
        // APPLICATION_SUBRIP, "ssa" and "ass" give text/x-ssa, the same type registered above for
        // the ass prefix.
        Codec_Map.put("subrip", MimeTypes.APPLICATION_SUBRIP);
        Codec_Map.put("srt", MimeTypes.APPLICATION_SUBRIP);
        Codec_Map.put("ssa", "text/x-ssa");
        Codec_Map.put("ass", "text/x-ssa");
    }

    /**
     * Server progress reporter. play(item) passes false to setShouldReportPlayback and play(list)
     * passes true; PlayerListener sends start, progress and stop reports through it with the
     * current item, index and position.
     */
    private final PlaybackProgressReportManager reportManager;
    private final Context context;
    /**
     * Null before the first initPlayer and after destroyPlayer; most methods check it inside their
     * posted action because it can change between posting and running.
     */
    private ExoPlayer player;
    private final PlayerListener mListener;
    private final TextOutputListener textOutputListener;
    /**
     * Added to each new player in initPlayer, and also called directly there for audio items with
     * a freshly generated session id.
     */
    private final ExoAudioListener audioListener = new ExoAudioListener();
    /**
     * Bound to the player's application looper when the first player is built and kept afterwards;
     * runOrPost drops every action while it is still null.
     */
    private Handler playerHandler;
    /**
     * Wake and network locks are taken when a player is built and again in onPlaybackStart, and
     * released in onPlaybackEnd and destroyPlayer.
     */
    private final WakeWifiLockManager wakeWifiLockManager;

    /**
     * Last PlaybackStateCompat state (not an ExoPlayer state); PlayerListener writes it, getState,
     * isPlaying and isPaused read it. STATE_NONE until something plays.
     */
    private int mLastState = PlaybackStateCompat.STATE_NONE;
    /**
     * Optional; every use checks it for null, so events before setCallback reach only the web
     * layer.
     */
    private Playback.Callback mCallback;
    /**
     * When false, RespondToWebView drops all JavaScript, onShutdown resets mLastState to
     * STATE_NONE, and a non-recoverable failure after a retry destroys the player.
     */
    private boolean shouldReportEventsToUI = true;

    /**
     * Metadata of the item being reported; set by both play methods, by media item transitions and
     * by the app-ready receiver, and passed to every report and callback.
     */
    private MediaMetadataCompat mCurrentItem;

    /**
     * Parsed from the request extras in initPlayer; stream index lookups, the save-stream check
     * and all reports read it, mostly after checking it for null.
     */
    private MediaSourceInfo currentMediaSource;
    private BaseItemDto currentLibraryItem;
    /**
     * Playlist position, in play order, that reports are made for. It trails the player until
     * onPlaylistPosChanged catches up, and onTimeUpdate stores positions only while the two agree.
     */
    private int currentIndex;
    /**
     * Last position in milliseconds stored by onTimeUpdate; getCurrentStreamPosition and the
     * reports use this value instead of asking the player.
     */
    private long currentPosMs;
    /**
     * Stream indexes from the request, -2 when the extras omit them; setInitialVideoState applies
     * them once after playback starts, and a subtitle index of -1 turns subtitles off.
     */
    private int initialAudioStreamIndex;
    private int initialSubtitleStreamIndex;
    /**
     * True when play(list) runs with "fullscreen" false; such playback uses the theme song volume,
     * is destroyed when the app pauses and skips the completion callback.
     */
    private boolean isSecondaryPlayback = false;
    /**
     * Retries made for the current item, reset by initPlayer and onPlaybackStart. The HLS fallback
     * needs it at 0, and onNonRecoverablePlaybackFailure destroys the player only when it is above
     * 0.
     */
    private int retryCount;
    /**
     * From the "isTranscoding" extra; when true the initial audio index is not applied, embedded
     * subtitles map to ExoPlayer track 0 and cues at line -1 are placed by the view.
     */
    private boolean isTranscodedVideo;
    /**
     * Offset in microseconds last seen on an external subtitle's downstream format;
     * incrementSubtitleOffset adds to it.
     */
    private long currentSubtitleOffsetUs;
    /**
     * Set while the player is stopped or re-prepared on purpose, so the IDLE state that follows is
     * not taken as the end of playback; onPlaybackStateChanged clears it on any state other than
     * buffering.
     */
    private boolean isRetryingOnError;
    /**
     * Start index of the last play(list) call, 0 after play(item); onMediaItemTransition uses it
     * to ignore a playlist-change transition to index 0.
     */
    private int startIndex;
    /**
     * True from onPlaybackStart until onPlaybackEnd or onShutdown; pause, unPause and playPause do
     * nothing while it is false.
     */
    private boolean playbackStarted;
    /**
     * MIME types handed to the renderers factory when the player is built; rebuilt by each
     * initPlayer and extended by onPlayerError when a MediaCodec renderer fails.
     */
    private ArrayList<String> preferredSoftwareRendererTypes;
    /**
     * Lower-cased name of the MediaCodec renderer that last caused a software retry; once
     * retryCount is above 0, another retry needs a different renderer name.
     */
    private String lastFailedMediaCodecRendererName;

    /**
     * External subtitle sources merged into the item by play(item); setSubtitleOffsetUs messages
     * each of them and isExternalFormat matches formats against their media ids.
     */
    private ArrayList<ExternalSubtitleSource> externalSources;

    private final ILogger logger;
    private final MediaService.UIMessenger messenger;
    private final StreamRecord streamRecord;
    /**
     * Its buildCacheKey result is used both when the cache data source writes and when
     * onLoadCompleted looks the spans up, so the same DataSpec yields the same key on both sides.
     */
    private final AudioCacheKeyFactory audioCacheKeyFactory;
    /**
     * The app's download cache; cached stream spans are read from it and removed from it here.
     */
    private final Cache cache;
    private final IJsonSerializer jsonSerializer;
    /**
     * OkHttp for network URIs, wrapped so local URIs are read directly; used for uncached
     * progressive playback, HLS and external subtitles.
     */
    private final DataSource.Factory upstreamFactory;
    /**
     * The same upstream with the cache in front; queueItems uses it for a batch when saving
     * streams is enabled.
     */
    private final CacheDataSource.Factory cacheSourceFactory;
    /**
     * Built together with each player and kept until the next build; every stream choice and
     * renderer enable or disable goes through its parameters.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Kept so play(item) can build progressive sources with the extractor settings the player was
     * built with.
     */
    private ExtractorsFactory extractorsFactory;
    /**
     * Passed to every HLS and progressive source factory so subtitle samples are parsed while
     * extracting.
     */
    private final boolean parseSubtitlesDuringExtraction = true;

    // Whether TrueHD is sent as MAT output; cleared when falling back to the native audio output.
    private boolean trueHdMatOutputEnabled = false;
    /**
     * Limits the native TrueHD output retry to one; reset by initPlayer and by displayModeChanged.
     */
    private boolean nativeTrueHdFallbackAttempted = false;

    /**
     * Registered with LocalBroadcastManager in each initPlayer call and unregistered in
     * destroyPlayer; it reapplies the user's caption style while a player exists.
     */
    private final BroadcastReceiver subtitleSettingsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions, and broadcasts that arrive while no player exists, are ignored.
            if (!"com.mb.android.ACTION_SUBTITLE_PREFERENCES_CHANGED".equals(intent.getAction()) || player == null) {
                return;
            }
            CaptionStyleCompat captionStyle = getUserCaptionStyle(context);
            // Push the new caption style to every text renderer
            for (int i = 0; i < player.getRendererCount(); i++) {
                if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    Renderer renderer = player.getRenderer(i);
                    // The style reaches each text renderer as a player message of type 9997 with
                    // the CaptionStyleCompat as payload, so it is handled on the playback thread,
                    // not by a direct call.
                    player.createMessage(renderer).setType(9997).setPayload(captionStyle).send();
                }
            }
            // The message covers only the renderers; setSubtitleStyles also updates the
            // SubtitleView's style, text size and bottom padding.
            setSubtitleStyles();
        }
    };

    /**
     * Forwards media3's own log lines, with any throwable text appended, to the app logger at the
     * matching level.
     */
    private final Log.Logger exoLogger = new Log.Logger() {
        @Override
        public void d(String tag, String message, @Nullable Throwable throwable) {
            logger.Debug("%s: %s", tag, Log.appendThrowableString(message, throwable));
        }

        @Override
        public void i(String tag, String message, @Nullable Throwable throwable) {
            logger.Info("%s: %s", tag, Log.appendThrowableString(message, throwable));
        }

        @Override
        public void w(String tag, String message, @Nullable Throwable throwable) {
            logger.Warn("%s: %s", tag, Log.appendThrowableString(message, throwable));
        }

        @Override
        public void e(String tag, String message, @Nullable Throwable throwable) {
            logger.Error("%s: %s", tag, Log.appendThrowableString(message, throwable));
        }
    };

    /**
     * Builds only the data path and helpers; the player is created later in initPlayer. Network
     * reads use the app's shared OkHttp client with a user agent built by Util.getUserAgent.
     */
    public LocalPlaybackExoPlayer(Context context, ILogger logger, MediaService.UIMessenger messenger) {
        this.context = context;
        this.logger = logger;
        this.messenger = messenger;
        mListener = new PlayerListener();
        textOutputListener = new TextOutputListener();
        externalSources = new ArrayList<>();
        wakeWifiLockManager = new WakeWifiLockManager(context, logger);
        audioCacheKeyFactory = new AudioCacheKeyFactory();
        streamRecord = new StreamRecord(context, logger);
        // The application context must be a MainApp, which provides both this cache and the OkHttp
        // client below.
        cache = ((MainApp) context.getApplicationContext()).getExoDownloadHelper().getDownloadCache();
        jsonSerializer = new GsonJsonSerializer();
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(((MainApp) context.getApplicationContext()).getOkHttpClient());
        final String userAgent = Util.getUserAgent(context, "Emby");
        dataSourceFactory.setUserAgent(userAgent);
        // DefaultDataSource reads file, asset and content URIs itself and hands other schemes,
        // such as http, to the OkHttp factory.
        upstreamFactory = new DefaultDataSource.Factory(context, dataSourceFactory);
        // Reads cached spans from files and otherwise goes upstream, writing what it reads into
        // the cache in fragments of 5 * 1024 * 1024 = 5,242,880 bytes, so a long stream ends up as
        // several span files that onLoadCompleted later joins. FLAG_IGNORE_CACHE_ON_ERROR makes
        // reads bypass the cache after a cache error instead of failing.
        cacheSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(new CacheDataSink.Factory()
                        .setCache(cache)
                        .setFragmentSize(5 * 1024 * 1024))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setCacheKeyFactory(audioCacheKeyFactory);

        reportManager = new PlaybackProgressReportManager(context);

        // Log.setLogger replaces media3's logger for the whole process; it is decided once, at
        // construction, from the logging setting.
        if (AppSettings.getEnableLogging(context)) {
            Log.setLogger(exoLogger);
        }
    }

    /**
     * Prepares per-item state for both play methods. A player is built only when none exists, so
     * play(item), which releases the old one first, always gets a fresh player, while play(list)
     * may keep the current one with its settings. Player work after the build goes through
     * runOrPost and so runs in posting order on the player looper.
     */
    private synchronized void initPlayer(Bundle extras, MediaMetadataCompat item) {
        String type = extras.getString("mediaType");
        boolean isVideo = StringHelper.EqualsIgnoreCase(type, "Video");
        // Chooses the JavaScript object name that every later web-layer message uses, so it is set
        // before notifyVolumeChangeToWebView below.
        mListener.setIsVideoPlayback(isVideo);
        if (isVideo) {
            // sendBroadcastSync runs the receivers before returning, so whatever they set up
            // exists before setSubtitleStyles reads VideoManager.mSubtitleView.
            sendVideoOnBroadcast(extras);
            setSubtitleStyles();
        }
        // Sends the current system volume to the web layer with fromSystem false.
        mListener.notifyVolumeChangeToWebView();

        // Has to come before the build below, which hands this list to the renderers factory.
        resetPreferredExtensionRendererTypes();

        final String mediaSourceJson = extras.getString("mediaSource");
        final String baseItemJson = extras.getString("item");

        // Stream information for this item; later code checks currentMediaSource for null before
        // most uses.
        currentMediaSource = (MediaSourceInfo) jsonSerializer.DeserializeFromString(mediaSourceJson, MediaSourceInfo.class);
        currentLibraryItem = (BaseItemDto) jsonSerializer.DeserializeFromString(baseItemJson, BaseItemDto.class);
        isTranscodedVideo = extras.getBoolean("isTranscoding");
        // Missing extras leave -2, which setInitialVideoState skips.
        initialAudioStreamIndex = extras.getInt("audioStreamIndex", -2);
        initialSubtitleStreamIndex = extras.getInt("subtitleStreamIndex", -2);
        // Cleared before the stream scan so each build decides TrueHD MAT output afresh; a reused
        // player keeps the output it was built with.
        trueHdMatOutputEnabled = false;

        if (player == null) {
            // Buffers between a minimum and a maximum of 50,000 ms, starts playback once 1,000 ms
            // is buffered and resumes after a rebuffer at 2,000 ms.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                    50_000, 50_000, 1_000, 2_000).build();
            final DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();

            // Only for audio: the MP4 extractor gets the extra flag 1048576 when saving streams is
            // enabled. The check skips the size prediction and reads currentMediaSource, which was
            // set just above.
            if (!isVideo && getSaveStreamEnabled(item, false)) {
                logger.Info("Save Stream enabled.");
                defaultExtractorsFactory.setMp4ExtractorFlags(1048576);
            }

            // Sets how many bytes the TS extractor reads while searching for timestamps.
            defaultExtractorsFactory.setTsExtractorTimestampSearchBytes(902400);
            // The device's audio capabilities decide below whether TrueHD is sent as MAT.
            AudioCapabilities audioCaps = AudioCapabilities.getCapabilities(context);
            logger.Info("AudioCapabilities: %s", audioCaps.toString());
            // DTS-HD goes out as DTS when only DTS passthrough is supported (stock AudioCapabilities).
            defaultExtractorsFactory.experimentalSetTextTrackTranscodingEnabled(false);
            // Handed to the renderers factory as the forced stereo setting.
            boolean forceStereo = AndroidAppHost.isArc();

            if (currentMediaSource != null) {
                // Scans audio streams by codec name. The first codec containing "flac" takes the
                // first branch and is not checked for TrueHD; MAT output is turned on when another
                // audio codec contains "truehd" and the device reports TrueHD encoding support.
                boolean flac = false;
                for (MediaStream stream : currentMediaSource.getMediaStreams()) {
                    if (MediaStreamType.Audio.equals(stream.getType()) && stream.getCodec() != null) {
                        if (!flac && stream.getCodec().toLowerCase().contains("flac")) {
                            flac = true;
                        } else if (!trueHdMatOutputEnabled && stream.getCodec().toLowerCase().contains("truehd") && audioCaps.supportsEncoding(C.ENCODING_DOLBY_TRUEHD)) {
                            // Falls back to the native audio output in onPlayerError if initialization fails.
                            trueHdMatOutputEnabled = true;
                        }
                    }
                }
                // For video, each subtitle stream delivered as VideoSideData adds one CEA-608
                // format to the TS extractor's subtitle list: two such streams give two entries,
                // none gives an empty list.
                if (isVideo) {
                    ArrayList<Format> tsSubtitleFormats = new ArrayList<>();
                    for (MediaStream stream : currentMediaSource.getMediaStreams()) {
                        if (MediaStreamType.Subtitle.equals(stream.getType()) && stream.getDeliveryMethod() == SubtitleDeliveryMethod.VideoSideData) {
                            tsSubtitleFormats.add(new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_CEA608).build());
                        }
                    }
                    defaultExtractorsFactory.setTsSubtitleFormats(tsSubtitleFormats);
                }
            }
            extractorsFactory = defaultExtractorsFactory;
            trackSelector = new DefaultTrackSelector(context);

            logger.Info("ExoPlayer forceStereo: %s", forceStereo ? "true" : "false");
            // The subtitle font is read from this path in the app's files directory, under the
            // same file name that getUserCaptionStyle loads from the assets.
            String fontPath = new File(context.getFilesDir(), VideoManager.SubtitleFontFileName).getPath();
            // Extension renderers are on by default and preferred only for rotated video on hosts
            // matched by AndroidAppHost's device check; a rotation of null or 0 keeps the default.
            int extensionRenderMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
            if (currentMediaSource != null && currentMediaSource.getVideoStream() != null) {
                MediaStream videoStream = currentMediaSource.getVideoStream();
                if (videoStream.getRotation() != null && videoStream.getRotation() != 0 && AndroidAppHost.isAmazonDevice()) {
                    extensionRenderMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
                }
            }
            // Renderer settings: MAT output from the scan above, the subtitle font, the preferred
            // software MIME types, forced stereo, the chosen extension mode OR-ed with 8, decoder
            // fallback, float audio output and no AudioTrack playback params.
            final DefaultRenderersFactory defaultRenderersFactory = new ExtendedRenderersFactory(context)
                    .setEnableTrueHdMatOutput(trueHdMatOutputEnabled)
                    .setDefaultFontFilePath(fontPath)
                    .setPreferredExtensionRendererMimeTypes(preferredSoftwareRendererTypes)
                    .setForceStereoAudioOutput(forceStereo)
                    .setExtensionRendererMode(extensionRenderMode | 8)
                    .setEnableDecoderFallback(true)
                    .setEnableAudioFloatOutput(true)
                    .setEnableAudioTrackPlaybackParams(false);

            // Boolean.parseBoolean is true only for "true" in any letter case; a missing key gives
            // false.
            boolean useSupportsResume = Boolean.parseBoolean(item.getString("supportsResume"));

            // Video is MOVIE; audio is SPEECH when the item supports resume and MUSIC otherwise.
            // Only MUSIC lets ExoAudioListener open an audio effect control session.
            int contentType;
            if (isVideo) {
                contentType = C.AUDIO_CONTENT_TYPE_MOVIE;
            } else {
                if (useSupportsResume) {
                    contentType = C.AUDIO_CONTENT_TYPE_SPEECH;
                } else {
                    contentType = C.AUDIO_CONTENT_TYPE_MUSIC;
                }
            }

            final DefaultMediaSourceFactory defaultMediaSourceFactory = new DefaultMediaSourceFactory(context, extractorsFactory);

            // The player pauses itself when audio becomes noisy and never changes the display
            // frame rate; the track selector and load control built above are the ones later code
            // adjusts.
            player = new ExoPlayer.Builder(context, defaultRenderersFactory, defaultMediaSourceFactory)
                    .setHandleAudioBecomingNoisy(true)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
                    .build();

            // Player callbacks and runOrPost work both run on this handler's thread; on a first
            // build, runOrPost drops actions until this line.
            playerHandler = new Handler(player.getApplicationLooper());

            // Listeners and audio attributes are applied on the player looper; passing true to
            // setAudioAttributes lets the player manage audio focus.
            runOrPost(() -> {
                if (player != null) {
                    player.addAnalyticsListener(new ExoEventLogger(trackSelector, player, logger));
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(contentType)
                            .setUsage(C.USAGE_MEDIA)
                            .build(), true);
                    player.addListener(mListener);
                    //add audio listener
                    player.addListener(audioListener);
                    // Audio items get a new session id at once; AudioManager.ERROR means none
                    // could be generated, and then no broadcast is sent.
                    if (!isVideo) {
                        int audioSessionId = Util.generateAudioSessionIdV21(context);
                        if (audioSessionId != AudioManager.ERROR) {
                            audioListener.sendOpenAudioEffectControlBroadcast(audioSessionId);
                        }
                    }
                }
            });
            // Ensure we prevent the screen from locking while playing
            wakeWifiLockManager.acquireWakeLock();
            wakeWifiLockManager.acquireNetworkLock();
        }
        // These per-item resets run for new and reused players alike.
        externalSources.clear();
        retryCount = 0;
        isRetryingOnError = false;
        nativeTrueHdFallbackAttempted = false;
        lastFailedMediaCodecRendererName = null;
        // These three are posted through runOrPost after the listener setup above, so on the
        // player looper they run after it, in this order.
        setPlaybackRate(1.0f);
        // externalSources was cleared just above, so this only builds track selector parameters
        // and changes nothing; it still needs trackSelector, which exists once any player has been
        // built.
        setSubtitleOffset(0);
        setShuffleOn(false);
        // Removes cues left on screen from the previous item.
        runOrPost(() -> {
            if (VideoManager.mSubtitleView != null) {
                VideoManager.mSubtitleView.setCues(Collections.emptyList());
            }
        });

        // Register to values changed in Subtitle settings
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mb.android.ACTION_SUBTITLE_PREFERENCES_CHANGED");
        // The filter carries only the subtitle-preferences action, the same one the receiver
        // checks.
        LocalBroadcastManager.getInstance(context).registerReceiver(subtitleSettingsChangedReceiver, filter);
    }

    /**
     * Rebuilt on each initPlayer, so software decoding added by onPlayerError for one item does
     * not carry into the next built player.
     */
    private void resetPreferredExtensionRendererTypes() {
        // Devices matched by needsMpeg2Workaround use software decoding for MPEG2.
        preferredSoftwareRendererTypes = new ArrayList<>();

        // needsMpeg2Workaround matches device codenames on API 33 or later.
        if (needsMpeg2Workaround()) {
            preferredSoftwareRendererTypes.add(MimeTypes.VIDEO_MPEG2);
        }
    }

    /**
     * Prefers a digital line output device; the loop does not stop at a match, so when several
     * exist the last one listed wins. Needs a non-null player.
     */
    private void setOpticalAudioDevice() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo deviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (deviceInfo.getType() == AudioDeviceInfo.TYPE_LINE_DIGITAL) {
                player.setPreferredAudioDevice(deviceInfo);
            }
        }
    }

    /**
     * Applied once when video playback starts. The audio index is used only when 0 or above and
     * not transcoding; the subtitle index from -1 up, where -1 turns subtitles off. Afterwards
     * audio becomes -1 and subtitles -2, so a second call changes nothing: a start with audio 1
     * and subtitle 3 selects both, and a later start selects neither.
     */
    private void setInitialVideoState() {
        logger.Info("LocalPlaybackExoPlayer.setInitialState");
        if (initialAudioStreamIndex >= 0 && !isTranscodedVideo) {
            setAudioStreamIndex(initialAudioStreamIndex);
        }
        if (initialSubtitleStreamIndex >= -1) {
            setSubtitleStreamIndex(initialSubtitleStreamIndex);
        }
        initialAudioStreamIndex = -1;
        initialSubtitleStreamIndex = -2;
    }

    /**
     * Starts from CaptionStyleCompat.DEFAULT and keeps each default whose setting cannot be
     * parsed; the window color is always the default, the edge color is black and the typeface is
     * the subtitle font from the app's assets.
     */
    public static CaptionStyleCompat getUserCaptionStyle(Context context) {
        CaptionStyleCompat defaultStyle = CaptionStyleCompat.DEFAULT;
        int foregroundColor = defaultStyle.foregroundColor;
        int backgroundColor = defaultStyle.backgroundColor;
        int windowColor = defaultStyle.windowColor;
        int edgeType = defaultStyle.edgeType;

        SubtitleStyles subtitleStyles = new AppSettings(context).getSubtitleStyles();
        try {
            // Color.parseColor throws IllegalArgumentException for an unknown color string, which
            // leaves the default foreground.
            foregroundColor = Color.parseColor(subtitleStyles.getTextColor());
        } catch (IllegalArgumentException err) {
            Log.d("LocalPlaybackExoPlayer", "Failed to parse subtitle styles", err);
        }
        try {
            String bgString = subtitleStyles.getTextBackground();
            // "transparent" in any letter case gives a fully transparent background and ignores
            // the opacity setting.
            if (bgString.equalsIgnoreCase("transparent")) {
                backgroundColor = Color.TRANSPARENT;
            } else {
                // Only a #RRGGBB string gets the opacity as alpha: opacity 0.5 gives round(127.5)
                // = 128, hex 80, so "#112233" becomes "#80112233"; a null opacity counts as 1.0
                // and gives FF. Any other string is parsed as it is.
                if (bgString.length() == 7 && bgString.startsWith("#")) {
                    // Insert the separate background opacity setting as the alpha component.
                    int alpha = Math.max(Math.min(Math.round(255 * (subtitleStyles.getTextBackgroundOpacity() != null ? subtitleStyles.getTextBackgroundOpacity() : 1.0f)), 255), 0);
                    bgString = "#" + String.format("%02X", alpha) + bgString.substring(1);
                }
                backgroundColor = Color.parseColor(bgString);
            }
        } catch (IllegalArgumentException err) {
            Log.d("LocalPlaybackExoPlayer", "Failed to parse subtitle styles", err);
        }
        // Drop-shadow values not listed keep the default edge type.
        switch (subtitleStyles.getDropShadow()) {
            case None:
                edgeType = CaptionStyleCompat.EDGE_TYPE_NONE;
                break;
            case DropShadow:
                edgeType = CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW;
                break;
            case Raised:
                edgeType = CaptionStyleCompat.EDGE_TYPE_RAISED;
                break;
            case Depressed:
                edgeType = CaptionStyleCompat.EDGE_TYPE_DEPRESSED;
                break;
            case Uniform:
                edgeType = CaptionStyleCompat.EDGE_TYPE_OUTLINE;
                break;
            default:
                break;
        }

        return new CaptionStyleCompat(foregroundColor, backgroundColor, windowColor,
                edgeType, Color.BLACK,
                Typeface.createFromAsset(context.getAssets(), VideoManager.SubtitleFontFileName));
    }

    /**
     * Returns the user's subtitle text size.
     */
    public static int getUserSubtitleTextSize(Context context) {
        // Smaller 30, Small 40, Large 60, Larger 70, ExtraLarge 80; any other size value keeps 50.
        int newSubtitleTextSize = 50; // default to medium

        SubtitleStyles subtitleStyles = new AppSettings(context).getSubtitleStyles();
        switch (subtitleStyles.getTextSize()) {
            case Smaller:
                newSubtitleTextSize = 30;
                break;
            case Small:
                newSubtitleTextSize = 40;
                break;
            case Large:
                newSubtitleTextSize = 60;
                break;
            case Larger:
                newSubtitleTextSize = 70;
                break;
            case ExtraLarge:
                newSubtitleTextSize = 80;
                break;
        }

        return newSubtitleTextSize;
    }

    /**
     * Same steps as getUserSubtitleTextSize but as a fraction of the view height: each value is
     * about 0.000888 times that method's number, so 50 gives about 0.0444 and 80 about 0.0711.
     */
    private static float getUserSubtitleFractionalTextSize(Context context) {
        float newSubtitleTextSize = 0.044416666f; // default to medium
        SubtitleStyles subtitleStyles = new AppSettings(context).getSubtitleStyles();
        switch (subtitleStyles.getTextSize()) {
            case Smaller:
                newSubtitleTextSize = 0.026649999f;
                break;
            case Small:
                newSubtitleTextSize = 0.03553333f;
                break;
            case Large:
                newSubtitleTextSize = 0.0533f;
                break;
            case Larger:
                newSubtitleTextSize = 0.062183335f;
                break;
            case ExtraLarge:
                newSubtitleTextSize = 0.07106666f;
                break;
        }

        return newSubtitleTextSize;
    }

    /**
     * Applies style, fractional text size and bottom padding to the shared SubtitleView, and does
     * nothing when no view exists. A bottom position setting of 10 gives padding of 10 / 100 = 0.1
     * of the view height.
     */
    private void setSubtitleStyles() {
        SubtitleView subtitleView = VideoManager.mSubtitleView;
        if (subtitleView == null) return;

        CaptionStyleCompat newStyle = getUserCaptionStyle(context);
        float newSubtitleFractionalTextSize = getUserSubtitleFractionalTextSize(context);

        subtitleView.setStyle(newStyle);
        subtitleView.setFractionalTextSize(newSubtitleFractionalTextSize);
        subtitleView.setBottomPaddingFraction(new AppSettings(context).getSubtitleStyles().getPositionBottom() / 100f);
    }

    /**
     * Sends a "beforePlayVideo" local broadcast carrying all request extras and waits for its
     * receivers.
     */
    private void sendVideoOnBroadcast(Bundle extras) {
        logger.Info("LocalPlaybackExoPlayer.sendVideoOnBroadcast");
        Intent openIntent = new Intent("beforePlayVideo");
        openIntent.putExtras(extras);

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(openIntent);
    }

    /**
     * Sends the ratio computed in onVideoSizeChanged as "aspectRatio" in a synchronous
     * "videoAspectChanged" broadcast.
     */
    private void sendVideoAspectChangedBroadcast(float aspectRatio) {
        logger.Info("LocalPlaybackExoPlayer.sendVideoAspectChangedBroadcast");
        final Bundle extrasBundle = new Bundle();
        extrasBundle.putFloat("aspectRatio", aspectRatio);

        Intent openIntent = new Intent("videoAspectChanged");
        openIntent.putExtras(extrasBundle);

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(openIntent);
    }

    /**
     * After the synchronous "videoDestroy" broadcast the surface is detached; when destroyPlayer
     * calls this on the looper the player is already null, so the detach does nothing.
     */
    private void sendVideoDestroyBroadcast() {
        logger.Info("LocalPlaybackExoPlayer.sendVideoDestroyBroadcast");
        Intent openIntent = new Intent("videoDestroy");

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(openIntent);

        detachSurface();
    }

    /**
     * With destroyPlayer true the player is released. Otherwise observers stop and the player is
     * stopped and emptied but kept, so a later play(list) can reuse it; with no player the web
     * layer still gets 'ended'.
     */
    @Override
    public void stop(boolean destroyPlayer) {
        if (destroyPlayer) {
            destroyPlayer();
        } else {
            mListener.stopObservers();
            runOrPost(() -> {
                if (player != null) {
                    player.stop();
                    player.clearMediaItems();
                } else {
                    mListener.RespondToWebView(String.format("%s.onEvent('ended');", mListener.clientObjectName));
                }
            });
        }
    }

    @Override
    public int getState() {
        return mLastState;
    }

    /**
     * Buffering counts as playing; both this and isPaused also need a player.
     */
    @Override
    public boolean isPlaying() {
        return (this.player != null) && (mLastState == PlaybackStateCompat.STATE_BUFFERING || mLastState == PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public boolean isPaused() {
        return (this.player != null) && (mLastState == PlaybackStateCompat.STATE_PAUSED);
    }

    /**
     * Same as destroyPlayer(Runnable) with a callback that does nothing.
     */
    @Override
    public synchronized void destroyPlayer() {
        destroyPlayer(() -> {
        });
    }

    /**
     * Releases the player on its looper, but the locks and the subtitle receiver on the calling
     * thread, which may happen before the release block runs. With no handler, onComplete runs at
     * once and runOrPost drops the release block. Listeners are removed before release so no
     * callbacks arrive during shutdown, and onComplete runs last, after the videoDestroy
     * broadcast.
     */
    @Override
    public synchronized void destroyPlayer(Runnable onComplete) {
        if (playerHandler == null) {
            onComplete.run();
        }
        mListener.stopObservers();
        runOrPost(() -> {
            if (player != null) {
                player.setPlayWhenReady(false);
                player.stop();
                player.removeListener(mListener);
                player.removeListener(audioListener);
                player.removeListener(textOutputListener);
                // Both the video surface and the subtitle surface given to the text renderers are
                // cleared before release.
                player.setVideoSurfaceHolder(null);
                setSubtitleSurfaceHolder(null);
                player.clearMediaItems();
                player.release();
                player = null;
                mListener.onShutdown();
            } else {
                mListener.RespondToWebView(String.format("%s.onEvent('shutdown');", mListener.clientObjectName));
            }

            sendVideoDestroyBroadcast();
            onComplete.run();
        });
        externalSources.clear();
        wakeWifiLockManager.releaseWakeLock();
        wakeWifiLockManager.releaseNetworkLock();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(subtitleSettingsChangedReceiver);
    }

    /**
     * Maps a stream index to its position among the audio streams, then picks the audio track
     * group at the same position. With streams video 0, audio 1, audio 2, newIndex 2 gives
     * typeIndex 1, the second audio group. An index not in the list leaves typeIndex equal to the
     * audio stream count, which matches no group and is logged. Negative indexes and a missing
     * media source return at once.
     */
    @Override
    public void setAudioStreamIndex(int newIndex) {
        if (currentMediaSource == null) {
            return;
        }

        logger.Info("setAudioStreamIndex %s", newIndex);

        if (newIndex < 0) {
            return;
        }

        int typeIndex = 0;
        for (MediaStream stream : currentMediaSource.getMediaStreams()) {

            if (stream.getType() != MediaStreamType.Audio) {
                continue;
            }

            if (newIndex == stream.getIndex()) {
                break;
            }

            typeIndex++;
        }

        // No mapped track info means tracks are not known yet, so nothing can be chosen.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (mappedTrackInfo == null) {
            return;
        }


        // Groups come from all renderers in player order, and only groups whose first format is
        // audio are counted.
        TrackGroupArray groupArray = player.getCurrentTrackGroups();
        int mapIndex = 0;
        TrackGroup matched = null;
        for (int i = 0; i < groupArray.length; i++) {
            Format format = groupArray.get(i).getFormat(0);
            if (MimeTypes.isAudio(format.sampleMimeType)) {
                if (mapIndex == typeIndex) {
                    matched = groupArray.get(i);
                    break;
                }
                mapIndex += 1;
            }
        }

        if (mapIndex < typeIndex || matched == null) {
            logger.Error("Cannot set audio stream index because the track doesn't exist in the track list");
            return;
        }

        // Picks track 0 of the matched group and replaces any earlier audio override.
        TrackSelectionOverride override = new TrackSelectionOverride(matched, 0);

        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        parametersBuilder.setOverrideForType(override);

        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * -1 turns every text renderer off. Any other index turns them back on, clearing earlier
     * choices, then selects by delivery method: embedded or side-data streams by stream index
     * (ExoPlayer track 0 when transcoding), HLS streams by position among HLS text subtitles,
     * external ones by delivery URL. An index with no subtitle stream leaves the renderers on
     * without an override.
     */
    @Override
    public void setSubtitleStreamIndex(int newSubtitleIndex) {
        logger.Info("setSubtitleStreamIndex %s", newSubtitleIndex);
        if (newSubtitleIndex == -1) {
            logger.Info("Disabling subtitles");
            setSubtitleRendererEnabled(false);
            return;
        }

        setSubtitleRendererEnabled(true);
        MediaStream newSubtitleStream = getSubtitleStream(newSubtitleIndex);
        if (newSubtitleStream == null) {
            logger.Info("New subtitle stream is null. Unable to proceed.");
            return;
        }
        if (newSubtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.Embed ||
                newSubtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.VideoSideData) {
            logger.Info("New subtitle stream is embedded.");
            enabledSubtitleTrack(currentMediaSource, isTranscodedVideo ? 0 : newSubtitleStream.getIndex(), isTranscodedVideo);
        } else if (newSubtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.Hls) {
            logger.Info("New subtitle stream is embedded.");
            // Counts HLS text subtitle streams before the chosen one: with such streams at indexes
            // 4, 6 and 7, choosing 6 gives track number 1.
            int embeddedSubtitleTrackNumber = 0;
            for (MediaStream stream : currentMediaSource.getMediaStreams()) {
                if (stream.getType() != MediaStreamType.Subtitle) {
                    continue;
                }

                if (stream.getDeliveryMethod() == SubtitleDeliveryMethod.Hls && stream.getIsTextSubtitleStream()) {
                    if (stream.getIndex() == newSubtitleStream.getIndex()) {
                        break;
                    }

                    embeddedSubtitleTrackNumber++;
                }
            }
            enabledSubtitleTrack(currentMediaSource, embeddedSubtitleTrackNumber, true);
        } else if (newSubtitleStream.getDeliveryMethod() == SubtitleDeliveryMethod.External) {
            logger.Info("New subtitle stream is external.");
            // External subtitle tracks carry their delivery URL as the format id, set in
            // getExternalSubtitleMediaSources, so the first text group whose format id contains
            // that URL is chosen, trying text renderers in order.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                int rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT);
                TrackGroupArray trackGroups = null;
                boolean found = false;
                int trackIndex = -1;
                while (rendererIndex != -1 && !found) {
                    trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                    for (int i = 0; i < trackGroups.length; i++) {
                        Format format = trackGroups.get(i).getFormat(0);
                        if (newSubtitleStream.getDeliveryUrl() != null && format.id != null) {
                            if (format.id.contains(newSubtitleStream.getDeliveryUrl())) {
                                found = true;
                                trackIndex = i;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        rendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT, rendererIndex + 1);
                    }
                }
                // No text renderer held a matching group, so nothing is selected.
                if (rendererIndex == -1) {
                    return;
                }
                selectTrack(mappedTrackInfo, rendererIndex, trackIndex, trackGroups, C.TRACK_TYPE_TEXT);
            }
        }
    }

    /**
     * Finds the first text, video or other renderer of trackType that has any track groups.
     */
    private int getRendererIndex(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int trackType) {
        return getRendererIndex(mappedTrackInfo, trackType, 0);
    }

    /**
     * @return The renderer index. -1 if not found
     */
    private int getRendererIndex(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int trackType, int startIndex) {
        // Starts at startIndex so callers can continue after a renderer that did not match.
        // Renderers with no groups are skipped, and the mapped renderer index is checked against
        // the player's renderer type at the same index.
        for (int i = startIndex; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            if (trackGroups.length == 0) {
                continue;
            }
            if (player.getRendererType(i) == trackType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Among renderers of trackType, leaves only rendererIndex enabled and disables the rest, then
     * overrides that renderer to play track 0 of group trackIndex.
     */
    private void selectTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex, int trackIndex, @Nullable TrackGroupArray trackGroups, int trackType) {
        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(trackIndex, 0);

        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (player.getRendererType(i) == trackType) {
                parametersBuilder.setRendererDisabled(i, i != rendererIndex);
            }
        }

        // Override the renderer index
        parametersBuilder.setSelectionOverride(rendererIndex,
                trackGroups,
                selectionOverride);

        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * Finds a text track group and selects it. When track is a stream index, it becomes the count
     * of non-external subtitle streams before it: with external 3 and embedded 4 and 5, track 5
     * gives ExoPlayer track 1. The nth text group across all renderers is then located in each
     * text renderer's mapped groups with indexOf.
     */
    private void enabledSubtitleTrack(MediaSourceInfo mediaSourceInfo, int track, boolean exoPlayerTrackNumber) {
        int playerTrack = 0;
        if (!exoPlayerTrackNumber) {
            for (MediaStream stream : mediaSourceInfo.getMediaStreams()) {
                if (stream.getType() == MediaStreamType.Subtitle) {
                    if (stream.getIsExternal()) {
                        // External subtitles are not counted among the embedded tracks.
                        continue;
                    }

                    if (track == stream.getIndex()) {
                        break;
                    }

                    playerTrack++;
                }
            }
        } else {
            playerTrack = track;
        }

        logger.Info("enableEmbeddedSubtitleTrack. newIndex: %s, ExoPlayer track number: %s", track, playerTrack);

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        TrackGroupArray groupArray = player.getCurrentTrackGroups();
        int mapIndex = 0;
        TrackGroup matched = null;
        for (int i = 0; i < groupArray.length; i++) {
            Format format = groupArray.get(i).getFormat(0);
            if (isText(format.sampleMimeType)) {
                if (mapIndex == playerTrack) {
                    matched = groupArray.get(i);
                    break;
                }
                mapIndex += 1;
            }
        }

        // A playerTrack past the last text group leaves matched null.
        if (mapIndex < playerTrack || matched == null) {
            logger.Error("Cannot set subtitle stream index because the track doesn't exist in the track list");
            return;
        }

        int textTrackRendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT);
        TrackGroupArray trackGroupArray = null;
        int trackIndex = -1;
        while (textTrackRendererIndex != -1) {
            trackGroupArray = mappedTrackInfo.getTrackGroups(textTrackRendererIndex);
            trackIndex = trackGroupArray.indexOf(matched);
            if (trackIndex != -1) {
                break;
            }
            textTrackRendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_TEXT, textTrackRendererIndex + 1);
        }

        if (trackIndex == -1) {
            logger.Error("Couldn't find available track group in mapped track info array");
            return;
        }
        selectTrack(mappedTrackInfo, textTrackRendererIndex, trackIndex, trackGroupArray, C.TRACK_TYPE_TEXT);
    }

    /**
     * Returns the subtitle stream with this index, or null when none matches or no media source is
     * known.
     */
    private MediaStream getSubtitleStream(int newSubtitleIndex) {
        if (currentMediaSource == null) {
            return null;
        }
        for (MediaStream stream : currentMediaSource.getMediaStreams()) {
            if (stream.getType() == MediaStreamType.Subtitle && stream.getIndex() == newSubtitleIndex) {
                return stream;
            }
        }

        return null;
    }

    /**
     * Builds one single-sample source per external subtitle stream. The MIME type comes from
     * MimeTypes by delivery format, else Codec_Map, else a guess from the URL's file name, else
     * SubRip, so a format none of these know is read as SubRip. The track id is the delivery URL,
     * which setSubtitleStreamIndex later matches.
     */
    private ArrayList<ExternalSubtitleSource> getExternalSubtitleMediaSources(MediaSourceInfo mediaSource) {
        final ArrayList<ExternalSubtitleSource> videoAdditionalSources = new ArrayList<>();
        if (mediaSource != null) {
            logger.Info("Adding external subtitle streams");
            for (MediaStream sub : mediaSource.getMediaStreams()) {
                if (sub.getType() == MediaStreamType.Subtitle && sub.getDeliveryMethod() == SubtitleDeliveryMethod.External) {
                    String urlString = sub.getDeliveryUrl();
                    logger.Info("Adding subtitles from %s", urlString);
                    Uri uri = Uri.parse(urlString);
                    String subMimeType = MimeTypes.getMediaMimeType(sub.getDeliveryFormat());
                    if (subMimeType == null) {
                        subMimeType = Codec_Map.get(sub.getDeliveryFormat());
                    }
                    if (subMimeType == null) {
                        subMimeType = URLConnection.guessContentTypeFromName(urlString);
                    }
                    if (subMimeType == null) {
                        subMimeType = MIME_TYPE_FALLBACK;
                    }

                    // Autoselect lets the track selector pick the subtitle without an override;
                    // the duration is left unset.
                    final ExternalSubtitleSource textSource = new ExternalSubtitleSource(
                            new SingleSampleMediaSource.Factory(upstreamFactory).setTrackId(sub.getDeliveryUrl()).createMediaSource(
                                    new MediaItem.SubtitleConfiguration.Builder(uri)
                                            .setLabel(sub.getDisplayTitle())
                                            .setMimeType(subMimeType)
                                            .setSelectionFlags(C.SELECTION_FLAG_AUTOSELECT)
                                            .setLanguage(sub.getLanguage())
                                            .build(), C.TIME_UNSET));

                    videoAdditionalSources.add(textSource);
                }

            }
        }
        return videoAdditionalSources;
    }

    /**
     * Last resort for getExternalSubtitleMediaSources when no MIME type is found.
     */
    private static String MIME_TYPE_FALLBACK = MimeTypes.APPLICATION_SUBRIP;

    /**
     * Takes a builder of the current parameters first, then turns the text renderers off, sends
     * each external source its new sample time and waits, and finally applies the saved builder,
     * which restores the earlier renderer states and choices. With no external sources nothing
     * changes. currentSubtitleOffsetUs is not set here; it follows from the next downstream format
     * change.
     */
    private void setSubtitleOffsetUs(long subtitleOffsetUs) {
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        if (!externalSources.isEmpty()) {
            setSubtitleRendererEnabled(false);
        }

        for (ExternalSubtitleSource mediaSource : externalSources) {
            // 9999: set sample time message
            PlayerMessage message =
                    player
                            .createMessage(mediaSource)
                            .setType(ExternalSubtitleSource.MSG_SET_SAMPLE_TIME)
                            .setPayload(subtitleOffsetUs)
                            .send();
            // blockUntilDelivered makes the caller wait until the playback thread has handled the
            // message; an interrupt is only logged.
            try {
                message.blockUntilDelivered();
            } catch (InterruptedException e) {
                logger.ErrorException("Error sending MSG_SET_SAMPLE_TIME", e);
            }
        }
        if (!externalSources.isEmpty()) {
            trackSelector.setParameters(builder);
        }
    }

    /**
     * Returns the position stored by onTimeUpdate, not a fresh player position.
     */
    @Override
    public long getCurrentStreamPosition() {
        return currentPosMs;
    }

    /**
     * Plays one item on a fresh player: any existing player is released, progress reporting is
     * turned off and initPlayer builds a new one. HLS URIs get an HLS source, others a progressive
     * one; any other content type is logged and the method returns with an empty player. External
     * subtitles are merged in, and preparing, seeking and starting run on the player looper.
     */
    @Override
    public void play(final MediaMetadataCompat item, long position, Bundle extras) {
        startIndex = 0;
        isSecondaryPlayback = false;
        boolean paramsReset = false;

        if (player != null) {
            paramsReset = true;
            // Released directly on the calling thread, not through runOrPost.
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }

        reportManager.setShouldReportPlayback(false);

        initPlayer(extras, item);

        player.clearMediaItems();

        // A URI without a scheme is taken as a file path.
        Uri uri = resolveUri(item.getDescription().getMediaUri());
        String mediaType = extras.getString("mediaType");
        logger.Info("Playing %s mediaType %s", uri.toString(), mediaType);

        // The metadata is the tag, which getPlaylist and the listeners read back from the
        // timeline.
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setTag(item).build();
        MediaSource videoMediaSource;
        // Inferred from the URI; a path ending in .m3u8, for example, gives CONTENT_TYPE_HLS.
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.CONTENT_TYPE_HLS:
                // HLS segments are read without the cache; the extractor factory gets flags 0 and
                // false.
                videoMediaSource = new HlsMediaSource.Factory(upstreamFactory).setExtractorFactory(new DefaultHlsExtractorFactory(0, false)).experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction).createMediaSource(mediaItem);
                break;

            case C.CONTENT_TYPE_OTHER:
                // Reads from upstream without the cache, using the extractor settings built in
                // initPlayer.
                videoMediaSource = new ProgressiveMediaSource.Factory(upstreamFactory, extractorsFactory).experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction).createMediaSource(mediaItem);
                break;

            default:
                logger.Error("Stream type not supported");
                return;
        }

        boolean finalParamsReset = paramsReset;

        // Fills externalSources, which initPlayer cleared, with the current media source's
        // external subtitles.
        externalSources = getExternalSubtitleMediaSources(currentMediaSource);
        if (externalSources.size() > 0) {
            for (ExternalSubtitleSource mediaSource : externalSources) {
                mediaSource.addEventListener(playerHandler, mediaSourceEventListener);
            }

            List<MediaSource> mediaSources = new ArrayList<>();
            mediaSources.add(videoMediaSource);
            mediaSources.addAll(externalSources);
            // The main source goes first, so its tracks come before the subtitle tracks in the
            // merged order.
            videoMediaSource = new MergingMediaSource(mediaSources.toArray(new MediaSource[0]));
        }

        // Receives load and format events, including those that update the subtitle offset.
        videoMediaSource.addEventListener(playerHandler, mediaSourceEventListener);

        player.addMediaSource(videoMediaSource);

        runOrPost(() -> {

            player.prepare();
            player.seekTo(position);
            mCurrentItem = item;
            currentIndex = 0;
            // Set only when a player was released above; the parameters go back to the defaults
            // for this context.
            if (finalParamsReset) {
                trackSelector.setParameters(DefaultTrackSelector.Parameters.getDefaults(context));
            }

            player.setPlayWhenReady(true);
        });
    }

    /**
     * Queues a list on the current or a new player. itemPageIndex 0 starts a new list and clears
     * the queue; a later page needs an existing player and is dropped otherwise. "fullscreen"
     * false marks secondary playback at the theme song volume, and "shuffle" and "repeatMode" are
     * applied before queueing.
     */
    @Override
    public void play(List<MediaMetadataCompat> playablePlaylist, int startIndex, Bundle extras) {
        this.startIndex = startIndex;
        // Negative start positions become 0.
        long position = Math.max(extras.getLong("startPositionMs", 0), 0);

        int audioIndex = Math.max(extras.getInt("itemPageIndex", 0), 0);

        boolean startPlayback = extras.getBoolean("fullscreen", true);
        boolean shuffle = extras.getBoolean("shuffle", false);

        // The clear is posted, so on the looper it runs before the work posted below.
        if (audioIndex == 0) {
            runOrPost(() -> {
                if (player != null) {
                    player.clearMediaItems();
                }
            });
        } else {
            if (player == null) {
                return;
            }
        }

        isSecondaryPlayback = !startPlayback;
        reportManager.setShouldReportPlayback(true);

        // The first item is used for the save-stream and supportsResume checks.
        initPlayer(extras, playablePlaylist.get(0));

        runOrPost(() -> {

            if (player == null) {
                return;
            }

            // Shuffle is turned on before queueing, so startIndex below is read against the
            // shuffled order.
            if (shuffle) {
                player.setShuffleModeEnabled(true);
            }

            // Repeat mode is applied only for the first page.
            if (audioIndex == 0) {
                if (extras.getString("repeatMode") != null) {
                    setRepeatModeInternal(extras.getString("repeatMode"));
                }
            }

            queueItems(playablePlaylist);
            // A start index at or past the queue length leaves the player paused and unprepared.
            if (player.getMediaItemCount() <= startIndex) {
                player.setPlayWhenReady(false);
                return;
            }
            currentIndex = startIndex;

            player.prepare();

            // Main playback plays at full volume; secondary playback uses the theme song volume
            // setting, where 30 becomes 30 / 100 = 0.3.
            float volume = startPlayback ? 100 : new AppSettings(context).getThemeSongVolume();
            volume = volume / 100f;

            logger.Info("Setting exoplayer volume to %s", volume);

            player.setVolume(volume);

            // startIndex is a position in play order; with shuffle on it is converted to the
            // window index at that position.
            int windowIndex = getWindowIndexFromPlaylistIndex(startIndex);

            // Set the item to start playing at.
            player.seekTo(windowIndex, position);

            mCurrentItem = getItemFromWindowIndex(windowIndex);

            if (mCurrentItem != null) {
                Uri uri = mCurrentItem.getDescription().getMediaUri();
                logger.Info("Playing audio %s", uri.toString());
            }

            player.setPlayWhenReady(true);
        });

    }

    /**
     * Toggles playWhenReady, but only once playback has started.
     */
    @Override
    public void playPause() {
        runOrPost(() -> {
            if (player != null && playbackStarted) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        });
    }

    @Override
    public void pause() {
        runOrPost(() -> {
            if (player != null && playbackStarted) {
                player.setPlayWhenReady(false);
            }
        });
    }

    @Override
    public void unPause() {
        runOrPost(() -> {
            if (player != null && playbackStarted) {
                player.setPlayWhenReady(true);
            }
        });
    }

    /**
     * Skip lengths are read from the app settings on each call.
     */
    @Override
    public void rewind() {
        seekRelative(-(new AppSettings(context).getSkipBackLength()));
    }

    @Override
    public void fastForward() {
        seekRelative(new AppSettings(context).getSkipForwardLength());
    }

    /**
     * Moves by offset from the current position, never below 0. When streams are saved, only
     * forward seeks within the buffer happen: at 10,000 with 15,000 buffered, +30,000 lands at
     * 15,000 - 100 = 14,900, while -5,000 is ignored. A time update is sent at once.
     */
    @Override
    public void seekRelative(long offset) {
        runOrPost(() -> {
            if (player != null && player.isCurrentWindowSeekable()) {
                long position = player.getCurrentPosition();
                long resultPosition = Math.max(0, position + offset);

                if (getSaveStreamEnabled(mCurrentItem)) {
                    long bufferedPosition = player.getBufferedPosition();

                    if (resultPosition >= bufferedPosition) {
                        player.seekTo(bufferedPosition - 100);
                    } else if (resultPosition > position) {
                        player.seekTo(resultPosition);
                    }
                } else {
                    player.seekTo(resultPosition);
                }

                mListener.onTimeUpdate(false);
            }
        });
    }

    @Override
    public void nextTrack() {
        runOrPost(() -> {
            if (player != null) {
                player.seekToNextMediaItem();
            }
        });
    }

    @Override
    public void prevTrack() {
        runOrPost(() -> {
            if (player != null) {
                player.seekToPreviousMediaItem();
            }
        });
    }

    /**
     * pos is a play-order position; seekToDefaultPosition starts that item at its default
     * position.
     */
    @Override
    public void skipToIndex(int pos) {
        runOrPost(() -> {
            if (player == null) {
                return;
            }

            int index = getWindowIndexFromPlaylistIndex(pos);
            player.seekToDefaultPosition(index);
        });
    }

    /**
     * With shuffle on, from and to are play-order positions and are first turned into window
     * indexes. The tag of the window now at toIndex is read after the move and its playlistItemId
     * sent to the web layer.
     */
    @Override
    public void movePlaylistItem(int from, int to) {
        runOrPost(() -> {
            int fromIndex = from;
            int toIndex = to;
            if (player != null) {
                if (player.getShuffleModeEnabled()) {
                    fromIndex = getWindowIndexFromPlaylistIndex(fromIndex);
                    toIndex = getWindowIndexFromPlaylistIndex(toIndex);
                }

                player.moveMediaItem(fromIndex, toIndex);
                Timeline.Window window = new Timeline.Window();
                Object tag = player.getCurrentTimeline().getWindow(toIndex, window).tag;
                if (tag instanceof MediaMetadataCompat) {
                    String id = ((MediaMetadataCompat) tag).getString("playlistItemId");
                    mListener.onPlaylistItemMoved(id, toIndex);
                }
            }
        });
    }

    /**
     * The tag is read before removal, since the window at that index changes afterwards.
     */
    @Override
    public void removePlaylistItem(int atIndex) {
        runOrPost(() -> {
            int index = atIndex;
            if (player != null) {
                if (player.getShuffleModeEnabled()) {
                    index = getWindowIndexFromPlaylistIndex(index);
                }

                Timeline.Window window = new Timeline.Window();
                Object tag = player.getCurrentTimeline().getWindow(index, window).tag;
                player.removeMediaItem(index);
                if (tag instanceof MediaMetadataCompat) {
                    mListener.onPlaylistItemRemoved((MediaMetadataCompat) tag);
                }
            }
        });
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> playablePlaylist) {
        queueItems(playablePlaylist, false);
    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> playablePlaylist) {
        queueItems(playablePlaylist, true);
    }

    /**
     * Builds progressive sources and adds them on the player looper; an empty list returns before
     * anything is posted. The first item decides for the whole batch whether to read through the
     * cache. playNext inserts after the current item in play order, or appends when none follows,
     * for example at the last item with repeat off.
     */
    private void queueItems(final List<MediaMetadataCompat> playablePlaylist, boolean playNext) {
        if (playablePlaylist.isEmpty()) return;

        runOrPost(() -> {
            if (player == null) {
                return;
            }

            List<MediaSource> mediaSources = new ArrayList<>();

            boolean useCache = getSaveStreamEnabled(playablePlaylist.get(0));
            for (MediaMetadataCompat item : playablePlaylist) {
                Uri fullUri = resolveUri(item.getDescription().getMediaUri());
                Uri uri = fullUri;
                // Items without a URI get Uri.EMPTY so a source can still be built.
                if (uri == null) {
                    uri = Uri.EMPTY;
                }

                DataSource.Factory factory = upstreamFactory;
                if (useCache) {
                    factory = cacheSourceFactory;
                }

                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(uri)
                        .setTag(item)
                        .build();

                final MediaSource progressiveMediaSource =
                        new ProgressiveMediaSource.Factory(factory).experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction).createMediaSource(mediaItem);
                if (useCache) {
                    // onLoadCompleted hands a fully cached stream to StreamRecord. The source counts
                    // its own window as 0, so a load goes on with its item's window in the playlist;
                    // format changes go on as they are, for the saved stream's MIME type.
                    progressiveMediaSource.addEventListener(playerHandler, new MediaSourceEventListener() {
                        @Override
                        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                            mediaSourceEventListener.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData);
                        }

                        @Override
                        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                            // Compares MediaItem references, and every index holding this item
                            // gets a call.
                            for (int i = 0; player != null && i < player.getMediaItemCount(); i++) {
                                if (player.getMediaItemAt(i) == mediaItem) {
                                    mediaSourceEventListener.onLoadCompleted(i, mediaPeriodId, loadEventInfo, mediaLoadData);
                                }
                            }
                        }
                    });
                }
                mediaSources.add(progressiveMediaSource);
            }

            if (!playNext) {
                player.addMediaSources(mediaSources);
            } else {
                // Next window in play order for the current repeat and shuffle settings, or
                // C.INDEX_UNSET when none follows.
                int newWindowIndex = player.getCurrentTimeline().getNextWindowIndex(player.getCurrentWindowIndex(), player.getRepeatMode(), player.getShuffleModeEnabled());
                if (newWindowIndex != C.INDEX_UNSET) {
                    player.addMediaSources(newWindowIndex, mediaSources);
                } else {
                    player.addMediaSources(mediaSources);
                }
            }

            mListener.onPlaylistChanged();
        });
    }

    private Uri resolveUri(Uri uri) {
        if (uri != null && uri.getScheme() == null) {
            File file = new File(uri.toString());
            return Uri.fromFile(file);
        }
        return uri;
    }

    @Override
    public void setRepeatMode(String repeatMode) {
        runOrPost(() -> setRepeatModeInternal(repeatMode));
    }

    /**
     * Case-insensitive: "RepeatOne" and "RepeatAll" set their modes, anything else, null included,
     * turns repeat off. Both callers run it on the player looper.
     */
    private void setRepeatModeInternal(String repeatMode) {
        if (player != null) {

            if ("RepeatOne".equalsIgnoreCase(repeatMode)) {
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            } else if ("RepeatAll".equalsIgnoreCase(repeatMode)) {
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
            } else {
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
            }
        }
    }

    /**
     * After the change the callback gets the current metadata again.
     */
    @Override
    public void setShuffleOn(boolean shuffleOn) {
        logger.Info(String.format("LocalPlaybackExoPlayer.setShuffleOn %s", shuffleOn));

        runOrPost(() -> {
            if (player != null) {
                player.setShuffleModeEnabled(shuffleOn);
                if (mCallback != null) {
                    mCallback.onMetadataChanged(mCurrentItem);
                }
            }
        });
    }

    @Override
    public void setSleepTimer(SleepTimerState sleepTimerState) {
        mListener.setSleepTimer(sleepTimerState);
    }

    /**
     * Sets only the speed; the PlaybackParameters constructor keeps pitch at 1.
     */
    @Override
    public void setPlaybackRate(float val) {
        runOrPost(() -> {
            if (player != null) {
                PlaybackParameters newSpeed = new PlaybackParameters(val);
                player.setPlaybackParameters(newSpeed);
            }
        });
    }

    /**
     * Converts milliseconds to microseconds: 1,500 ms becomes 1,500,000 us.
     */
    @Override
    public void setSubtitleOffset(long val) {
        setSubtitleOffsetUs(C.msToUs(val));
    }

    /**
     * Adds to the last offset seen on an external subtitle format: 2,000,000 us plus 500 ms gives
     * 2,500,000 us.
     */
    @Override
    public void incrementSubtitleOffset(long val) {
        long currentOffset = currentSubtitleOffsetUs;
        setSubtitleOffsetUs(C.msToUs(val) + currentOffset);
    }

    /**
     * Lists tags in play order, the shuffle order when shuffle is on; REPEAT_MODE_OFF makes the
     * walk stop after the last window. A window without metadata adds an empty entry so positions
     * stay aligned with play order.
     */
    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        ArrayList<MediaMetadataCompat> items = new ArrayList<>();

        if (player != null) {
            Timeline timeline = player.getCurrentTimeline();
            boolean shuffled = player.getShuffleModeEnabled();

            int window = timeline.getFirstWindowIndex(shuffled);
            Timeline.Window timelinewindow = new Timeline.Window();
            while (window != C.INDEX_UNSET) {

                Object tag = timeline.getWindow(window, timelinewindow).tag;

                if (tag instanceof MediaMetadataCompat) {
                    items.add((MediaMetadataCompat) tag);
                } else {
                    items.add(new MediaMetadataCompat.Builder().build());
                }

                window = timeline.getNextWindowIndex(window, Player.REPEAT_MODE_OFF, shuffled);
            }
        }

        return items;
    }

    /**
     * -1 without a player; otherwise the current window converted to a play-order position.
     */
    @Override
    public int getCurrentPlaylistIndex() {
        if (player == null) {
            return -1;
        }

        return getPlaylistIndexFromWindowIndex(player.getCurrentWindowIndex());
    }

    /**
     * With shuffle on, counts steps from the first window in shuffle order to windowIndex: with
     * shuffle order 2, 0, 1, window 1 is reached after two steps and gives 2. If the walk ends
     * first, the count so far is returned. Without shuffle, window and playlist indexes are the
     * same.
     */
    private int getPlaylistIndexFromWindowIndex(int windowIndex) {
        if (player == null) {
            return -1;
        }

        if (player.getShuffleModeEnabled()) {
            Timeline timeline = player.getCurrentTimeline();
            boolean shuffled = player.getShuffleModeEnabled();
            int window = timeline.getFirstWindowIndex(shuffled);
            int index = 0;

            try {
                while (window != windowIndex) {
                    window = timeline.getNextWindowIndex(window, Player.REPEAT_MODE_OFF, shuffled);
                    index += 1;

                    if (window == C.INDEX_UNSET) {
                        return index;
                    }
                }
            } catch (Exception ex) {
                logger.ErrorException("Error in getPlaylistIndexFromWindowIndex getNextWindowIndex", ex);
            }

            return index;
        }

        return windowIndex;
    }

    /**
     * Converts the playlist index to the player's actual window index.
     */
    private int getWindowIndexFromPlaylistIndex(int index) {
        // Inverse of getPlaylistIndexFromWindowIndex: with shuffle order 2, 0, 1, position 1 gives
        // window 0. A position past the end gives C.INDEX_UNSET, and no player gives -1.
        if (player == null) {
            return -1;
        }

        if (player.getShuffleModeEnabled()) {
            Timeline timeline = player.getCurrentTimeline();
            boolean shuffled = player.getShuffleModeEnabled();
            int window = timeline.getFirstWindowIndex(shuffled);
            int count = 0;

            try {
                while (count != index) {
                    window = timeline.getNextWindowIndex(window, Player.REPEAT_MODE_OFF, shuffled);
                    count += 1;

                    if (window == C.INDEX_UNSET) {
                        return window;
                    }
                }
            } catch (Exception ex) {
                logger.ErrorException("Error in getWindowIndexFromPlaylistIndex getNextWindowIndex", ex);
            }


            return window;
        }

        return index;
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Returns the metadata tag at a window index, or null when the index is past the queue or the
     * tag is not metadata.
     */
    private MediaMetadataCompat getItemFromWindowIndex(int index) {
        if (player == null || player.getMediaItemCount() <= index) return null;

        Timeline.Window window = new Timeline.Window();
        Object tag = player.getCurrentTimeline().getWindow(index, window).tag;
        if (tag instanceof MediaMetadataCompat) {
            return (MediaMetadataCompat) tag;
        }

        return null;
    }

    /**
     * Same rule as seekRelative: with saved streams a target at or past the buffered position
     * lands 100 ms before it, a target behind the current position is ignored, and anything else
     * seeks directly.
     */
    @Override
    public void seekTo(long pos) {
        runOrPost(() -> {
            if (player != null && player.isCurrentWindowSeekable()) {
                if (getSaveStreamEnabled(mCurrentItem)) {
                    long currentPosition = player.getCurrentPosition();
                    long bufferedPosition = player.getBufferedPosition();

                    if (pos >= bufferedPosition) {
                        player.seekTo(bufferedPosition - 100);
                    } else if (pos > currentPosition) {
                        player.seekTo(pos);
                    }
                } else {
                    player.seekTo(pos);
                }
            }
        });
    }

    /**
     * Removing the text listener stops cues from reaching the SubtitleView until attachSurface
     * adds it again.
     */
    @Override
    public void detachSurface() {
        logger.Info("detachSurface");
        runOrPost(() -> {
            if (player != null) {
                player.clearVideoSurface();

                player.removeListener(textOutputListener);
            }
        });
    }

    /**
     * False without a loaded item; an empty or null type asks only whether media is loaded.
     * Otherwise any track whose sample MIME type contains the type matches, ignoring case, so
     * "video" matches video/avc.
     */
    @Override
    public boolean hasMedia(String trackType) {
        if (player == null || player.getPlaybackState() == Player.STATE_IDLE || player.getPlaybackState() == Player.STATE_ENDED) {
            return false;
        }

        if (TextUtils.isEmpty(trackType)) {
            return true;
        }

        TrackGroupArray trackGroupArray = player.getCurrentTrackGroups();
        for (int i = 0; i < trackGroupArray.length; i++) {
            TrackGroup trackGroup = trackGroupArray.get(i);
            for (int j = 0; j < trackGroup.length; j++) {
                Format format = trackGroup.getFormat(j);
                if (format.sampleMimeType != null && format.sampleMimeType.toLowerCase().contains(trackType.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Stops the player, marking the stop as a retry so the IDLE state does not end playback, then
     * 2000 ms later prepares, plays and reports the new mode. The delayed task is posted straight
     * to playerHandler and clears the retry flags even when no player exists by then.
     */
    @Override
    public void displayModeChanged(Display.Mode mode) {
        logger.Info("LocalPlaybackExoPlayer.displayModeChanged");

        runOrPost(() -> {
            if (player != null) {
                isRetryingOnError = true;
                player.stop();
            }
        });

        // Restart playback once the display mode switch has settled
        playerHandler.postDelayed(() -> {
            isRetryingOnError = false;
            nativeTrueHdFallbackAttempted = false;
            if (player != null) {
                player.prepare();
                player.play();
                mListener.reportDisplayMode(mode);
            }
        }, 2000);
    }

    /**
     * Runs on the calling thread, not through runOrPost, and only with a player. It switches video
     * output to VideoManager's surface holder, resumes cue delivery and gives the subtitle surface
     * to the text renderers.
     */
    @Override
    public void attachSurface(Surface surface) {
        if (player != null) {
            logger.Info("LocalPlaybackExoPlayer.attachSurface");

            player.clearVideoSurface();
            player.setVideoSurfaceHolder(VideoManager.mSurfaceHolder);

            player.addListener(textOutputListener);
            setSubtitleSurfaceHolder(VideoManager.mSubtitleSurfaceHolder);
        }
    }

    /**
     * Hands the subtitle layer's surface to every text renderer, for renderers that draw
     * subtitles themselves.
     */
    private void setSubtitleSurfaceHolder(@Nullable SurfaceHolder holder) {
        // Sent as player messages, so delivery happens on the playback thread; a null holder sends
        // a null surface, which destroyPlayer uses to clear it.
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                player.createMessage(player.getRenderer(i)).setType(Renderer.MSG_SET_VIDEO_OUTPUT)
                        .setPayload(holder == null ? null : holder.getSurface()).send();
            }
        }
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {

    }

    @Override
    public void setVideoAspectRatio(String videoAspectRatio) {
    }

    /**
     * Only the first video renderer is enabled or disabled; with none, nothing changes.
     */
    @Override
    public void setVideoOutputEnabled(boolean enabled) {
        if (player == null) {
            return;
        }
        int videoRendererIndex = -1;
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                videoRendererIndex = i;
                break;
            }
        }
        if (videoRendererIndex == -1) {
            return;
        }
        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(videoRendererIndex, !enabled));
    }

    /**
     * Also clears selection overrides on every text renderer, so enabling resets any earlier
     * subtitle choice. Returns quietly before tracks are mapped.
     */
    private void setSubtitleRendererEnabled(boolean enabed) {
        if (player == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                parametersBuilder.setRendererDisabled(i, !enabed).clearSelectionOverrides(i);
            }
        }

        this.trackSelector.setParameters(parametersBuilder);
    }

    @Override
    public void onConfigurationChanged() {

    }

    /**
     * Read by RespondToWebView on every message, and by onShutdown and
     * onNonRecoverablePlaybackFailure.
     */
    @Override
    public void setShouldReportEvents(boolean shouldReport) {
        shouldReportEventsToUI = shouldReport;
    }

    /**
     * Includes the size prediction; the check in initPlayer passes false instead.
     */
    private boolean getSaveStreamEnabled(MediaMetadataCompat item) {
        return getSaveStreamEnabled(item, true);
    }

    /**
     * False without an item or media source, with an unknown run time, for infinite streams and
     * for local items; otherwise StreamRecord decides for the item's server. The media source
     * checked is the currentMediaSource field, whatever item is passed.
     */
    private boolean getSaveStreamEnabled(MediaMetadataCompat item, boolean mayIncludeSizePrediction) {
        if (item == null || (currentMediaSource == null || currentMediaSource.getRunTimeTicks() == null || currentMediaSource.getIsInfiniteStream()))
            return false; // No information to limit

        if (isLocalItem(item)) return false; // Item is already local

        String serverId = item.getString("serverId");

        return streamRecord.getStreamRecordEnabled(serverId, mayIncludeSizePrediction);
    }

    /**
     * Local items have an itemId starting with "local:"; no item or no id counts as not local.
     */
    private boolean isLocalItem(MediaMetadataCompat item) {
        String itemId = null;
        if (item != null) {
            itemId = item.getString("itemId");
        }
        return itemId != null && itemId.startsWith("local:");
    }

    @Override
    public void setCallback(Playback.Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Runs the given action directly if we are on the player
     * thread, or posts it to its MessageQueue if not.
     */
    private void runOrPost(Runnable action) {
        // Before the first player is built there is no handler, and the action is dropped without
        // running.
        if (playerHandler == null) {
            return;
        }

        if (Thread.currentThread() == playerHandler.getLooper().getThread()) {
            action.run();
        } else {
            playerHandler.post(action);
        }
    }

    /**
     * Turns a DataSpec into a cache key shaped as a path under the app cache directory's "audio"
     * folder. A null or empty key falls back to the URI's hash code, so a URI hashing to 12345
     * gives <cacheDir>/audio/12345. The string is only a key; no file is made here.
     */
    private class AudioCacheKeyFactory implements CacheKeyFactory {
        private final File audioCache;

        public AudioCacheKeyFactory() {
            audioCache = new File(context.getCacheDir(), "audio");
        }

        @Override
        public String buildCacheKey(DataSpec dataSpec) {
            String key = dataSpec.key;
            if (key == null || key.isEmpty()) {
                key = Integer.toString(dataSpec.uri.hashCode());
            }

            File file = new File(audioCache, key);
            return file.getPath();
        }
    }

    /**
     * Turns player events into web-layer JavaScript, reports and callbacks, and owns the time
     * pulse, sleep timer and volume and brightness observers. Its constructor registers the
     * app-ready and app-pause receivers, once per LocalPlaybackExoPlayer.
     */
    private class PlayerListener implements Player.Listener {
        /**
         * Prefix of every JavaScript call; set per item by setIsVideoPlayback.
         */
        private String clientObjectName = "VlcAudioPlayer";
        /**
         * Time pulse on the player's looper, created in onPlaybackStart and cleared in
         * onPlaybackEnd.
         */
        private Handler timeHandler;
        private Runnable timeObserver;

        /**
         * The sleep timer runs on the main looper, not the player looper.
         */
        private final Handler sleepTimerHandler = new Handler(Looper.getMainLooper());
        private Runnable sleepTimerTask = null;
        /**
         * Current sleep mode; AfterItem is acted on in onPlaylistPosChanged, AtTime by the posted
         * task.
         */
        private SleepTimerState sleepTimerState = new SleepTimerState(SleepTimerMode.None, null);

        /**
         * On app ready or resume, rebuilds the web app's queue from the player: it sends
         * restorePlayQueueState with the server id and the id lists, and once that promise
         * resolves, the playlist, the current playlistItemId and the position.
         */
        private final BroadcastReceiver appReadyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String actionValue = intent.getAction();

                if ("com.mb.android.ACTION_APP_READY".equals(actionValue) || "com.mb.android.ACTION_APP_RESUME".equals(actionValue)) {
                    if (player == null)
                        return;

                    MediaItem currentItem = player.getCurrentMediaItem();

                    int currentIndex = getCurrentPlaylistIndex();
                    // Nothing is sent without loaded media, a current item or a valid index.
                    if (!hasMedia(null) || currentItem == null || currentIndex <= -1) {
                        return;
                    }


                    ArrayList<String> itemIds = new ArrayList<>();
                    ArrayList<String> playlistItemIds = new ArrayList<>();
                    ArrayList<MediaMetadataCompat> tracks = new ArrayList<>(getPlaylist());

                    if (tracks.isEmpty()) {
                        return;
                    }

                    // Items missing either id are left out of both lists, so the two arrays keep
                    // the same length.
                    for (MediaMetadataCompat item : tracks) {
                        String id = item.getString("itemId");
                        String playlistItemId = item.getString("playlistItemId");
                        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(playlistItemId)) {
                            continue;
                        }
                        itemIds.add(id);
                        playlistItemIds.add(playlistItemId);
                    }

                    // The server id comes from the first item in play order.
                    String serverId = tracks.get(0).getString("serverId");
                    if (TextUtils.isEmpty(serverId)) {
                        return;
                    }

                    // For object name X and server s1 the call reads
                    // X.restorePlayQueueState('s1',[item ids],[playlist item ids]), with the lists
                    // serialized as JSON arrays.
                    String restoreWebAppPlaylistCommand = String.format("%s.restorePlayQueueState('%s',%s,%s)",
                            clientObjectName,
                            serverId,
                            jsonSerializer.SerializeToString(itemIds),
                            jsonSerializer.SerializeToString(playlistItemIds));

                    String playQueueChangedCommand = String.format("%s.onPlaylistChanged(%s,%s);",
                            clientObjectName,
                            jsonSerializer.SerializeToString(playlistItemIds),
                            getCurrentPlaylistIndex());

                    // Also resets mCurrentItem to the player's current item.
                    if (currentItem.playbackProperties != null && currentItem.playbackProperties.tag instanceof MediaMetadataCompat) {
                        mCurrentItem = (MediaMetadataCompat) currentItem.playbackProperties.tag;
                        String playlistItemId = mCurrentItem.getString("playlistItemId");
                        playQueueChangedCommand += String.format(" %s.onPropertyChange('playlistItemId', '%s');", clientObjectName, playlistItemId);
                    }

                    playQueueChangedCommand += String.format(" %s.onPropertyChange('playlist-pos', %s);", clientObjectName, currentIndex);

                    String js = restoreWebAppPlaylistCommand + ".then(() => { " + playQueueChangedCommand + " });";
                    RespondToWebView(js);
                }
            }
        };

        /**
         * When the app pauses, secondary playback is destroyed while main playback goes on.
         */
        private final BroadcastReceiver appResignReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String actionValue = intent.getAction();
                if ("com.mb.android.ACTION_APP_PAUSE".equals(actionValue)) {
                    if (player == null) {
                        return;
                    }
                    if (isSecondaryPlayback) {
                        destroyPlayer();
                    }
                }
            }
        };

        /**
         * On a system volume change, tells the web layer with fromSystem true and, on the player
         * looper, reports a VolumeChange with the current speed, using 1.0 if reading it throws
         * IllegalStateException.
         */
        private final DefaultStreamVolumeObserver volumeObserver = new DefaultStreamVolumeObserver(context) {
            @Override
            public void onVolumeChanged(int value, int maxValue) {
                notifyVolumeChangeToWebView(value, true);

                runOrPost(() -> {
                    if (player == null) {
                        return;
                    }
                    float speed = 1.0f;
                    try {
                        speed = player.getPlaybackParameters().speed;
                    } catch (IllegalStateException ignored) {
                    }
                    reportManager.reportPlaybackProgress(ProgressEvent.VolumeChange, mCurrentItem, player.getMediaItemCount(), currentIndex, currentPosMs, isPaused(), getVolume(), speed, getRepeatMode(player.getRepeatMode()), player.getShuffleModeEnabled(), currentMediaSource);
                });
            }
        };

        /**
         * Sends each brightness change to the web layer.
         */
        private final DefaultScreenBrightnessObserver brightnessObserver = new DefaultScreenBrightnessObserver(context) {

            @Override
            public void onBrightnessChanged(int brightness) {
                RespondToWebView(String.format("%s.notifyBrightnessChange(%d, true);", clientObjectName, brightness));
                logger.Info("onBrightnessChanged %d", brightness);
            }
        };

        private final DisplayHelper displayHelper;

        public PlayerListener() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mb.android.ACTION_APP_READY");
            filter.addAction("com.mb.android.ACTION_APP_RESUME");
            LocalBroadcastManager.getInstance(context).registerReceiver(appReadyReceiver, filter);

            IntentFilter pauseFilter = new IntentFilter();
            pauseFilter.addAction("com.mb.android.ACTION_APP_PAUSE");
            LocalBroadcastManager.getInstance(context).registerReceiver(appResignReceiver, pauseFilter);

            displayHelper = new DisplayHelper(context, logger);
        }

        public void notifyVolumeChangeToWebView() {
            notifyVolumeChangeToWebView(volumeObserver.getVolume(), false);
        }

        public void notifyVolumeChangeToWebView(int val, boolean fromSystem) {
            RespondToWebView(String.format("%s.notifyVolumeChange(%d, %s);", clientObjectName, val, String.valueOf(fromSystem)));
        }

        /**
         * Started in onPlaybackStart and stopped by stop and destroyPlayer.
         */
        private void startObservers() {
            volumeObserver.start();
            brightnessObserver.start();
        }

        private void stopObservers() {
            volumeObserver.stop();
            brightnessObserver.stop();
        }

        public void setIsVideoPlayback(boolean video) {
            clientObjectName = video ? "VlcVideoPlayer" : "VlcAudioPlayer";
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // The duration is sent as the player returns it, C.TIME_UNSET included while unknown.
            if (player != null) {
                if (reason == 1) { // Timeline Source Update
                    RespondToWebView(String.format("%s.onPropertyChange('duration', %s);", clientObjectName, player.getDuration()));
                } else if (reason == 0) { // Playlist changed
                    onPlaylistChanged();
                }
            }
        }

        /**
         * Maps ExoPlayer states onto mLastState, ends playback on ENDED and on an unexpected IDLE,
         * and reports the resulting state to the callback on every change.
         */
        @Override
        public void onPlaybackStateChanged(int state) {
            switch (state) {
                case Player.STATE_ENDED:
                    mLastState = PlaybackStateCompat.STATE_STOPPED;
                    onPlaybackEnd();
                    break;
                case Player.STATE_BUFFERING:
                    mLastState = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case Player.STATE_IDLE:
                    // IDLE counts as an end only after something played or buffered, when not
                    // already stopped, and not during a retry.
                    if (mLastState != PlaybackStateCompat.STATE_STOPPED &&
                            mLastState != PlaybackStateCompat.STATE_NONE &&
                            !isRetryingOnError) {
                        // The player gets here when playback is stopped without ending (interruption)
                        mLastState = PlaybackStateCompat.STATE_STOPPED;
                        onPlaybackEnd();
                    }
                    break;
                case Player.STATE_READY:
                    // READY with playWhenReady false is left to onIsPlayingChanged, unless a pause
                    // came while buffering, which onIsPlayingChanged passed over.
                    if (player.getPlayWhenReady()) {
                        if (mLastState != PlaybackStateCompat.STATE_PLAYING) {
                            mLastState = PlaybackStateCompat.STATE_PLAYING;
                            if (!playbackStarted) {
                                onPlaybackStart();
                            }
                        }
                    } else if (mLastState == PlaybackStateCompat.STATE_BUFFERING) {
                        mLastState = PlaybackStateCompat.STATE_PAUSED;
                    }
                    break;
                default:
                    break;
            }

            // The retry flag lasts until the next state that is not buffering, so it covers one
            // stop or restart.
            if (state != Player.STATE_BUFFERING) {
                isRetryingOnError = false;
            }

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }
        }

        /**
         * Reaches PLAYING when play resumes in READY, unless mLastState is PAUSED, which
         * onIsPlayingChanged handles, and starts playback work if it has not started.
         */
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (playWhenReady && player.getPlaybackState() == Player.STATE_READY) {
                if (mLastState != PlaybackStateCompat.STATE_PLAYING && mLastState != PlaybackStateCompat.STATE_PAUSED) {
                    mLastState = PlaybackStateCompat.STATE_PLAYING;

                    if (!playbackStarted) {
                        onPlaybackStart();
                    }
                }
            }
        }

        /**
         * Marks playback started and runs the start work: the 'start-file' event, a one-second
         * time pulse, the initial video stream choice and video stats, the start report, observers
         * and locks.
         */
        private void onPlaybackStart() {
            if (player == null)
                return;

            playbackStarted = true;

            RespondToWebView(String.format("%s.onEvent('start-file');", clientObjectName));

            if (timeHandler == null) {
                timeHandler = new Handler(player.getApplicationLooper());
                // Reposts itself every 1000 ms on the player's looper while a player exists.
                timeObserver = () -> {
                    if (player != null) {
                        onTimeUpdate(true);
                        timeHandler.postDelayed(timeObserver, 1000);
                    }
                };
                timeHandler.post(timeObserver);
            }

            retryCount = 0;
            // Video is detected from the loaded track formats, not from the request's media type.
            if (hasMedia("video")) {
                setInitialVideoState();
                reportVideoStats();
            }

            reportManager.reportPlaybackStart(mCurrentItem, player.getMediaItemCount(), currentIndex, currentPosMs, currentMediaSource, getPlaylist(), true);

            mListener.startObservers();
            // Ensure we prevent the screen from locking while playing
            wakeWifiLockManager.acquireWakeLock();
            wakeWifiLockManager.acquireNetworkLock();
        }

        private void reportVideoStats() {
            reportVideoRenderer();
            reportDisplayMode(displayHelper.getCurrentDisplayMode());
        }

        /**
         * Sends the first video renderer's name with "VideoRenderer" removed, so
         * MediaCodecVideoRenderer becomes MediaCodec.
         */
        private void reportVideoRenderer() {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) {
                return;
            }

            int videoRendererIndex = getRendererIndex(mappedTrackInfo, C.TRACK_TYPE_VIDEO);
            if (videoRendererIndex == -1) {
                return;
            }

            Renderer renderer = player.getRenderer(videoRendererIndex);
            // Remove VideoRenderer in its name
            String rendererName = renderer.getName().replace("VideoRenderer", "");

            RespondToWebView(String.format("%s.onPropertyChange('renderer', '%s');", clientObjectName, rendererName));
        }

        /**
         * Formats height and refresh rate as "%d/%.2f": 2160 and 59.94 give "2160/59.94"; no mode
         * gives "null".
         */
        private void reportDisplayMode(@Nullable Display.Mode mode) {
            String modeName;
            if (mode == null) {
                modeName = "null";
            } else {
                modeName = Util.formatInvariant(
                        "%d/%.2f",
                        mode.getPhysicalHeight(),
                        mode.getRefreshRate()
                );
            }
            RespondToWebView(String.format("%s.onPropertyChange('display-mode', '%s');", clientObjectName, modeName));
        }

        /**
         * Stops the time pulse, reports the stop with the last stored position, sends 'ended',
         * hands the callback a PlayQueueState unless this is secondary playback, and releases the
         * locks.
         */
        private void onPlaybackEnd() {
            if (timeHandler != null) {
                timeHandler.removeCallbacks(timeObserver);
                timeHandler = null;
                timeObserver = null;
            }

            playbackStarted = false;

            int playlistCount = player == null ? 0 : player.getMediaItemCount();

            reportManager.reportPlaybackStop(mCurrentItem, playlistCount, currentIndex, currentPosMs, currentMediaSource, getPlaylist(), false);

            RespondToWebView(String.format("%s.onEvent('ended');", clientObjectName));

            // Notify Callback
            if (mCallback != null && !isSecondaryPlayback) {
                PlayQueueState state = new PlayQueueState();
                state.playbackPosition = getCurrentStreamPosition();
                state.setPlayQueue(getPlaylist());
                state.playQueueIndex = currentIndex;
                state.currentMediaSource = currentMediaSource;

                mCallback.onCompletion(mCurrentItem, state);
            }

            wakeWifiLockManager.releaseWakeLock();
            wakeWifiLockManager.releaseNetworkLock();
        }

        /**
         * Tells the web layer about shutdown. When UI reporting is off, mLastState goes back to
         * STATE_NONE and the callback hears it; the callback is also told that shuffle is off.
         */
        void onShutdown() {
            RespondToWebView(String.format("%s.onEvent('shutdown');", clientObjectName));

            playbackStarted = false;

            if (!shouldReportEventsToUI) {
                mLastState = PlaybackStateCompat.STATE_NONE;

                // Notify Callback
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mLastState);
                }
            }

            // Notify Callback
            if (mCallback != null) {
                mCallback.onShuffleModeChanged(false);
            }
        }

        /**
         * Called with a player present. Sends position, buffered position and seekable range to
         * the web layer. The status callback fires on every call except pulses while paused. The
         * position is stored and reported only while currentIndex matches the player's playlist
         * index, so a new item's time is not credited to the old one.
         */
        private void onTimeUpdate(boolean pulse) {
            long position = player.getCurrentPosition();
            RespondToWebView(String.format("%s.onPropertyChange('time-pos', %s);", clientObjectName, position));
            RespondToWebView(String.format("%s.onCacheUpdate(%s, %s);", clientObjectName, position, player.getBufferedPosition()));

            reportSeekableRanges();

            boolean isPaused = isPaused();
            if (!isPaused || !pulse) {
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mLastState);
                }
            }

            // Report progress only for the current playlist item
            if (currentIndex == getCurrentPlaylistIndex()) {

                currentPosMs = position;

                reportManager.reportPlaybackProgress(ProgressEvent.TimeUpdate, mCurrentItem, player.getMediaItemCount(), currentIndex, currentPosMs, isPaused, pulse, volumeObserver.getVolume(), player.getPlaybackParameters().speed, getRepeatMode(player.getRepeatMode()), player.getShuffleModeEnabled(), currentMediaSource);
            }
        }

        /**
         * Sends the current window's range in ms: a window starting at 0 in its period and lasting
         * 3,600,000 ms gives (0, 3600000). Windows not yet in the timeline, or of unknown
         * duration, are skipped.
         */
        private void reportSeekableRanges() {
            if (player.isCommandAvailable(Player.COMMAND_GET_TIMELINE)) {
                int currentWindowIndex = player.getCurrentMediaItemIndex();
                if (currentWindowIndex >= player.getCurrentTimeline().getWindowCount()) {
                    return;
                }

                Timeline.Window currentWindow = new Timeline.Window();
                player.getCurrentTimeline().getWindow(currentWindowIndex, currentWindow);
                if (currentWindow.durationUs == C.TIME_UNSET) {
                    return;
                }

                long positionInFirstPeriodMs = currentWindow.getPositionInFirstPeriodMs();
                RespondToWebView(String.format("%s.onSeekableRangeUpdate(%s, %s);", clientObjectName, positionInFirstPeriodMs, positionInFirstPeriodMs + currentWindow.getDurationMs()));
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            // Acts only for items with a tag and a known playlist index.
            if (mediaItem != null && mediaItem.playbackProperties != null && mediaItem.playbackProperties.tag != null) {
                int playlistIndex = getCurrentPlaylistIndex();
                if (playlistIndex != -1) {

                    // Skip a reported move to index 0 when playback started elsewhere in the playlist
                    if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED && startIndex != 0 && playlistIndex == 0) {
                        // keep the current position
                    } else {
                        onPlaylistPosChanged(playlistIndex, mediaItem, reason);
                    }
                }
            }
        }

        /**
         * Updates mCurrentIndex and mCurrentItem and reports relevant events to the webapp.
         */
        private void onPlaylistPosChanged(int playlistIndex, @NonNull MediaItem playingItem, int reason) {
            // Handle the track ending if necessary
            if (currentIndex != playlistIndex) {
                // A seek to another item sends no 'ended', but the server still gets a stop for
                // the old index, and an after-item sleep timer fires on any index change.
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                    // Report the end of the previous item.
                    RespondToWebView(String.format("%s.onEvent('ended');", clientObjectName));
                }
                reportManager.reportPlaybackStop(mCurrentItem, player.getMediaItemCount(), currentIndex, currentPosMs, currentMediaSource, getPlaylist(), false);

                if (sleepTimerState.sleepTimerMode == SleepTimerMode.AfterItem)
                    fireSleepTimerEvent();
            }

            // Make sure the new index is still valid and finish up after the previous track ends.
            if (playlistIndex < player.getMediaItemCount()) {
                // Handle the new track
                if (playingItem.playbackProperties.tag instanceof MediaMetadataCompat) {
                    mCurrentItem = (MediaMetadataCompat) playingItem.playbackProperties.tag;
                    String playlistItemId = mCurrentItem.getString("playlistItemId");
                    RespondToWebView(String.format("%s.onPropertyChange('playlistItemId', '%s');", clientObjectName, playlistItemId));
                    if (mCallback != null) {
                        mCallback.onMetadataChanged(mCurrentItem);
                    }
                }

                RespondToWebView(String.format("%s.onPropertyChange('playlist-pos', %s);", clientObjectName, playlistIndex));

                // Before playback has started only the index is updated; onPlaybackStart sends the
                // start report then.
                if (currentIndex != playlistIndex || !playbackStarted) {
                    currentIndex = playlistIndex;
                    if (playbackStarted)
                        reportManager.reportPlaybackStart(mCurrentItem, player.getMediaItemCount(), currentIndex, currentPosMs, currentMediaSource, getPlaylist(), true);
                }
            }
        }

        /**
         * Passes events on to the default handling.
         */
        @Override
        public void onEvents(Player player, Player.Events events) {
            Player.Listener.super.onEvents(player, events);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            // Not implemented.
        }

        /**
         * Ignored while buffering, ended or idle, leaving those to onPlaybackStateChanged;
         * otherwise sets PLAYING or PAUSED, tells the callback and web layer, and reports Pause or
         * Unpause.
         */
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {

            int playbackState = player.getPlaybackState();

            if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE)
                return;

            mLastState = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

            // Notify Callback
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState);
            }

            logger.Info("IsPlaying %s", isPlaying ? "true" : "false");
            RespondToWebView(String.format("%s.onPropertyChange('pause', %s);", clientObjectName, String.valueOf(!isPlaying)));

            reportManager.reportPlaybackProgress(isPlaying ? ProgressEvent.Unpause : ProgressEvent.Pause, mCurrentItem, player.getMediaItemCount(), currentIndex, currentPosMs, !isPlaying, volumeObserver.getVolume(), player.getPlaybackParameters().speed, getRepeatMode(player.getRepeatMode()), player.getShuffleModeEnabled(), currentMediaSource);
        }

        /**
         * Names the mode for the web layer, RepeatNone for off, and reports it with
         * getRepeatMode's number.
         */
        @Override
        public void onRepeatModeChanged(int repeatMode) {
            String mode;

            switch (repeatMode) {
                case Player.REPEAT_MODE_ONE:
                    mode = "RepeatOne";
                    break;
                case Player.REPEAT_MODE_ALL:
                    mode = "RepeatAll";
                    break;
                default: // Player.REPEAT_MODE_OFF
                    mode = "RepeatNone";
            }

            RespondToWebView(String.format("%s.onPropertyChange('repeat-mode', '%s');", clientObjectName, mode));

            reportManager.reportPlaybackProgress(ProgressEvent.RepeatModeChange, mCurrentItem, player.getMediaItemCount(), currentIndex, currentPosMs, isPaused(), volumeObserver.getVolume(), player.getPlaybackParameters().speed, getRepeatMode(repeatMode), player.getShuffleModeEnabled(), currentMediaSource);
        }

        /**
         * Play order changes with shuffle, so the playlist and current position are sent again
         * before the shuffle flag.
         */
        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            onPlaylistChanged();

            RespondToWebView(String.format("%s.onPropertyChange('playlist-pos', %s);", clientObjectName, getCurrentPlaylistIndex()));

            String onOff = String.valueOf(shuffleModeEnabled).toLowerCase();
            RespondToWebView(String.format("%s.onPropertyChange('shuffle', %s);", clientObjectName, onOff));

            reportManager.reportPlaybackProgress(ProgressEvent.ShuffleChange, mCurrentItem, player.getMediaItemCount(), currentIndex, currentPosMs, isPaused(), volumeObserver.getVolume(), player.getPlaybackParameters().speed, getRepeatMode(player.getRepeatMode()), shuffleModeEnabled, currentMediaSource);

            if (mCallback != null) mCallback.onShuffleModeChanged(shuffleModeEnabled);
        }

        /**
         * Asks for the current certificate to be checked through a synchronous
         * "verifyCurrentCertificate" broadcast.
         */
        private void sendVerifySSLBroadcast() {

            logger.Info("LocalPlaybackExoPlayer.sendVerifySSLBroadcast");

            Intent openIntent = new Intent("verifyCurrentCertificate");

            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcastSync(openIntent);
        }

        /**
         * Handling order: log by type, try a native TrueHD retry, retry as HLS once for an
         * unrecognized input format, fall back to software decoding after a MediaCodec renderer
         * error, skip to the next item for other source or renderer errors, and tolerate a surface
         * detach timeout in the background. Anything else, or a fallback that cannot run, ends in
         * onNonRecoverablePlaybackFailure. Errors that are not ExoPlaybackException are only
         * logged.
         */
        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            if (!(error instanceof ExoPlaybackException)) {
                logger.ErrorException("Playback Error errorCode=%s", error, error.getErrorCodeName());
                return;
            }

            ExoPlaybackException ex = (ExoPlaybackException) error;

            switch (ex.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    logger.ErrorException("Playback Error TYPE_SOURCE: ", ex.getSourceException());
                    // An SSL cause also triggers the certificate check; the error is still handled
                    // below.
                    if (ex.getSourceException().getCause() instanceof SSLException) {
                        sendVerifySSLBroadcast();
                    }
                    break;

                case ExoPlaybackException.TYPE_RENDERER:
                    logger.ErrorException("Playback Error TYPE_RENDERER: ", ex.getRendererException());
                    break;

                case ExoPlaybackException.TYPE_UNEXPECTED:
                    logger.ErrorException("Playback Error TYPE_UNEXPECTED: ", ex.getUnexpectedException());
                    break;
                case ExoPlaybackException.TYPE_REMOTE:
                    logger.Error("Playback Error TYPE_REMOTE: %s", ex.getMessage());
                    break;
            }

            // Success sets the flags so this retry is not repeated and the IDLE state it causes is
            // not taken as an end.
            if (tryNativeTrueHdFallback(ex)) {
                nativeTrueHdFallbackAttempted = true;
                trueHdMatOutputEnabled = false;
                isRetryingOnError = true;
                retryCount += 1;
                return;
            }

            // Only the first error of an item may try HLS; a later unrecognized format fails.
            if (ex.type == ExoPlaybackException.TYPE_SOURCE && ex.getSourceException() instanceof UnrecognizedInputFormatException) {
                if (retryCount == 0 && tryHLSPlayback()) {
                    isRetryingOnError = true;
                    retryCount += 1;
                } else {
                    onNonRecoverablePlaybackFailure();
                }
            } else if (ex.type == ExoPlaybackException.TYPE_RENDERER && ex.rendererName.toLowerCase().contains("mediacodec") && ex.rendererFormat != null && ex.rendererFormat.sampleMimeType != null) {
                String sampleMimeType = ex.rendererFormat.sampleMimeType;
                String lowerRendererName = ex.rendererName.toLowerCase();
                // Needs FFmpeg support for the format and either no retry yet or a different
                // renderer than last time: a first failure of "mediacodecaudiorenderer" retries,
                // the same name failing again afterwards fails.
                if (FfmpegLibrary.supportsFormat(ex.rendererFormat) && (retryCount == 0 || !lowerRendererName.equals(lastFailedMediaCodecRendererName))) {
                    lastFailedMediaCodecRendererName = lowerRendererName;
                    // Prefer the software decoder for this MIME type from now on.
                    logger.Info("Attempting to fallback to software decoding for %s", sampleMimeType);
                    preferredSoftwareRendererTypes.add(sampleMimeType);

                    isRetryingOnError = true;
                    player.pause();
                    player.prepare();
                    retryCount += 1;

                    // Disable the MediaCodec renderer so the next choice is the software or passthrough renderer.
                    DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
                    // Among renderers of the failed renderer's type, disables only the failed one
                    // and enables all others, so the track can only go to another renderer of that
                    // type.
                    for (int i = 0; i < player.getRendererCount(); i++) {
                        if (player.getRendererType(i) == player.getRendererType(ex.rendererIndex)) {
                            parametersBuilder.setRendererDisabled(i, ex.rendererIndex == i);
                        }
                    }
                    trackSelector.setParameters(parametersBuilder);

                    player.play();
                } else {
                    onNonRecoverablePlaybackFailure();
                }
            } else if (ex.type == ExoPlaybackException.TYPE_SOURCE || ex.type == ExoPlaybackException.TYPE_RENDERER) {
                // Moves to the next item in play order when there is one, preparing the player
                // again first.
                if (player.hasNextMediaItem()) {
                    int index = player.getNextMediaItemIndex();
                    player.pause();
                    player.prepare();
                    player.seekToDefaultPosition(index);
                    player.play();
                } else {
                    onNonRecoverablePlaybackFailure();
                }
            } else if (ex.errorCode == PlaybackException.ERROR_CODE_TIMEOUT && ex.getCause() instanceof ExoTimeoutException && ((ExoTimeoutException) ex.getCause()).timeoutOperation == ExoTimeoutException.TIMEOUT_OPERATION_DETACH_SURFACE) {
                boolean paused = !ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
                if (paused) {
                    logger.Info("Surface detach timed out while activity was paused");
                } else {
                    logger.Info("Surface detach timed out while activity was not paused");
                    onNonRecoverablePlaybackFailure();
                }
            } else {
                onNonRecoverablePlaybackFailure();
            }
        }

        /**
         * Marks the error state, tells the callback with the text "No Compatible Streams",
         * destroys the player when UI reporting is off and a retry was already made, and sends
         * 'error' to the web layer.
         */
        private void onNonRecoverablePlaybackFailure() {
            mLastState = PlaybackStateCompat.STATE_ERROR;

            // Notify Callback
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mLastState, "No Compatible Streams");
            }

            //  Destroy the player to ensure the playback stops.
            if (!shouldReportEventsToUI) {
                if (retryCount > 0) {
                    destroyPlayer();
                }
            }

            RespondToWebView(String.format("%s.onEvent('error');", clientObjectName));
        }

        /**
         * Replaces the current queue item with an HLS source for the same URI and tag at the same
         * index, then prepares and starts it from its default position. Returns false when the
         * current index is past the queue.
         */
        private boolean tryHLSPlayback() {
            int currentIndex = player.getCurrentMediaItemIndex();

            if (currentIndex >= player.getMediaItemCount()) {
                return false;
            }

            logger.Info("Attempting to fallback to HLS playback");

            Timeline.Window window = new Timeline.Window();
            Object tag = player.getCurrentTimeline().getWindow(currentIndex, window).tag;

            player.removeMediaItem(currentIndex);

            // The tag is cast to metadata, as both play methods and queueItems tag their items
            // with it.
            MediaMetadataCompat metadata = (MediaMetadataCompat) tag;

            MediaItem item = new MediaItem.Builder()
                    .setTag(tag)
                    .setUri(resolveUri(metadata.getDescription().getMediaUri())).build();

            final HlsMediaSource mediaSource = new HlsMediaSource.Factory(upstreamFactory).experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction).createMediaSource(item);
            player.addMediaSource(currentIndex, mediaSource);
            player.prepare();
            player.seekToDefaultPosition(currentIndex);

            return true;
        }

        /**
         * Applies only while MAT output is on and not yet retried, for an AudioTrack init failure
         * on a TrueHD format at a valid audio renderer. It saves item, position and play intent,
         * sends every audio renderer an AudioTrackAudioOutputProvider built with defaults, then
         * seeks back, prepares and restores play intent.
         */
        private boolean tryNativeTrueHdFallback(ExoPlaybackException ex) {
            // Retry a failed TrueHD MAT output once with the native audio output.
            if (player == null || !trueHdMatOutputEnabled || nativeTrueHdFallbackAttempted || ex.type != ExoPlaybackException.TYPE_RENDERER
                    || ex.errorCode != PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED || ex.rendererFormat == null
                    || !MimeTypes.AUDIO_TRUEHD.equals(ex.rendererFormat.sampleMimeType) || ex.rendererIndex < 0
                    || ex.rendererIndex >= player.getRendererCount() || player.getRendererType(ex.rendererIndex) != C.TRACK_TYPE_AUDIO) {
                return false;
            }

            int windowIndex = player.getCurrentMediaItemIndex();
            long position = player.getCurrentPosition();
            boolean playWhenReady = player.getPlayWhenReady();

            logger.Info("Retrying TrueHD playback with the native audio output");

            AudioTrackAudioOutputProvider audioOutputProvider = new AudioTrackAudioOutputProvider.Builder(context).build();
            player.pause();

            for (int i = 0; i < player.getRendererCount(); ++i) {
                if (player.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                    // 20: set audio output provider message
                    player.createMessage(player.getRenderer(i))
                            .setType(20)
                            .setPayload(audioOutputProvider)
                            .send();
                }
            }
            player.seekTo(windowIndex, position);
            player.prepare();
            player.setPlayWhenReady(playWhenReady);
            return true;
        }

        /**
         * Any jump after start, such as a seek or an item change, sends an immediate time update.
         */
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (playbackStarted) {
                onTimeUpdate(false);
            }
        }

        /**
         * Sends and reports each speed change.
         */
        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            RespondToWebView(String.format("%s.onPropertyChange('speed', %s);", clientObjectName, String.valueOf(playbackParameters.speed)));

            reportManager.reportPlaybackProgress(ProgressEvent.PlaybackRateChange, mCurrentItem, player.getMediaItemCount(), currentIndex, currentPosMs, isPaused(), volumeObserver.getVolume(), playbackParameters.speed, getRepeatMode(player.getRepeatMode()), player.getShuffleModeEnabled(), currentMediaSource);
        }

        /**
         * Aspect ratio is pixel ratio × width / height: 1920×1080 at 1.0 gives about 1.78, and
         * 720×576 at 1.4222 gives 1024 / 576, also about 1.78. Unknown or non-positive sizes are
         * skipped.
         */
        @Override
        public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
            if (videoSize == VideoSize.UNKNOWN || videoSize.width <= 0 || videoSize.height <= 0) {
                return;
            }

            float aspectRatio = (float) (videoSize.pixelWidthHeightRatio * videoSize.width) / videoSize.height;

            sendVideoAspectChangedBroadcast(aspectRatio);
        }

        /**
         * Sends the offset in milliseconds as the 'sub-delay' property.
         */
        public void onSubtitleOffsetChanged(long offsetMs) {
            RespondToWebView(String.format("%s.onPropertyChange('sub-delay', %s);", clientObjectName, offsetMs));
        }

        public void onPlaylistItemRemoved(MediaMetadataCompat item) {
            RespondToWebView(String.format("%s.onPlaylistItemRemoved('%s')", clientObjectName, item.getString("playlistItemId")));
        }

        /**
         * The index is sent quoted, as a string.
         */
        public void onPlaylistItemMoved(String id, int index) {
            RespondToWebView(String.format("%s.onPlaylistItemMoved('%s','%s')", clientObjectName, id, index));
        }

        /**
         * Sends playlist item ids in play order with the current position, guarded so a web object
         * without onPlaylistChanged is skipped, and gives the callback the same tracks.
         */
        public void onPlaylistChanged() {
            ArrayList<String> playlistItemIds = new ArrayList<>();

            ArrayList<MediaMetadataCompat> tracks = new ArrayList<>(getPlaylist());
            for (MediaMetadataCompat item : tracks) {
                String playlistItemId = item.getString("playlistItemId");
                playlistItemIds.add(playlistItemId);
            }

            RespondToWebView(String.format("if(%s.onPlaylistChanged) { %s.onPlaylistChanged(%s,%s) }",
                    clientObjectName,
                    clientObjectName,
                    jsonSerializer.SerializeToString(playlistItemIds),
                    getCurrentPlaylistIndex()));

            if (mCallback != null) {
                mCallback.onQueueChanged(tracks);
            }
        }

        /**
         * Serializes first; if that fails, the previous state and timer stay. Then stores the
         * state: None and AfterItem cancel any timed task, AtTime requires an end time and
         * schedules it. The new state goes to the web layer.
         */
        public void setSleepTimer(SleepTimerState sleepTimerState) {
            String sleepTimerStateJson;
            try {
                sleepTimerStateJson = jsonSerializer.SerializeToString(sleepTimerState);
            } catch (Exception ex1) {
                logger.ErrorException("Failed to serialize SleepTimerMode", ex1);
                return;
            }
            this.sleepTimerState = sleepTimerState;
            switch (sleepTimerState.sleepTimerMode) {
                case None:
                case AfterItem:
                    cancelSleepTimer();
                    break;
                case AtTime: {
                    Date endTime = Assertions.checkNotNull(sleepTimerState.sleepTimerEndTime);
                    startSleepTimer(endTime);
                    break;
                }
            }
            RespondToWebView(String.format("%s.onPropertyChange('sleep-timer', '%s');", clientObjectName, sleepTimerStateJson));
        }

        private void cancelSleepTimer() {
            if (sleepTimerTask != null) {
                sleepTimerHandler.removeCallbacks(sleepTimerTask);
                sleepTimerTask = null;
            }
        }

        /**
         * The delay is end time minus now: ten minutes ahead gives 600,000 ms. A past end time
         * posts nothing, though the AtTime state stays stored.
         */
        private void startSleepTimer(final Date endTime) {
            cancelSleepTimer();
            sleepTimerTask = () -> {
                fireSleepTimerEvent();
                sleepTimerTask = null;
            };
            long delayMillis = endTime.getTime() - System.currentTimeMillis();
            if (delayMillis > 0) {
                logger.Info("Starting SleepTimer with end time %s", endTime);
                sleepTimerHandler.postDelayed(sleepTimerTask, delayMillis);
            } else {
                logger.Info("SleepTimer target time is in the past %s. Ignoring...", endTime);
            }
        }

        /**
         * In the foreground (STARTED or later) the web layer handles the timer; otherwise playback
         * pauses here. The timer then resets to None, which also updates the web layer.
         */
        private void fireSleepTimerEvent() {
            logger.Info("SleepTimer event fired at %s", new Date());
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                RespondToWebView(String.format("%s.onEvent('sleep-timer-fired');", clientObjectName));
            } else {
                pause();
            }
            setSleepTimer(new SleepTimerState(SleepTimerMode.None, null));
        }

        /**
         * Every JavaScript message goes through here and is dropped when UI reporting is off.
         */
        private void RespondToWebView(final String js) {
            if (shouldReportEventsToUI) {
                messenger.sendMessage(js);
            }
        }
    }

    /**
     * Sends cues to the shared SubtitleView. For transcoded video, cues at line -1.0 get an unset
     * line with their line type kept, so the view places them itself.
     */
    private class TextOutputListener implements Player.Listener {
        @Override
        public void onCues(List<Cue> cues) {
            if (VideoManager.mSubtitleView != null) {
                if (isTranscodedVideo) {
                    List<Cue> fixedCues = new ArrayList<>();
                    for (Cue cue : cues) {
                        if (cue.line == -1.0f) {
                            fixedCues.add(cue.buildUpon().setLine(Cue.DIMEN_UNSET, cue.lineType).build());
                        } else {
                            fixedCues.add(cue);
                        }
                    }
                    cues = fixedCues;
                }
                VideoManager.mSubtitleView.setCues(cues);
            }
        }
    }

    /**
     * Keeps the audio effect control session matched to the player's audio session id.
     */
    private class ExoAudioListener implements Player.Listener {
        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
            logger.Info("LocalPlaybackExoPlayer.onAudioSessionIdChanged: %d", audioSessionId);
            sendOpenAudioEffectControlBroadcast(audioSessionId);
        }

        /**
         * Only music content opens a session; the id is set on the player before the broadcast
         * goes out.
         */
        public void sendOpenAudioEffectControlBroadcast(int audioSessionId) {
            if (player.getAudioAttributes().contentType != C.AUDIO_CONTENT_TYPE_MUSIC) return;

            logger.Info("LocalPlaybackExoPlayer.sendOpenAudioEffectControlBroadcast audioSessionId: %d", audioSessionId);
            player.setAudioSessionId(audioSessionId);
            final Intent openIntent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            openIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
            openIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
            openIntent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);

            context.sendBroadcast(openIntent);
        }
    }

    /**
     * Attached in play(item) to the main source and to each external subtitle source; queueItems
     * hands it the format changes and completed loads of cached sources. Callbacks run on
     * playerHandler's looper.
     */
    private final MediaSourceEventListener mediaSourceEventListener = new MediaSourceEventListener() {
        // Last downstream format from any source this listener is on; tryGetMimeType uses it as
        // the saved stream's type.
        private Format lastFormat;

        // Only logs and then defers to the default handling.
        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount) {
            logger.Info("onLoadStarted windowIndex: %d retryCount: %d", windowIndex, retryCount);
            MediaSourceEventListener.super.onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, retryCount);
        }

        // Saves a fully cached load through StreamRecord: it must be media data that reaches the
        // item's end and belongs to a metadata window that may be saved. Continuous spans are
        // joined off the calling thread and saved; a broken cache is removed.
        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            logger.Info("onLoadCompleted windowIndex: %d", windowIndex);
            // Stock media3 reports a progressive load with an unknown track type. A load reported
            // after the player was destroyed is dropped.
            if (player == null || mediaLoadData.dataType != C.DATA_TYPE_MEDIA || (mediaLoadData.trackType != C.TRACK_TYPE_AUDIO && mediaLoadData.trackType != C.TRACK_TYPE_UNKNOWN)) {
                return;
            }

            // Allow a few milliseconds tolerance between real media end time and reported media end time,
            // or accept an unknown duration
            long msTolerance = 300;
            // With duration 200,000 ms, a load ending at 199,800 is 200 short and counts; one
            // ending at 199,500 is 500 short and is ignored.
            boolean canonicalEndTime = player.getDuration() - mediaLoadData.mediaEndTimeMs <= msTolerance
                    || player.getDuration() == C.TIME_UNSET;
            if (!canonicalEndTime) {
                return;
            }

            Timeline.Window window = new Timeline.Window();
            // The window index may lie past the current timeline, for example after items were
            // removed.
            if (windowIndex >= player.getCurrentTimeline().getWindowCount()) {
                return;
            }
            player.getCurrentTimeline().getWindow(windowIndex, window);
            Object tag = window.tag;
            if (!(tag instanceof MediaMetadataCompat)) {
                logger.Warn("Unable to get server id and item id for cached audio stream.");
                return;
            }
            MediaMetadataCompat metadata = (MediaMetadataCompat) tag;
            long durationMs = window.getDurationMs();
            String serverId = metadata.getString("serverId");
            String itemId = metadata.getString("itemId");
            String title;
            if (metadata.getDescription().getTitle() == null) {
                title = "Media";
            } else {
                title = metadata.getDescription().getTitle().toString();
            }

            // Checked again at completion, this time including the size prediction.
            if (!getSaveStreamEnabled(metadata)) {
                return;
            }

            DataSpec dataSpec = loadEventInfo.dataSpec;
            if (dataSpec == null) {
                return;
            }
            // No format seen and no audio track selected means no MIME type, so nothing is saved.
            String mimeType = tryGetMimeType();
            if (mimeType == null) {
                logger.Info("Failed to determine mime type for cached stream.");
                return;
            }

            // The same key the cache data source wrote under, since both use audioCacheKeyFactory.
            String cacheKey = audioCacheKeyFactory.buildCacheKey(dataSpec);

            // Check whether the cached spans are continuous from the start.
            NavigableSet<CacheSpan> cacheSpanNavigableSet = cache.getCachedSpans(cacheKey);
            long position = 0;
            File cacheFile = null;
            boolean continuous = true;
            // Spans come in position order: 0 + 5,242,880 followed by a span at 5,242,880 is
            // continuous, while a span starting past the running end, or a span that is not
            // cached, breaks it.
            for (CacheSpan span : cacheSpanNavigableSet) {
                if (span.position != position || !span.isCached) {
                    logger.Warn("Discontinuity detected in cached stream.");
                    continuous = false;
                    break;
                }
                if (cacheFile == null) {
                    cacheFile = span.file;
                }
                position += span.length;
            }

            if (continuous && cacheFile != null) {
                File finalCacheFile = cacheFile;
                String finalTitle = title;
                // The spans' files are joined into one, which is handed over. Saving runs off the
                // calling thread.
                AsyncTask.execute(() -> {
                    File joinedFile = joinSpanFiles(cacheSpanNavigableSet, finalCacheFile);
                    if (joinedFile != null) {
                        streamRecord.saveCachedStream(joinedFile, mimeType, finalTitle, serverId, itemId, durationMs);
                    }
                });
                return;
            }

            // The cache is incomplete, so drop it
            for (CacheSpan span : cacheSpanNavigableSet) {
                cache.removeSpan(span);
            }

            if (cacheFile == null) {
                logger.Warn("Unable to retrieve cached content file for audio stream.");
                return;
            }

            cacheFile.delete();
        }

        // Canceled loads are only logged, with the track format when known.
        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            logger.Info("ExoPlayer onLoadCanceled%s", mediaLoadData.trackFormat != null ? ": " + mediaLoadData.trackFormat : "");
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            logger.Info("ExoPlayer onLoadError, wasCanceled %s%s", wasCanceled, mediaLoadData.trackFormat != null ? ": " + mediaLoadData.trackFormat : "");
        }

        // Records every format; for external subtitle media only, turns the media start time into
        // the subtitle offset: 1,500 ms becomes 1,500,000 us, and the web layer hears 1500 ms only
        // when the value changes.
        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            logger.Info("onDownstreamFormatChanged");
            lastFormat = mediaLoadData.trackFormat;

            if (mediaLoadData.dataType != C.DATA_TYPE_MEDIA || mediaLoadData.trackType != C.TRACK_TYPE_TEXT || mediaLoadData.trackFormat == null) {
                return;
            }

            // Update the subtitle offset only for external subtitle formats.
            if (mediaLoadData.trackFormat.id == null || !isExternalFormat(mediaLoadData.trackFormat)) {
                return;
            }

            long mediaStartTimeUs = Util.msToUs(mediaLoadData.mediaStartTimeMs);
            if (currentSubtitleOffsetUs != mediaStartTimeUs) {
                currentSubtitleOffsetUs = mediaStartTimeUs;
                mListener.onSubtitleOffsetChanged(Util.usToMs(currentSubtitleOffsetUs));
            }
        }

        // Matches the format id against each external source's media id.
        private boolean isExternalFormat(Format format) {
            for (ExternalSubtitleSource mediaSource : externalSources) {
                if (mediaSource.getMediaItem().mediaId.equals(format.id)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A single span gives its own file. More spans are copied in order into a new file beside
         * the first, which the cache deletes at its next start if it is left there; null when the
         * copy fails.
         */
        private File joinSpanFiles(NavigableSet<CacheSpan> spans, File firstFile) {
            if (spans.size() == 1) {
                return firstFile;
            }
            File joinedFile = new File(firstFile.getPath() + ".joined");
            // Copies each span file whole, in position order, into the joined file; on an IO error
            // the partial file is deleted.
            try (FileChannel out = new FileOutputStream(joinedFile).getChannel()) {
                for (CacheSpan span : spans) {
                    try (FileChannel in = new FileInputStream(span.file).getChannel()) {
                        in.transferTo(0, in.size(), out);
                    }
                }
                return joinedFile;
            } catch (IOException e) {
                logger.ErrorException("Failed to join cached stream files.", e);
                joinedFile.delete();
                return null;
            }
        }

        // Prefers the last downstream format, then the selected audio format; returns the sample
        // MIME type, or the container type when the sample type is null.
        @SuppressWarnings("ConstantConditions")
        private String tryGetMimeType() {
            String mimeType;
            Format format = lastFormat;
            if (format == null) {
                format = tryGetFormatFromTrackSelection();
                if (format == null) {
                    return null;
                }
            }
            if (format.sampleMimeType == null) {
                mimeType = format.containerMimeType;
            } else {
                mimeType = format.sampleMimeType;
            }
            return mimeType;
        }

        // First selected format whose sample MIME type contains "audio", such as audio/mpeg.
        private Format tryGetFormatFromTrackSelection() {
            TrackSelectionArray selections = player.getCurrentTrackSelections();
            for (int i = 0; i < selections.length; i++) {
                TrackSelection selection = selections.get(i);
                if (selection == null) {
                    continue;
                }
                Format format = selection.getFormat(0);
                if (format.sampleMimeType == null) {
                    continue;
                }
                if (format.sampleMimeType.toLowerCase().contains("audio")) {
                    return format;
                }
            }
            return null;
        }
    };

    /**
     * Wider than MimeTypes.isText: also counts VobSub, SubRip, DVB, MP4 WebVTT, TTML, PGS and the
     * SMIL type registered at class load.
     */
    private static boolean isText(String mimeType) {
        return MimeTypes.isText(mimeType)
                || MimeTypes.APPLICATION_VOBSUB.equals(mimeType)
                || MimeTypes.APPLICATION_SUBRIP.equals(mimeType)
                || MimeTypes.APPLICATION_DVBSUBS.equals(mimeType)
                || MimeTypes.APPLICATION_MP4VTT.equals(mimeType)
                || MimeTypes.APPLICATION_TTML.equals(mimeType)
                || MimeTypes.APPLICATION_PGS.equals(mimeType)
                || "application/smil".equals(mimeType);
    }

    /**
     * True on API 33 (TIRAMISU) or later for devices whose codename starts with one of five
     * prefixes.
     */
    private static boolean needsMpeg2Workaround() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && (Build.DEVICE.startsWith("oriole") //  Pixel 6
                || Build.DEVICE.startsWith("raven") //  Pixel 6 Pro
                || Build.DEVICE.startsWith("bluejay") // Pixel 6A
                || Build.DEVICE.startsWith("panther") //  Pixel 7
                || Build.DEVICE.startsWith("cheetah")); //  Pixel 7 Pro
    }

    /**
     * Numeric repeat mode for progress reports: 0 off, 1 one, 2 all; unknown values count as off.
     */
    private int getRepeatMode(int repeatMode) {
        switch (repeatMode) {
            case Player.REPEAT_MODE_ONE:
                return 1;
            case Player.REPEAT_MODE_ALL:
                return 2;
            case Player.REPEAT_MODE_OFF:
            default:
                return 0;
        }
    }
}

/*
 * Exposes media playback controls to JavaScript in the app's WebView, turning each call into
 * either a MediaControllerCompat transport action or an Intent with a CMD_NAME extra that
 * MainActivity.tryStartService starts against MediaService. The methods marked
 * @JavascriptInterface are the entry points, and the private helpers are reached only through
 * sendLocalPlaybackCommand, which parses a command name and a string value and routes to them.
 * Every method shares the logger and activity fields, and most catch and log exceptions instead of
 * returning them to the page. Two static helpers convert repeat modes between the page's strings
 * and PlaybackStateCompat constants.
 */
package com.mb.android.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.JavascriptInterface;

import com.mb.android.MainActivity;
import com.mb.android.model.extensions.StringHelper;
import com.mb.android.model.logging.ILogger;

/**
 * Holds no playback state of its own. Each call builds a fresh Bundle or Intent, so calls are
 * independent, and their order matters only to the receiving session or service.
 */
public class MediaPlayerBridge {

    /**
     * Failures on every JavaScript path end here, because the catch blocks log the exception
     * instead of rethrowing it to the page.
     */
    private final ILogger logger;
    /**
     * Supplies the media controller, the AudioManager, the video manager and tryStartService, so
     * every command in this class goes through this one activity.
     */
    private final MainActivity activity;

    public MediaPlayerBridge(ILogger logger, MainActivity activity) {
        this.logger = logger;
        this.activity = activity;
    }

    /**
     * Entry point for video playback. The activity's video manager is ensured first, then all
     * arguments go into one Bundle under fixed keys, with mediaType set to "Video". If the
     * activity has a controller, the request goes through playFromMediaId with itemId. Otherwise
     * the same Bundle is copied into a "playMedia" Intent, so the same keys arrive either way.
     * Failures are only logged, and the page gets no result.
     */
    @JavascriptInterface
    public void playVideo(
            final String path,
            final boolean isLocal,
            final String itemId,
            final String itemJson,
            final String mediaSourceJson,
            final boolean isTranscoding,
            final long startPositionMs,
            final int videoStreamIndex,
            final int audioStreamIndex,
            final int subtitleStreamIndex,
            final String posterUrl) {

        activity.ensureVideoManager();

        try {
            Bundle bundle = new Bundle();
            bundle.putString("path", path);
            bundle.putString("item", itemJson);
            bundle.putString("itemId", itemId);
            bundle.putString("mediaSource", mediaSourceJson);
            bundle.putString("posterUrl", posterUrl);
            bundle.putBoolean("isLocal", isLocal);
            bundle.putLong("startPositionMs", startPositionMs);
            bundle.putString("mediaType", "Video");
            bundle.putInt("videoStreamIndex", videoStreamIndex);
            bundle.putInt("audioStreamIndex", audioStreamIndex);
            bundle.putInt("subtitleStreamIndex", subtitleStreamIndex);
            bundle.putBoolean("isTranscoding", isTranscoding);

            // getMediaController returns null until a controller has been set on the activity, so
            // both the controller and its transport controls are checked before use.
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
            MediaControllerCompat.TransportControls transportControls = mediaController == null ? null : mediaController.getTransportControls();

            if (transportControls != null) {
                transportControls.playFromMediaId(itemId, bundle);
            } else {
                // No media session yet, so hand the request to the service directly
                Intent cmdIntent = new Intent(activity, MediaService.class);
                cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

                cmdIntent.putExtra("CMD_NAME", "playMedia");
                // putExtras copies every key from the Bundle, so the Intent carries the same names
                // as the playFromMediaId extras.
                cmdIntent.putExtras(bundle);

                activity.tryStartService(cmdIntent);
            }

        } catch (Exception e) {
            logger.ErrorException("Error starting video", e);
        }
    }

    /**
     * Reached only from the "playpause" branch of sendLocalPlaybackCommand. Pause and unpause use
     * the controller, but this toggle goes to MediaService as an Intent that carries the player
     * id.
     */
    private void playPauseMedia(final String playerId) {
        logger.Info("MainActivity.playPauseMedia");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "com.emby.playpause");
            cmdIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in playPauseMedia", e);
        }
    }

    /**
     * Sends the aspect value to the service and then applies it directly through the video
     * manager's setResizeMode. Both steps share one try block, so if starting the service throws,
     * the resize is skipped.
     */
    private void setVideoAspectRatio(final String value) {
        logger.Info("MainActivity.setVideoAspectRatio");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "setVideoAspectRatio");
            cmdIntent.putExtra("value", value);

            activity.tryStartService(cmdIntent);

            activity.getVideoManager().setResizeMode(value);

        } catch (Exception e) {
            logger.ErrorException("Error in setVideoAspectRatio", e);
        }
    }

    /**
     * Posts the change to the UI thread, because JavaScript interface calls arrive on a WebView
     * background thread. The caller has already clamped the value to 0..100 and rounded it, so a
     * whole number arrives as a float. Errors inside the Runnable are logged there, since they
     * happen after this method returns.
     */
    private void setVideoBrightness(final float value) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    activity.getVideoManager().setBrightness(value);
                } catch (Exception e) {
                    logger.ErrorException("Error sending command %s to Player", e);
                }
            }
        });
    }

    /**
     * Sends a skip-forward command for one player to MediaService. Like the other private helpers,
     * it is reached only from sendLocalPlaybackCommand and logs errors rather than throwing them.
     */
    private void nextTrack(String playerId) {
        logger.Info("MainActivity.nextTrack");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "com.emby.next");
            cmdIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in nextTrack", e);
        }
    }

    /**
     * Same as nextTrack except for CMD_NAME. The player id uses the same extra key as the other
     * per-player commands.
     */
    private void prevTrack(String playerId) {
        logger.Info("MainActivity.prevTrack");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "com.emby.prev");
            cmdIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in prevTrack", e);
        }
    }

    /**
     * The caller has already raised a negative index to 0. No upper bound is checked here, so an
     * index past the end of the playlist is passed on unchanged.
     */
    private void playAtIndex(String playerId, final int index) {
        logger.Info("MainActivity.playAtIndex");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "playAtIndex");
            cmdIntent.putExtra("index", index);
            cmdIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in playAtIndex", e);
        }
    }

    /**
     * mode is the page's raw repeat string, for example "RepeatAll". It is sent as text, not
     * converted through repeatModeStringToPlaybackState.
     */
    private void setRepeatMode(String playerId, final String mode) {
        logger.Info("MainActivity.setRepeatMode");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "setRepeatMode");
            cmdIntent.putExtra("mode", mode);
            cmdIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in setRepeatMode", e);
        }
    }

    /**
     * The caller builds the boolean by matching "true" ignoring case, so null or any other text
     * sends false.
     */
    private void setShuffle(String playerId, final boolean shuffle) {
        logger.Info("MainActivity.setShuffle");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "setShuffle");
            cmdIntent.putExtra("shuffle", shuffle);
            cmdIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in setShuffle", e);
        }
    }

    /**
     * Maps page strings to repeat constants ignoring case. "repeatall" gives REPEAT_MODE_ALL,
     * "RepeatOne" gives REPEAT_MODE_ONE, and anything else, including "RepeatNone" or an unknown
     * word, gives REPEAT_MODE_NONE. repeatMode must not be null, because equalsIgnoreCase is
     * called on it.
     */
    public static int repeatModeStringToPlaybackState(String repeatMode) {
        if (repeatMode.equalsIgnoreCase("RepeatAll")) {
            return PlaybackStateCompat.REPEAT_MODE_ALL;
        }
        if (repeatMode.equalsIgnoreCase("RepeatOne")) {
            return PlaybackStateCompat.REPEAT_MODE_ONE;
        }
        return PlaybackStateCompat.REPEAT_MODE_NONE;
    }

    /**
     * Reverse of repeatModeStringToPlaybackState. REPEAT_MODE_GROUP has no string of its own and
     * reports "RepeatAll", so a round trip turns GROUP into ALL. Any other constant reports
     * "RepeatNone".
     */
    public static String playbackStateRepeatModeToString(int stateMode) {
        if (stateMode == PlaybackStateCompat.REPEAT_MODE_ONE) {
            return "RepeatOne";
        } else if (stateMode == PlaybackStateCompat.REPEAT_MODE_ALL || stateMode == PlaybackStateCompat.REPEAT_MODE_GROUP) {
            return "RepeatAll";
        }
        return "RepeatNone";
    }

    /**
     * rate comes from Float.parseFloat in the caller, so "1.5" arrives as 1.5f. It is not
     * range-checked before being sent.
     */
    private void setPlaybackRate(String playerId, final float rate) {
        logger.Info("MainActivity.setPlaybackRate");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "setPlaybackRate");
            cmdIntent.putExtra("rate", rate);
            cmdIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in setPlaybackRate", e);
        }
    }

    /**
     * Sends an absolute offset. The value must parse as a whole long, so "250" works, but "2.5"
     * throws NumberFormatException in the caller and the command is only logged.
     */
    private void setSubtitleOffset(String playerId, final long offset) {
        logger.Info("MainActivity.setSubtitleOffset");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "setSubtitleOffset");
            cmdIntent.putExtra("offset", offset);
            cmdIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in setSubtitleOffset", e);
        }
    }

    /**
     * Uses the same extras as setSubtitleOffset, so CMD_NAME alone separates a relative change
     * from an absolute one.
     */
    private void incrementSubtitleOffset(String playerId, final long offset) {
        logger.Info("MainActivity.incrementSubtitleOffset");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "incrementSubtitleOffset");
            cmdIntent.putExtra("offset", offset);
            cmdIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in incrementSubtitleOffset", e);
        }
    }

    /**
     * Starts audio playback: the item list and media source JSON are stored in
     * AudioPlaybackRequestStore and only the request id travels, together with a start index and
     * position. Unlike playVideo, it never tries the controller: it always sends a
     * "playAudioPlaylist" Intent, with mediaType fixed to "Audio".
     */
    @JavascriptInterface
    public void playAudioVlc(final boolean isLocal, final String itemsJson, final String mediaSourceJson, final int startIndex, final long startPositionMs, boolean shuffle, boolean fullscreen, final int itemPageIndex) {

        try {
            Bundle bundle = new Bundle();
            bundle.putString(MediaService.EXTRA_AUDIO_REQUEST_ID, AudioPlaybackRequestStore.INSTANCE.put(itemsJson, mediaSourceJson));
            bundle.putBoolean("isLocal", isLocal);
            bundle.putInt("startIndex", startIndex);
            bundle.putLong("startPositionMs", startPositionMs);
            bundle.putString("mediaType", "Audio");
            bundle.putBoolean("fullscreen", fullscreen);
            bundle.putBoolean("shuffle", shuffle);
            bundle.putInt("itemPageIndex", itemPageIndex);

            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "playAudioPlaylist");
            cmdIntent.putExtras(bundle);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error starting audio", e);
        }
    }

    /**
     * When destroyPlayer is true, the session is stopped through the transport controls. Otherwise
     * a stop custom action carries destroyplayer as the string "false" plus the player id. The
     * result comes from the playback state read right after sending, and is true only for
     * STATE_STOPPED or STATE_NONE. There is no try block, so any exception reaches the JavaScript
     * caller.
     */
    @JavascriptInterface
    public boolean stop(String playerId, boolean destroyPlayer) {
        if (destroyPlayer) {
            MediaControllerCompat.getMediaController(activity).getTransportControls().stop();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("destroyplayer", String.valueOf(false));
            bundle.putString("com.mb.android.EXTRA_PLAYER_ID", playerId);

            MediaControllerCompat.getMediaController(activity).getTransportControls().sendCustomAction("com.emby.stop", bundle);
        }

        int state = MediaControllerCompat.getMediaController(activity).getPlaybackState().getState();

        return state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_NONE;
    }

    /**
     * Central dispatcher for commands from the page. Command names are matched ignoring case,
     * value is parsed per command, and unknown names fall through with no effect. If playback was
     * not already marked local, the activity is switched to local playback before the dispatch and
     * set back to non-local after it.
     */
    @JavascriptInterface
    public void sendLocalPlaybackCommand(String playerId, String command, String value) {

        // Captured before dispatch, so the reset at the end depends only on the state seen on
        // entry.
        boolean isPlaybackLocal = activity.getIsPlaybackLocal();

        logger.Debug("Media command: %s, playerId: %s", command, playerId);

        try {
            if (!isPlaybackLocal) {
                activity.setPlayback(true, null);
            }

            if (command.equalsIgnoreCase("pause")) {
                MediaControllerCompat.getMediaController(activity).getTransportControls().pause();
            }
            else if (command.equalsIgnoreCase("unpause")) {
                MediaControllerCompat.getMediaController(activity).getTransportControls().play();
            }
            else if (command.equalsIgnoreCase("playpause")) {
                playPauseMedia(playerId);
            }
            else if (command.equalsIgnoreCase("stop")) {
                // "true" in any case stops through the transport controls. Any other value sends
                // the non-destroying stop action, exactly as the stop method does.
                if (StringHelper.EqualsIgnoreCase(value, "true")) {
                    MediaControllerCompat.getMediaController(activity).getTransportControls().stop();
                }
                else {
                    Bundle bundle = new Bundle();
                    bundle.putString("destroyplayer", String.valueOf(false));
                    bundle.putString("com.mb.android.EXTRA_PLAYER_ID", playerId);

                    MediaControllerCompat.getMediaController(activity).getTransportControls().sendCustomAction("com.emby.stop", bundle);
                }
            }
            else if (command.equalsIgnoreCase("setvolume") || command.equalsIgnoreCase("setmute")) {

                // setvolume and setmute share one path. Mute "true" gives 0, any other mute value
                // gives a fixed 50, and setvolume rounds the parsed number, so "62.6" becomes 63.
                float amount;

                if (command.equalsIgnoreCase("setmute")){
                    amount = value.equalsIgnoreCase("true") ? 0 : 50;
                }
                else {
                    amount = Math.round(Float.parseFloat(value));
                }

                logger.Info("setvolume command arg: %s", value);

                AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                int streamMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                logger.Info("AudioManager.getStreamMaxVolume: %s", String.valueOf(streamMaxVolume));

                // A non-positive maximum would scale every level to 0, so 100 is used instead,
                // which makes the percentage the level itself.
                if (streamMaxVolume <= 0) {
                    streamMaxVolume = 100;
                }

                // Scale the 0-100 percentage to the stream's volume range
                float realValue = amount / 100 * streamMaxVolume;
                // Clamps to the stream range before truncating. With a maximum of 15, "75" gives
                // 75 / 100 * 15 = 11.25 and sets 11, unmute's 50 gives 7.5 and sets 7, and "140"
                // gives 21, clamped to 15.
                realValue = Math.max(Math.min(realValue, streamMaxVolume), 0);
                logger.Info("Setting mediaController volume to %s", String.valueOf(realValue));
                MediaControllerCompat.getMediaController(activity).setVolumeTo((int) realValue, 0);
            }
            else if (command.equalsIgnoreCase("setmute")) {

            }
            else if (command.equalsIgnoreCase("setposition")) {

                logger.Info("Sending seek command to Player Service. Position: %s", value);

                try {
                    // The position is parsed as a float and rounded, so "12345.6" seeks to 12346.
                    // A bad number is caught by this inner try alone, so control still reaches the
                    // local-playback reset at the end.
                    long position = Math.round(Float.parseFloat(value));

                    MediaControllerCompat.getMediaController(activity).getTransportControls().seekTo(position);

                } catch (NumberFormatException e) {
                    logger.ErrorException("Error parsing seek value", e);
                }

            }

            else if (command.equalsIgnoreCase("setbrightness")) {
                // Clamped to 0..100 before rounding: "150" gives 100, "-5" gives 0 and "42.4"
                // gives 42.
                int realValue = Math.round(Math.max(Math.min(Float.parseFloat(value), 100), 0));

                setVideoBrightness(realValue);
            }
            else if (command.equalsIgnoreCase("setaspectratio")) {
                setVideoAspectRatio(value);
            }
            else if (command.equalsIgnoreCase("nexttrack")) {
                nextTrack(playerId);
            }
            else if (command.equalsIgnoreCase("prevtrack")) {
                prevTrack(playerId);
            }
            else if (command.equalsIgnoreCase("playatindex")) {
                // A negative index becomes 0, so "-3" plays from the first item. Text that is not
                // a number throws NumberFormatException to the outer catch.
                int index = Integer.parseInt(value);
                index = Math.max(index, 0);

                playAtIndex(playerId, index);
            }
            else if (command.equalsIgnoreCase("setRepeatMode")) {
                setRepeatMode(playerId, value);
            }
            else if (command.equalsIgnoreCase("setShuffle")) {
                // Comparing from the literal side keeps a null value from throwing. Only "true" in
                // any case turns shuffle on.
                setShuffle(playerId, "true".equalsIgnoreCase(value));
            }
            else if (command.equalsIgnoreCase("setPlaybackRate")) {
                setPlaybackRate(playerId, Float.parseFloat(value));
            }
            else if (command.equalsIgnoreCase("setSubtitleOffset")) {
                setSubtitleOffset(playerId, Long.parseLong(value));
            }
            else if (command.equalsIgnoreCase("incrementSubtitleOffset")) {
                incrementSubtitleOffset(playerId, Long.parseLong(value));
            }

        } catch (Exception e) {
            logger.ErrorException("Error sending command %s to Player", e, command);
        } finally {
            // Runs after every branch above, and after an exception too, so the local flag goes
            // back to how it was on entry.
            if (!isPlaybackLocal) {
                activity.setPlayback(false, null);
            }
        }
    }

    /**
     * Raises the session volume by one step through the controller. Flags of 0 request no volume
     * UI.
     */
    @JavascriptInterface
    public void volumeUp() {
        MediaControllerCompat.getMediaController(activity).adjustVolume(AudioManager.ADJUST_RAISE, 0);
    }

    /**
     * Counterpart of volumeUp. There is no try block, so an exception from the controller reaches
     * the caller.
     */
    @JavascriptInterface
    public void volumeDown() {
        MediaControllerCompat.getMediaController(activity).adjustVolume(AudioManager.ADJUST_LOWER, 0);
    }

    @JavascriptInterface
    public void seekRelative(final long offsetMs) {
        logger.Info("MainActivity.seekRelative");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "seekRelative");
            cmdIntent.putExtra("offsetMs", offsetMs);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in seekRelative", e);
        }
    }

    /**
     * Both indices are sent unchecked. Equal or out-of-range values are still sent as a command.
     */
    @JavascriptInterface
    public void movePlaylistItem(final int oldIndex, final int newIndex) {
        logger.Info("MainActivity.movePlaylistItem");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "movePlaylistItem");
            cmdIntent.putExtra("oldIndex", oldIndex);
            cmdIntent.putExtra("newIndex", newIndex);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in movePlaylistItem", e);
        }
    }

    /**
     * Sends the index to remove, with no player id and no range check.
     */
    @JavascriptInterface
    public void removePlaylistItem(final int index) {
        logger.Info("MainActivity.removePlaylistItem");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "removePlaylistItem");
            cmdIntent.putExtra("index", index);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in removePlaylistItem", e);
        }
    }

    /**
     * items is a JSON string that is passed on without parsing. queueNext travels with it as a
     * boolean extra.
     */
    @JavascriptInterface
    public void queueItems(final String items, final boolean queueNext) {
        logger.Info("MainActivity.queueItems");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "queueItems");
            cmdIntent.putExtra("items", items);
            cmdIntent.putExtra("queueNext", queueNext);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in queueItems", e);
        }
    }

    /**
     * The "index" key is shared with removePlaylistItem and setSubtitleStreamIndex, so only
     * CMD_NAME tells these commands apart.
     */
    @JavascriptInterface
    public void setAudioStreamIndex(final int index) {
        logger.Info("MainActivity.setAudioStreamIndex");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "setAudioStreamIndex");
            cmdIntent.putExtra("index", index);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in setAudioStreamIndex", e);
        }
    }

    /**
     * Sends the subtitle stream index with no player id. As with setAudioStreamIndex, the index is
     * not checked here.
     */
    @JavascriptInterface
    public void setSubtitleStreamIndex(final int index) {
        logger.Info("MainActivity.setSubtitleStreamIndex");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "setSubtitleStreamIndex");
            cmdIntent.putExtra("index", index);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in setSubtitleStreamIndex", e);
        }
    }

    /**
     * Returns false once the destroy command has been handed to tryStartService, and true only
     * when building or sending it threw. It does not wait for the player to be destroyed.
     */
    @JavascriptInterface
    public boolean destroyVlc(String playerId) {
        logger.Info("MainActivity.destroyPlayer");

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "destroyPlayer");
            cmdIntent.putExtra("com.mb.android.EXTRA_PLAYER_ID", playerId);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in destroyPlayer", e);
            return true;
        }

        return false;
    }

    /**
     * Builds a new StreamRecord on every call and returns its answer for serverId, so no state is
     * kept between calls.
     */
    @JavascriptInterface
    public boolean streamAndSaveEnabled(String serverId) {

        return new StreamRecord(activity, logger).getStreamRecordEnabled(serverId);
    }

    /**
     * mode and endDate are forwarded as strings without parsing, so no format is checked here.
     */
    @JavascriptInterface
    public void setSleepTimer(String mode, String endDate) {
        logger.Info("MainActivity.setSleepTimer %s, %s", mode, endDate);

        try {
            Intent cmdIntent = new Intent(activity, MediaService.class);
            cmdIntent.setAction("com.example.android.uamp.ACTION_CMD");

            cmdIntent.putExtra("CMD_NAME", "com.mb.android.CMD_SET_SLEEP_TIMER");
            cmdIntent.putExtra("com.mb.android.EXTRA_SLEEP_TIMER_MODE", mode);
            cmdIntent.putExtra("com.mb.android.EXTRA_SLEEP_TIMER_END_TIME", endDate);

            activity.tryStartService(cmdIntent);

        } catch (Exception e) {
            logger.ErrorException("Error in setSleepTimer", e);
        }
    }
}

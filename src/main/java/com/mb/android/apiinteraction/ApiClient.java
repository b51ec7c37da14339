/*
 * Talks to one media server over HTTP for a single saved server entry: it finds a reachable base
 * address, builds request URLs under it and sends authorized JSON requests for items, users,
 * images, sync jobs and playback reports. The address lives in serverAddress; getUrl reads it, and
 * when it is null getUrl returns null and starts a background address search instead, so every
 * request method checks for null and reports the failure to its callback. determineServerUrl runs
 * the search on the executor under a one-permit semaphore, probing the candidate addresses and
 * letting ConnectionCallback store the winner and release the permit. Results come back through
 * Response callbacks, often wrapped in SerializedResponse to turn JSON into DTOs. Playback
 * progress reports are throttled with timing state kept across calls.
 */
package com.mb.android.apiinteraction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.mb.android.AndroidAppHost;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.apiinteraction.http.HttpRequest;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.ImageOptions;
import com.mb.android.model.dto.UserItemDataDto;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.model.session.PlaybackProgressInfo;
import com.mb.android.model.session.PlaybackStopInfo;
import com.mb.android.model.session.ProgressEvent;
import com.mb.android.model.sync.SyncDataRequest;
import com.mb.android.model.sync.SyncDataResponse;
import com.mb.android.model.sync.SyncJobCreationResult;
import com.mb.android.model.sync.SyncJobItem;
import com.mb.android.model.sync.SyncJobRequest;
import com.mb.android.model.users.UserDto;
import com.mb.android.sync.data.LocalAssetHelper;
import com.mb.android.sync.data.database.OfflineAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiClient {

    private final ILogger logger;
    private final IJsonSerializer jsonSerializer;
    private final Context context;
    private final Executor executor;
    private final LocalAssetHelper localAssetHelper;

    /**
     * Source of the server id, user id, access token and candidate addresses; most methods read it
     * without a null check, so it must be set before they are used.
     */
    private ServerInfo serverInfo;

    /**
     * Counter seeded with the construction time in milliseconds; getAudioStreamUrl hands out and
     * increments it as PlaySessionId, so each stream URL from this client gets a different id.
     */
    private long startingPlaySession;
    /**
     * Wall-clock milliseconds of the last sent TimeUpdate progress report; 0 means the next
     * TimeUpdate is always sent.
     */
    private long lastPlaybackProgressReport = 0;
    /**
     * Position in ticks (10,000 per millisecond, going by how the throttle scales elapsed time) of
     * the last sent progress report, used to predict where playback should be now.
     */
    private long lastPlaybackProgressReportTicks = 0;
    /**
     * Cached System/Endpoint answer; cleared by onNetworkChanged so the next request asks again.
     */
    private EndpointInfo endpointInfo;
    /**
     * One permit, so only one address search runs at a time; the completing ConnectionCallback
     * releases it.
     */
    private final Semaphore serverUrlLock;

    public Context getContext() {
        return context;
    }

    public String getServerName() {
        return serverInfo.getName();
    }
    public String getServerId() {
        return serverInfo.getId();
    }

    public String getUserId() {
        return serverInfo.getUserId();
    }

    /**
     * Requires a non-null value. When the new entry differs from the current one by equals, the
     * known address is dropped so the next getUrl starts a fresh search for the new server; an
     * equal entry keeps the address.
     */
    public void setServerInfo(ServerInfo value) {

        if (!value.equals(serverInfo)) {
            setServerAddress(null);
        }

        serverInfo = value;
    }

    public String getDeviceId() {

        return AndroidAppHost.getDeviceId(context);
    }

    public void setServerAddress(String url) {

        serverAddress = url;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    private String serverAddress;

    public String getAccessToken() {
        ServerInfo server = serverInfo;

        if (server == null)
            return null;

        return server.getAccessToken();
    }

    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    /**
     * Returns 0 when the server entry has no recorded access time.
     */
    public long getDateLastAccessed() {

        Long dateLastAccessed = serverInfo.getDateLastAccessed();

        if (dateLastAccessed != null) {
            return dateLastAccessed;
        }

        return 0;
    }

    public void setDateLastAccessed(long date) {

        serverInfo.setDateLastAccessed(date);
    }

    /**
     * Keeps the application context rather than the given one, so the client holds no
     * shorter-lived context. The semaphore is created here and shared by every address search of
     * this client.
     */
    protected ApiClient(ServerInfo serverInfo, Context context, ILogger logger, Executor executor, LocalAssetHelper localAssetHelper) {
        this.serverInfo = serverInfo;
        this.context = context.getApplicationContext();
        this.logger = logger;
        this.executor = executor;
        this.localAssetHelper = localAssetHelper;

        this.jsonSerializer = new GsonJsonSerializer();

        startingPlaySession = new Date().getTime();
        serverUrlLock = new Semaphore(1);
    }

    /**
     * Delegates with an empty map, so the result has no query string.
     */
    public String getUrl(String handler) {
        HashMap<String, String> params = new HashMap();
        return getUrl(handler, params);
    }

    /**
     * Counts background reconnects started by getUrl; nothing in this class resets it, so at most
     * two are ever started by this instance.
     */
    private int automaticRetryCount = 0;

    public String getUrl(String handler, HashMap<String, String> params) {
        String url = serverAddress;

        if (url == null) {
            // The first two null-address calls each start a reconnect; later ones just return null
            // so callers fail fast.
            int retryCount = automaticRetryCount;
            if (retryCount < 2) {
                automaticRetryCount = ++retryCount;
                tryBackgroundReconnect();
            }
            return null;
        }

        // A handler with a leading slash gets no extra slash, so "/Items" and "Items" give the
        // same URL.
        if (!url.toLowerCase().contains("/emby")) {
            url += "/emby";
        }

        if (handler.charAt(0) != '/') {
            url += "/";
        }

        url += handler;

        Uri baseUri = Uri.parse(url);
        Uri.Builder builder = baseUri.buildUpon();

        // append get parms
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Uri uri = builder.build();

        return uri.toString();
    }

    /**
     * Runs a search with a callback that ignores both outcomes; the effect is only that a found
     * address is stored through ConnectionCallback for later getUrl calls.
     */
    public void tryBackgroundReconnect() {
        logger.Info("ApiClient: tryReconnect to server");

        executor.execute(() -> determineServerUrlInternal(new ConnectionCallback() {
            @Override
            public void onServerConnectionFailed(ServerInfo server) {
            }

            @Override
            public void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {
            }
        }));
    }

    /**
     * Compares ignoring case, so addresses differing only in letter case count as one candidate.
     */
    private boolean ContainsAddress(ArrayList<AddressTestInfo> list, String address) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).Address.equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    private void AddAddress(ArrayList<AddressTestInfo> list, String address, ConnectionMode connectionMode) {
        AddressTestInfo info = new AddressTestInfo();
        info.Address = address;
        info.ConnectionMode = connectionMode;
        list.add(info);
    }

    private boolean isLocalhostAddress(String address) {
        if (address.indexOf("127.0.0.1") != -1) {
            return true;
        }
        return address.toLowerCase().indexOf("localhost") != -1;
    }

    /**
     * Returns at once; the callback is invoked later on an executor or timer thread.
     */
    public void determineServerUrl(ConnectionCallback callback) {
        executor.execute(() -> determineServerUrlInternal(callback));
    }

    /**
     * The lock is attached to the callback before acquiring so whichever completion path runs can
     * release it. If the wait is interrupted, the lock is detached first so no unheld permit is
     * released, failure is reported, and the interrupt flag is restored for the executor.
     */
    private void determineServerUrlInternal(ConnectionCallback callback) {
        callback.lock = serverUrlLock;
        try {
            serverUrlLock.acquire();
        } catch (InterruptedException e) {
            callback.lock = null;
            try {
                callback.onServerConnectionFailed(serverInfo);
            } catch (RuntimeException re) {
                logger.ErrorException("Error notifying interrupted server URL request", re);
            } finally {
                Thread.currentThread().interrupt();
            }
            return;
        }
        // A runtime error while building or starting probes is turned into a failure report, which
        // also frees the permit unless a result was already delivered.
        try {
            determineServerUrlAfterLock(callback);
        } catch (RuntimeException e) {
            callback.onAllFailedToReach(serverInfo, this);
            logger.ErrorException("Error determining server URL", e);
        }
    }

    /**
     * Must run while holding serverUrlLock. A known address short-circuits: it is reported as
     * reached at once, which also refreshes the access date and releases the permit.
     */
    private void determineServerUrlAfterLock(ConnectionCallback callback) {

        String currentAddress = serverAddress;
        if (currentAddress != null) {
            ServerInfo server = serverInfo;
            callback.onUrlReached(server, currentAddress, server.getLastConnectionMode(), ApiClient.this);
            return;
        }

        // Tag is per server id, so a success can cancel the other probes for the same server.
        final String tag = getServerUrlRequestTag();
        final ArrayList<AddressTestInfo> addresses = new ArrayList<>();

        // Candidates go in priority order: a localhost manual address first, then local, then a
        // non-localhost manual address, then remote; duplicates are skipped, so each address is
        // probed once.
        if (!TextUtils.isEmpty(serverInfo.getManualAddress()) && isLocalhostAddress(serverInfo.getManualAddress()) && !ContainsAddress(addresses, serverInfo.getManualAddress())) {
            AddAddress(addresses, serverInfo.getManualAddress(), ConnectionMode.Manual);
        }

        if (!TextUtils.isEmpty(serverInfo.getLocalAddress()) && !ContainsAddress(addresses, serverInfo.getLocalAddress())) {
            AddAddress(addresses, serverInfo.getLocalAddress(), ConnectionMode.Local);
        }

        if (!TextUtils.isEmpty(serverInfo.getManualAddress()) && !isLocalhostAddress(serverInfo.getManualAddress()) && !ContainsAddress(addresses, serverInfo.getManualAddress())) {
            AddAddress(addresses, serverInfo.getManualAddress(), ConnectionMode.Manual);
        }

        if (!TextUtils.isEmpty(serverInfo.getRemoteAddress()) && !ContainsAddress(addresses, serverInfo.getRemoteAddress())) {
            AddAddress(addresses, serverInfo.getRemoteAddress(), ConnectionMode.Remote);
        }

        // Sets how many failures mean total failure; it must be set before any probe can fail.
        callback.TotalNumTests = addresses.size();
        // No address means failure; a single address is accepted without probing, so it may turn
        // out unreachable only when later requests fail.
        if (addresses.isEmpty()) {
            callback.onAllFailedToReach(serverInfo, this);
        } else if (addresses.size() == 1) {
            callback.onUrlReached(serverInfo, addresses.get(0).Address, addresses.get(0).ConnectionMode, this);
        } else {
            // Multiple addresses to try
            // Add a delay between each
            final Timer timer = new Timer();
            // The first probe starts at once and the rest at 200 ms steps; with four candidates
            // they start at 0, 200, 400 and 600 ms, letting a fast preferred address win before
            // lower ones are tried.
            for (int i = 0; i < addresses.size(); i++) {
                AddressTestInfo info = addresses.get(i);
                if (i == 0) {
                    testConnection(info, tag, callback);
                } else {
                    scheduleTest(timer, i * 200, info, tag, callback);
                }
            }
            // The timer's thread ends once the last probe has started.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                }
            }, addresses.size() * 200);
        }
    }

    /**
     * Schedule a test on a timer after a specified delay
     * @param timer The timer
     * @param delay The desired delay
     * @param info The address info structure
     * @param tag The tag identifying this sequence of tests
     * @param callback The callback to invoke upon success or all failures
     */
    private void scheduleTest(final Timer timer, final int delay,
                              final AddressTestInfo info, final String tag,
                              final ConnectionCallback callback) {
        // Runs the probe on the timer's thread after delay milliseconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                testConnection(info, tag, callback);
            }
        }, delay);
    }

    /**
     * Skipped if another probe already won; a probe already in flight can still answer, but
     * onUrlReached ignores any second success.
     */
    private void testConnection(final AddressTestInfo info, final String tag,
                                final ConnectionCallback callback) {

        // If another thread has already determined a connection return early
        if (callback.completed.get()) return;

        final ApiClient apiClient = this;
        // On success the address is stored and the remaining tagged requests are cancelled; on
        // error one failure is counted toward TotalNumTests.
        testConnection(info.Address, tag, logger, new Response<String>() {

            @Override
            public void onResponse(String response) {
                callback.onUrlReached(serverInfo, info.Address, info.ConnectionMode, apiClient);
                RequestHelper.cancelRequestsWithTag(context, logger, tag);
            }

            @Override
            public void onError(Exception exception) {
                callback.onFailedToReach(serverInfo, apiClient);
            }
        });
    }

    /**
     * Probes the unauthenticated public system info endpoint; any successful response counts as
     * reachable, the body is not inspected.
     */
    private void testConnection(String url, String tag, ILogger logger, Response<String> callback) {

        // Appends "/emby" unconditionally, unlike getUrl, so the probed URL comes straight from
        // the raw candidate address.
        url += "/emby/system/info/public?format=json";

        final HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");

        RequestHelper.getString(context, request, logger, tag, callback);
    }

    private String getServerUrlRequestTag() {
        return "determineServerUrlTag-" + getServerId();
    }

    /**
     * Forgets the address and endpoint info so the next getUrl triggers a new search and the next
     * getEndpointInfo asks the server again.
     */
    public void onNetworkChanged() {

        serverAddress = null;
        endpointInfo = null;
    }

    /**
     * Posts the actions as a JSON array and passes the raw response string to the callback; no
     * address means an immediate onError.
     */
    public void reportOfflineActions(List<OfflineAction> actions, final Response<String> callback) {

        String handler = "Sync/OfflineActions";

        String url = getUrl(handler);

        if (url == null) {
            logger.Info("ApiClient: reportOfflineActions failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new Exception(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(actions));

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, callback);
    }

    /**
     * Posts the request as JSON and parses the reply into a SyncDataResponse before it reaches the
     * callback.
     */
    public void syncData(SyncDataRequest data, final Response<SyncDataResponse> callback) {

        String handler = "Sync/data";

        String url = getUrl(handler);

        if (url == null) {
            logger.Info("ApiClient: syncData failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new Exception(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(data));

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<SyncDataResponse>(callback, jsonSerializer, SyncDataResponse.class));
    }

    /**
     * Asks for sync items that are ready for this device, identified by its device id as TargetId.
     */
    public void getReadySyncItems(final Response<SyncJobItem[]> callback) {

        HashMap<String, String> params = new HashMap<>();
        params.put("TargetId", AndroidAppHost.getDeviceId(context));

        String url = getUrl("Sync/Items/Ready", params);

        if (url == null) {
            logger.Info("ApiClient: getReadySyncItems failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new Exception(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<SyncJobItem[]>(callback, jsonSerializer, SyncJobItem[].class));
    }

    /**
     * Creates a one-item sync job marked as already downloaded for this device and the current
     * user, with no new-content sync, so the server can track an item the device already holds.
     */
    public void getSyncJobForDownloadedItem(BaseItemDto item, final Response<SyncJobCreationResult> callback) {

        String url = getUrl("Sync/Jobs");

        if (url == null) {
            logger.Info("ApiClient: getSyncJobForDownloadedItem failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        SyncJobRequest data = new SyncJobRequest();
        data.TargetId = AndroidAppHost.getDeviceId(context);
        data.ItemIds = new String[]{item.getId()};
        data.ParentId = item.getParentId();
        data.UserId = getUserId();
        data.UnwatchedOnly = false;
        data.SyncNewContent = false;
        data.ItemLimit = 1;
        data.Downloaded = true;

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(data));

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<SyncJobCreationResult>(callback, jsonSerializer, SyncJobCreationResult.class));
    }

    /**
     * Posts with no body; the item id goes in the path.
     */
    public void reportSyncJobItemTransferred(int syncJobItemId, final Response<String> callback) {

        String handler = "Sync/JobItems/" + syncJobItemId + "/Transferred";

        String url = getUrl(handler);

        if (url == null) {
            logger.Info("ApiClient: reportSyncJobItemTransferred failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, callback);
    }

    /**
     * Prefers a locally stored image: if the helper gives a path for the item and image type
     * (index 0) and the file exists, a content URI under the ArtworkProvider authority is
     * returned. Otherwise a server URL is built, which may be null while no address is known.
     */
    public String getScaledImageUrl(String itemId, ImageOptions options, HashMap<String, String> params) {

        final String path = (options != null && options.getImageType() != null)
                ? localAssetHelper.getLocalMetadataPath(getServerId(), itemId, options.getImageType().toString(), 0)
                : null;

        if (!TextUtils.isEmpty(path)) {

            final File file = new File(path);

            if (file.exists()) {
                final Uri.Builder builder = new Uri.Builder()
                        .scheme("content")
                        .authority("com.mb.android.media.ArtworkProvider")
                        .appendPath(file.getPath());
                return builder.build().toString();
            }
        }

        String handler = "Items/" + itemId + "/Images";

        // A caller-supplied map is filled in place, so its entries change after this call.
        if (params == null) {
            params = new HashMap<>();
        }

        if (options != null) {
            if (options.getImageType() != null) {
                handler += "/" + options.getImageType().toString();
            }

            if (options.getImageIndex() != null) {
                handler += "/" + options.getImageIndex();
            }

            if (options.getWidth() != null) {
                params.put("Width", options.getWidth().toString());
            }

            if (options.getHeight() != null) {
                params.put("Height", options.getHeight().toString());
            }

            if (options.getMaxWidth() != null) {
                params.put("MaxWidth", options.getMaxWidth().toString());
            }

            if (options.getMaxHeight() != null) {
                params.put("MaxHeight", options.getMaxHeight().toString());
            }

            if (options.getQuality() != null) {
                params.put("Quality", options.getQuality().toString());
            }

            if (options.getTag() != null) {
                params.put("Tag", options.getTag());
            }

            if (options.getCropWhitespace() != null) {
                params.put("CropWhitespace", options.getCropWhitespace().toString());
            }

            // These two are always sent when options are given, as "true" or "false".
            params.put("EnableImageEnhancers", String.valueOf(options.getEnableImageEnhancers()));

            params.put("AddPlayedIndicator", String.valueOf(options.getAddPlayedIndicator()));

            if (options.getUnPlayedCount() != null) {
                params.put("UnPlayedCount", options.getUnPlayedCount().toString());
            }

            if (options.getPercentPlayed() != null) {
                params.put("PercentPlayed", options.getPercentPlayed().toString());
            }

            if (options.getBackgroundColor() != null) {
                params.put("BackgroundColor", options.getBackgroundColor());
            }

            // Without options the URL has no image type, size or query parameters.
            return getUrl(handler, params);
        } else {
            return getUrl(handler);
        }
    }

    /**
     * No address is reported through onError with IllegalStateException; nothing is thrown.
     */
    public void getUser(String userId, final Response<UserDto> callback) {

        String url = getUrl("Users/" + userId);

        if (url == null) {
            logger.Info("ApiClient: getItem failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<UserDto>(callback, jsonSerializer, UserDto.class));
    }

    /**
     * A null item id throws at once on the caller's thread, unlike the missing-address case, which
     * is reported through the callback. A null user id selects the user-independent Items path.
     */
    public void getItem(String userId, String itemId, final Response<BaseItemDto> callback) {

        if (itemId == null) {
            throw new IllegalArgumentException("ItemId cannot be null");
        }

        String url = (userId != null) ?
                getUrl("Users/" + userId + "/Items/" + itemId) :
                getUrl("Items/" + itemId);

        if (url == null) {
            logger.Info("ApiClient: getItem failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<BaseItemDto>(callback, jsonSerializer, BaseItemDto.class));
    }

    /**
     * Falls back to the current user when userId is null.
     */
    public void getUserViews(String userId, HashMap<String, String> query, final Response<GetItemsResponse> callback) {

        String url = getUrl("Users/" + (userId == null ? getUserId() : userId) + "/Views", query);

        if (url == null) {
            logger.Info("ApiClient: getUserViews failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<GetItemsResponse>(callback, jsonSerializer, GetItemsResponse.class));
    }

    /**
     * With a user id the query runs in that user's scope; without one it uses the plain Items
     * path.
     */
    public void getItems(String userId, HashMap<String, String> query, final Response<GetItemsResponse> callback) {

        String url = (userId != null) ?
                getUrl("Users/" + userId + "/Items", query) :
                getUrl("Items", query);

        if (url == null) {
            logger.Info("ApiClient: getItems failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        getItems(url, callback);
    }

    /**
     * Requires a non-null query and adds the current user's id to it in place before building the
     * URL.
     */
    public void getArtistItems(HashMap<String, String> query, final Response<GetItemsResponse> callback) {

        query.put("UserId", getUserId());

        String url = getUrl("Artists", query);

        if (url == null) {
            logger.Info("ApiClient: getArtistItems failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        getItems(url, callback);
    }

    /**
     * Same flow as getArtistItems against the album-artists path; the caller's query map gains a
     * UserId entry.
     */
    public void getAlbumArtistItems(HashMap<String, String> query, final Response<GetItemsResponse> callback) {

        query.put("UserId", getUserId());

        String url = getUrl("Artists/AlbumArtists", query);

        if (url == null) {
            logger.Info("ApiClient: getArtistItems failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        getItems(url, callback);
    }

    public void getGenres(HashMap<String, String> query, final Response<GetItemsResponse> callback) {

        query.put("UserId", getUserId());

        String url = getUrl("Genres", query);

        if (url == null) {
            logger.Info("ApiClient: getGenres failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        getItems(url, callback);
    }

    /**
     * Always uses the current user's id; query may be null, in which case getUrl adds no
     * parameters.
     */
    public void getResumeItems(HashMap<String, String> query, final Response<GetItemsResponse> callback) {

        String url = getUrl(String.format("Users/%s/Items/Resume", getUserId()), query);

        if (url == null) {
            logger.Info("ApiClient: getContinueWatchingItems failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<GetItemsResponse>(callback, jsonSerializer, GetItemsResponse.class));
    }

    /**
     * The reply is a bare JSON array of items, not a GetItemsResponse.
     */
    public void getLatestItems(String userId, HashMap<String, String> query, final Response<BaseItemDto[]> callback) {

        String url = getUrl("Users/" + (userId == null ? getUserId() : userId) + "/Items/Latest", query);

        if (url == null) {
            logger.Info("ApiClient: getLatestItems failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<BaseItemDto[]>(callback, jsonSerializer, BaseItemDto[].class));
    }

    /**
     * Shared GET for endpoints answering with a GetItemsResponse; callers have already checked the
     * URL for null.
     */
    private void getItems(String url, final Response<GetItemsResponse> callback) {

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<GetItemsResponse>(callback, jsonSerializer, GetItemsResponse.class));
    }

    /**
     * One URL serves both directions: POST marks the item as favorite and DELETE clears it; the
     * reply is the updated user data.
     */
    public void favoriteItem(String itemId, boolean isFavorite, final Response<UserItemDataDto> callback) {

        String url = getUrl("Users/" + getUserId() + "/FavoriteItems/" + itemId);

        if (url == null) {
            logger.Info("ApiClient: favoriteItem failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new Exception(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(isFavorite ? "POST" : "DELETE");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<UserItemDataDto>(callback, jsonSerializer, UserItemDataDto.class));
    }

    /**
     * Returns the cached answer synchronously when present, so the callback may run on the
     * caller's thread.
     */
    public void getEndpointInfo(final Response<EndpointInfo> callback) {

        EndpointInfo cached = endpointInfo;
        if (cached != null) {
            callback.onResponse(cached);
            return;
        }

        String url = getUrl("System/Endpoint");

        if (url == null) {
            logger.Info("ApiClient: getEndpointInfo failed. No valid server address for %s", serverInfo.getName());
            String failureMessage = String.format("No valid server address for %s", serverInfo.getName());
            callback.onError(new IllegalStateException(failureMessage));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        // Caches the parsed info after the base handling, so later calls skip the request until
        // onNetworkChanged clears it.
        RequestHelper.getString(context, request, logger, new SerializedResponse<EndpointInfo>(callback, jsonSerializer, EndpointInfo.class) {
            @Override
            protected void onSerializedResponse(EndpointInfo info) {
                super.onSerializedResponse(info);

                endpointInfo = info;
            }
        });
    }

    /**
     * Never reports an error: inside the server's network it gives 200,000,000, outside it the
     * device's link estimate, and when the endpoint query fails it gives 5,000,000.
     */
    public void detectBitrate(final Response<Long> callback) {

        getEndpointInfo(new Response<EndpointInfo>() {
            @Override
            public void onResponse(EndpointInfo info) {

                if (info.IsInNetwork) {
                    callback.onResponse(200000000L);
                } else {
                    callback.onResponse(getMaxBandwidth());
                }
            }

            @Override
            public void onError(Exception ex) {

                callback.onResponse(5000000L);
            }
        });
    }

    /**
     * Converts the active network's downstream estimate from kbps to bits per second, for example
     * 10,000 kbps gives 10,000,000. Below API 23, or when no capabilities are available, it
     * returns 5,000,000.
     */
    private long getMaxBandwidth() {

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        }

        if (nc != null) {
            int downLinkSpeedKbps = nc.getLinkDownstreamBandwidthKbps();

            return downLinkSpeedKbps * 1000L;
        }
        return 5000000L;
    }

    /**
     * Builds a universal audio URL that carries the access token as api_key, so the player needs
     * no auth header. Every call uses a new PlaySessionId by incrementing startingPlaySession.
     * Returns null while no address is known.
     */
    public String getAudioStreamUrl(BaseItemDto item,
                                    String profileContainer,
                                    String profileTranscodingProtocol,
                                    String profileTranscodingAudioCodec,
                                    String directPlayContainers,
                                    Long maxBitrate,
                                    Long maxAudioSampleRate,
                                    Long maxAudioBitDepth,
                                    long startPositionTicks,
                                    boolean enableRemoteMedia) {

        HashMap parms = new HashMap();
        parms.put("UserId", getUserId());
        parms.put("DeviceId", AndroidAppHost.getDeviceId(context));

        if (maxBitrate != null) {
            parms.put("MaxStreamingBitrate", maxBitrate.toString());
        }

        if (directPlayContainers != null) {
            parms.put("Container", directPlayContainers);
        }

        if (profileContainer != null) {
            parms.put("TranscodingContainer", profileContainer);
        }

        if (profileTranscodingProtocol != null) {
            parms.put("TranscodingProtocol", profileTranscodingProtocol);
        }

        if (profileTranscodingAudioCodec != null) {
            parms.put("AudioCodec", profileTranscodingAudioCodec);
        }

        if (maxAudioSampleRate != null) {
            parms.put("MaxAudioSampleRate", maxAudioSampleRate.toString());
        }

        if (maxAudioBitDepth != null) {
            parms.put("MaxAudioBitDepth", maxAudioBitDepth.toString());
        }

        parms.put("api_key", getAccessToken());
        parms.put("PlaySessionId", String.valueOf(startingPlaySession++));
        parms.put("StartTimeTicks", String.valueOf(startPositionTicks));
        parms.put("EnableRedirection", "true");
        parms.put("EnableRemoteMedia", String.valueOf(enableRemoteMedia));

        return getUrl("Audio/" + item.getId() + "/universal", parms);
    }

    /**
     * Fire-and-forget: no address is only logged, and the outcome is only logged, never reported
     * to the caller.
     */
    public void reportPlaybackStart(PlaybackProgressInfo info) {

        String url = getUrl("Sessions/Playing");

        if (url == null) {
            logger.Info("ApiClient: reportPlaybackStart failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        final HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(info));

        setRequestHeaders(request);

        Response<String> callback = new Response<String>() {
            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    logger.Info("ApiClient: reportPlaybackStart response");
                } else {
                    logger.Info("ApiClient: reportPlaybackStart response: %s", response);
                }
            }

            @Override
            public void onError(Exception ex) {

                logger.ErrorException("ApiClient: Error in reportPlaybackStart ", ex);
            }
        };

        // Sent through RequestHelper's serial request path with no tag.
        RequestHelper.getStringSerialRequest(context, request, logger, null, callback);
    }

    /**
     * Resets the throttle state before sending, so the first progress report of the next session
     * goes out at once.
     */
    public void reportPlaybackStop(PlaybackStopInfo info) {

        String url = getUrl("Sessions/Playing/Stopped");

        if (url == null) {
            logger.Info("ApiClient: reportPlaybackStop failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        lastPlaybackProgressReport = 0;
        lastPlaybackProgressReportTicks = 0;

        final HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(info));

        setRequestHeaders(request);

        Response<String> callback = new Response<String>() {
            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    logger.Info("ApiClient: reportPlaybackStop response");
                } else {
                    logger.Info("ApiClient: reportPlaybackStop response: %s", response);
                }
            }

            @Override
            public void onError(Exception ex) {

                logger.ErrorException("ApiClient: Error in reportPlaybackStop ", ex);
            }
        };

        RequestHelper.getStringSerialRequest(context, request, logger, null, callback);
    }

    /**
     * TimeUpdate reports are dropped if under 10 s have passed and the position is 0 or within
     * 50,000,000 ticks (5 s) of where steady playback predicts. Example: last sent at 0 ticks,
     * 5,000 ms later the prediction is 50,000,000; a position of 52,000,000 is dropped, while a
     * seek to 200,000,000 is sent. Any other event is always sent and clears the report time, so
     * the next TimeUpdate is sent too.
     */
    public final void reportPlaybackProgress(PlaybackProgressInfo info) {

        long ticks = info.PositionTicks;

        if (info.EventName == ProgressEvent.TimeUpdate) {
            long now = new Date().getTime();

            long msSinceLastProgressReport = now - lastPlaybackProgressReport;

            if (msSinceLastProgressReport < 10000 && (ticks == 0 || Math.abs(ticks - (lastPlaybackProgressReportTicks + (msSinceLastProgressReport * 10000))) < 50000000)) {
                return;
            }

            lastPlaybackProgressReport = now;

        } else {
            lastPlaybackProgressReport = 0;
        }

        // Updated only when a report is sent, so the prediction always starts from the last sent
        // position.
        lastPlaybackProgressReportTicks = ticks;
        reportPlaybackProgressInternal(info);
    }

    protected void reportPlaybackProgressInternal(PlaybackProgressInfo info) {

        String url = getUrl("Sessions/Playing/Progress");

        if (url == null) {
            logger.Info("ApiClient: reportPlaybackProgress failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        final HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(info));

        setRequestHeaders(request);

        Response<String> callback = new Response<String>() {
            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    logger.Info("ApiClient: reportPlaybackProgress response");
                } else {
                    logger.Info("ApiClient: reportPlaybackProgress response: %s", response);
                }
            }

            @Override
            public void onError(Exception ex) {

                logger.ErrorException("ApiClient: Error in reportPlaybackProgress ", ex);
            }
        };

        RequestHelper.getStringSerialRequest(context, request, logger, null, callback);
    }

    private void setRequestHeaders(HttpRequest request) {
        ApiClient.setRequestHeaders(request, context, getAccessToken(), logger);
    }

    /**
     * Builds one header of the form "MediaBrowser Device=…, DeviceId=…, Version=…, Client=…" plus
     * ", Token=…" when a non-empty token is given. Only the device name is URI-encoded. The
     * request gets a new map holding just this header.
     */
    public static void setRequestHeaders(HttpRequest request, Context context, String token, ILogger logger) {

        String authorization = "MediaBrowser ";

        authorization += String.format("Device=%s", Uri.encode(AndroidAppHost.getDeviceName(context, logger)));
        authorization += String.format(", DeviceId=%s", AndroidAppHost.getDeviceId(context));
        authorization += String.format(", Version=%s", AndroidAppHost.getAppVersion(context));
        authorization += String.format(", Client=%s", AndroidAppHost.AppName);

        if (token != null && token.length() > 0) {
            authorization += String.format(", Token=%s", token);
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("X-Emby-Authorization", authorization);
        request.setRequestHeaders(map);
    }

    /**
     * Field names match the server's JSON keys, which the serializer maps by name.
     */
    public static class GetItemsResponse {
        public int TotalRecordCount;
        public List<BaseItemDto> Items;
    }

    /**
     * Package-private fields are filled by JSON deserialization; detectBitrate reads IsInNetwork.
     */
    public static class EndpointInfo {
        boolean IsLocal;
        boolean IsInNetwork;
    }

    /**
     * Carries the state of one search: completed makes exactly one outcome win, nErrors counts
     * failed probes, and lock is the permit to release. A new instance is needed per search
     * because completed is never reset.
     */
    public abstract static class ConnectionCallback {
        private final AtomicBoolean completed = new AtomicBoolean();
        private final AtomicInteger nErrors = new AtomicInteger();
        /**
         * Overwritten with the candidate count before probing; the default of 3 applies only if
         * failures arrive before that.
         */
        public int TotalNumTests = 3;
        private Semaphore lock;

        /**
         * The first success wins by compare-and-set; it stores the address and mode, stamps the
         * access time and frees the permit before the subclass hook runs, so the hook may start
         * another search without blocking.
         */
        private void onUrlReached(ServerInfo server, String url, ConnectionMode connectionMode, ApiClient client) {
            if (!completed.compareAndSet(false, true)) return;
            try {
                server.setLastConnectionMode(connectionMode);
                client.setServerAddress(url);
                client.setDateLastAccessed(new Date().getTime());
            } finally {
                releaseLock();
            }
            onUrlDetermined(server, url, connectionMode);
        }

        /**
         * Failures after a success are ignored. Example: with three candidates, the third failure
         * with no success reports total failure.
         */
        private void onFailedToReach(ServerInfo server, ApiClient client) {
            if (!completed.get() && nErrors.incrementAndGet() >= TotalNumTests) {
                onAllFailedToReach(server, client);
            }
        }

        /**
         * Clears the address so getUrl keeps returning null, frees the permit, then calls the
         * hook; a result already delivered wins and this does nothing.
         */
        private void onAllFailedToReach(ServerInfo server, ApiClient client) {
            if (!completed.compareAndSet(false, true)) return;

            try {
                client.setServerAddress(null);
            } finally {
                releaseLock();
            }

            onServerConnectionFailed(server);
        }

        /**
         * Nulling the field after release makes a second call do nothing, so the permit is
         * returned at most once per search.
         */
        private void releaseLock() {
            Semaphore current = lock;
            if (current != null) {
                current.release();
                lock = null;
            }
        }

        /**
         * Runs after the address is stored and the lock is released; the default does nothing.
         */
        protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {

        }

        /**
         * Runs after the address is cleared and the lock is released; the default does nothing.
         */
        protected void onServerConnectionFailed(ServerInfo server) {

        }
    }

    /**
     * One probe candidate: the address string and the mode recorded as the server's last
     * connection mode if it wins.
     */
    public class AddressTestInfo {
        public String Address;
        public ConnectionMode ConnectionMode;
    }
}

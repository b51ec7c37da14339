/*
 * Exercises ApiClient against the server at StandInServer.ADDRESS. The client is signed in afresh
 * before each test, which also resets the server's recorded state. Callback calls are made
 * blocking with await, whose future fails after 20 seconds or with the error passed to onError.
 * Fire-and-forget calls such as playback reports are checked by polling the server's state with
 * waitFor. Items whose id starts with local: are read from and written to the app's local
 * database, and offline actions queued there are sent once credentials are set again.
 */
package com.mb.android.apiinteraction;

import static com.mb.android.apiinteraction.StandInServer.app;
import static com.mb.android.apiinteraction.StandInServer.await;
import static com.mb.android.apiinteraction.StandInServer.state;
import static com.mb.android.apiinteraction.StandInServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mb.android.AndroidAppHost;
import com.mb.android.AppTestRunner;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.apiinteraction.http.HttpRequest;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.ImageOptions;
import com.mb.android.model.entities.ImageType;
import com.mb.android.model.session.PlaybackProgressInfo;
import com.mb.android.model.session.PlaybackStopInfo;
import com.mb.android.model.session.ProgressEvent;
import com.mb.android.model.sync.SyncDataRequest;
import com.mb.android.model.sync.SyncJobCreationResult;
import com.mb.android.model.sync.SyncJobItem;
import com.mb.android.sync.data.SyncJobStatus;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.LibraryDatabase;
import com.mb.android.sync.data.database.LocalItem;
import com.mb.android.sync.data.database.OfflineAction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

@RunWith(AppTestRunner.class)
public class ApiClientTest {

    /**
     * Replaced in each test by signIn, which waits for the server address before returning, so
     * requests can go out at once.
     */
    private ApiClient client;

    @Before
    public void signIn() throws Exception {
        client = StandInServer.signIn();
    }

    /**
     * http prepends ADDRESS itself, so this strips it from a full URL the client built; a URL not
     * starting with ADDRESS would lose the wrong characters.
     */
    private static String get(String url) throws Exception {
        return StandInServer.http("GET", url.substring(StandInServer.ADDRESS.length()), null);
    }

    private static JSONArray reports() throws Exception {
        return state().getJSONArray("Reports");
    }

    /**
     * Saves a completed local audio item for the client's server with RunTimeTicks 1000, so a stop
     * at 500 ticks works out to 50 percent played.
     */
    private LocalItem storeLocalAudio(String id) {
        LocalItem local = new LocalItem();
        local.setItem(new GsonJsonSerializer().DeserializeFromString("{\"Id\":\"" + id + "\",\"Name\":\"Offline\",\"Type\":\"Audio\","
                + "\"MediaType\":\"Audio\",\"SupportsResume\":true,\"RunTimeTicks\":1000}", BaseItemDto.class));
        local.ItemId = id;
        local.ServerId = client.getServerId();
        local.Status = SyncJobStatus.Completed;
        new AndroidLocalDatabase(app(), AppLogger.getLogger(app())).updateLocalItem(local);
        return local;
    }

    @Test
    public void libraryReadsComeFromTheServer() throws Exception {
        // The explicit Response type on each lambda fixes await's result type for the assertion
        // that follows.
        assertTrue(await((Response<com.mb.android.model.users.UserDto> r) -> client.getUser("user1", r)).getPolicy().getAllowCameraUpload());
        assertEquals("music", await((Response<ApiClient.GetItemsResponse> r) -> client.getUserViews(null, null, r)).Items.get(0).getCollectionType());

        HashMap<String, String> query = new HashMap<>();
        query.put("ParentId", "album1");
        assertEquals(12, await((Response<ApiClient.GetItemsResponse> r) -> client.getItems(client.getUserId(), query, r)).TotalRecordCount);

        BaseItemDto song = await(r -> client.getItem(client.getUserId(), "song1", r));
        assertEquals("Track 001", song.getName());
        assertTrue(song.getUserData().getIsFavorite());
        assertEquals("movie1", await((Response<ApiClient.GetItemsResponse> r) -> client.getResumeItems(null, r)).Items.get(0).getId());
        assertEquals("episode2", await((Response<BaseItemDto[]> r) -> client.getLatestItems(null, new HashMap<>(), r))[0].getId());
        assertEquals("Alpha Band", await((Response<ApiClient.GetItemsResponse> r) -> client.getArtistItems(new HashMap<>(), r)).Items.get(0).getName());
        assertEquals(2, await((Response<ApiClient.GetItemsResponse> r) -> client.getAlbumArtistItems(new HashMap<>(), r)).TotalRecordCount);
        assertEquals("Jazz", await((Response<ApiClient.GetItemsResponse> r) -> client.getGenres(new HashMap<>(), r)).Items.get(0).getName());

        ImageOptions image = new ImageOptions();
        image.setImageType(ImageType.Primary);
        // PNG data begins with one non-letter byte before the letters PNG, hence the offset of 1;
        // the audio stream is expected to start with a RIFF header.
        assertTrue(get(client.getScaledImageUrl("song1", image, null)).startsWith("PNG", 1));
        assertTrue(get(client.getAudioStreamUrl(song, null, null, null, null, null, null, null, 0, false)).startsWith("RIFF"));
        assertEquals(200000000L, (long) await((Response<Long> r) -> client.detectBitrate(r)));
    }

    /** As on the async path, a serial request's callback that throws hears of it through onError. */
    @Test
    public void serialRequestWhoseCallbackThrowsReportsTheError() {
        HttpRequest request = new HttpRequest();
        request.setUrl(StandInServer.ADDRESS + "/emby/system/info/public");
        // The inner Response is built around r; when onResponse throws, the exception reaches r's
        // onError, and await's future then fails with it as the ExecutionException's cause.
        ExecutionException error = assertThrows(ExecutionException.class, () -> await((Response<String> r) ->
                RequestHelper.getStringSerialRequest(app(), request, AppLogger.getLogger(app()), null, new Response<String>(r) {
                    @Override
                    public void onResponse(String response) {
                        throw new IllegalStateException("a view touched off the main thread");
                    }
                })));
        assertTrue(error.getCause() instanceof IllegalStateException);
    }

    @Test
    public void localItemsAreReadFromTheDatabaseFirst() throws Exception {
        storeLocalAudio("song1");
        // The local: prefix makes getItem answer from the database, so the stored name Offline
        // comes back instead of the server's Track 001.
        assertEquals("Offline", await((Response<BaseItemDto> r) -> client.getItem(client.getUserId(), "local:song1", r)).getName());
    }

    @Test
    public void favouriteIsSetAndCleared() throws Exception {
        assertTrue(await((Response<com.mb.android.model.dto.UserItemDataDto> r) -> client.favoriteItem("song7", true, r)).getIsFavorite());
        // Reading the item back shows the favourite was stored on the server, not only echoed in
        // the reply.
        assertTrue(await((Response<BaseItemDto> r) -> client.getItem(client.getUserId(), "song7", r)).getUserData().getIsFavorite());
        assertFalse(await((Response<com.mb.android.model.dto.UserItemDataDto> r) -> client.favoriteItem("song7", false, r)).getIsFavorite());
    }

    @Test
    public void playbackReportsReachTheServer() throws Exception {
        PlaybackProgressInfo start = new PlaybackProgressInfo();
        start.ItemId = "song3";
        // The three report calls take no callback, so their arrival is checked later by polling
        // the server's recorded reports.
        client.reportPlaybackStart(start);
        PlaybackProgressInfo pause = new PlaybackProgressInfo();
        pause.ItemId = "song3";
        pause.PositionTicks = 20000000;
        pause.EventName = ProgressEvent.Pause;
        client.reportPlaybackProgress(pause);
        PlaybackStopInfo stop = new PlaybackStopInfo();
        stop.ItemId = "song3";
        stop.PositionTicks = 30000000;
        client.reportPlaybackStop(stop);

        // A failed state read counts as not yet, so waitFor keeps polling until its limit of 200
        // polls, 50 ms apart.
        waitFor(() -> { try { return reports().length() == 3; } catch (Exception e) { return false; } });
        JSONArray reports = reports();
        // Reports are recorded in arrival order: start, pause progress, stop.
        assertEquals("Playing", reports.getJSONObject(0).getString("Event"));
        assertEquals(20000000, reports.getJSONObject(1).getJSONObject("Body").getLong("PositionTicks"));
        assertEquals("Stopped", reports.getJSONObject(2).getString("Event"));
    }

    @Test
    public void timeUpdatesNearThePredictedPositionAreDropped() throws Exception {
        // The 2000-tick update follows right after the 1000-tick one, near where playback was
        // predicted to be, so only two updates reach the server and the second is the 900000000
        // one.
        long[] positions = {1000, 2000, 900000000};
        for (long ticks : positions) {
            PlaybackProgressInfo info = new PlaybackProgressInfo();
            info.ItemId = "song3";
            info.PositionTicks = ticks;
            info.EventName = ProgressEvent.TimeUpdate;
            client.reportPlaybackProgress(info);
        }
        waitFor(() -> { try { return reports().length() == 2; } catch (Exception e) { return false; } });
        assertEquals(900000000, reports().getJSONObject(1).getJSONObject("Body").getLong("PositionTicks"));
    }

    @Test
    public void localStopUpdatesTheDatabaseAndQueuesAnOfflineActionThatIsSent() throws Exception {
        storeLocalAudio("song9");
        PlaybackStopInfo stop = new PlaybackStopInfo();
        stop.ItemId = "local:song9";
        // 500 of the item's 1000 runtime ticks gives the 50 percent checked below.
        stop.PositionTicks = 500;
        client.reportPlaybackStop(stop);

        LibraryDatabase database = LibraryDatabase.getInstance(app());
        // A local stop is queued as an offline action rather than reported directly, so the test
        // waits for the queue to fill.
        waitFor(() -> !database.offlineActionDao().getAllByServerId(client.getServerId()).isEmpty());
        BaseItemDto stored = new AndroidLocalDatabase(app(), AppLogger.getLogger(app())).getLocalItem(client.getServerId(), "song9").getItem();
        assertEquals(500, stored.getUserData().getPlaybackPositionTicks());
        assertEquals(50.0, stored.getUserData().getPlayedPercentage(), 0.01);

        // Setting the credentials again is what sets off delivery of the queue here; the test then
        // waits for the queue to empty.
        app().getConnectionManager().setCredentials(StandInServer.CREDENTIALS);
        waitFor(() -> database.offlineActionDao().getAllByServerId(client.getServerId()).isEmpty());
        JSONObject sent = state().getJSONArray("OfflineActions").getJSONObject(0);
        assertEquals("song9", sent.getString("ItemId"));
        assertEquals(500, sent.getLong("PositionTicks"));
        // No playback report was recorded, so the stop reached the server only as an offline
        // action.
        assertEquals(0, reports().length());
    }

    @Test
    public void offlineActionsStayQueuedWhenTheSendFails() throws Exception {
        OfflineAction action = new OfflineAction();
        // The server id gone points at port 1 on the loopback address, where the send is expected
        // to fail.
        action.ServerId = "gone";
        new AndroidLocalDatabase(app(), AppLogger.getLogger(app())).insertOfflineAction(action);
        app().getConnectionManager().setCredentials("{\"Servers\":[{\"Id\":\"gone\",\"AccessToken\":\"t\",\"ManualAddress\":\"http://127.0.0.1:1\"}]}");
        // The logged failure marks the end of the send attempt, so the count below is not read too
        // early.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Failed to report offline actions")));
        // The failed send leaves the one queued action in place.
        assertEquals(1, LibraryDatabase.getInstance(app()).offlineActionDao().getAllByServerId("gone").size());
    }

    @Test
    public void syncCallsRoundTrip() throws Exception {
        BaseItemDto song = await(r -> client.getItem(client.getUserId(), "song10", r));
        // Builds a sync job for the fetched item; its first job item carries the item id and the
        // job item id used next.
        SyncJobCreationResult job = await(r -> client.getSyncJobForDownloadedItem(song, r));
        assertEquals("song10", job.JobItems[0].ItemId);
        await((Response<String> r) -> client.reportSyncJobItemTransferred(job.JobItems[0].Id, r));
        // Reporting the transfer marks that job item Synced in the server's state.
        assertEquals("Synced", state().getJSONArray("SyncJobItems").getJSONObject(0).getString("Status"));

        String device = AndroidAppHost.getDeviceId(app());
        // Of the two ids the device claims to hold, only gone comes back for removal, while
        // song10, whose job was marked Synced above, is kept.
        SyncDataRequest data = new SyncDataRequest(device, Arrays.asList("song10", "gone"));
        assertEquals(Arrays.asList("gone"), await((Response<com.mb.android.model.sync.SyncDataResponse> r) -> client.syncData(data, r)).ItemIdsToRemove);

        // A job created directly on the server for this device's id is what getReadySyncItems
        // should then return.
        StandInServer.http("POST", "/emby/Sync/Jobs", "{\"TargetId\":\"" + device + "\",\"ItemIds\":[\"song11\"],\"UserId\":\"user1\"}");
        SyncJobItem[] ready = await(r -> client.getReadySyncItems(r));
        assertEquals("song11", ready[0].ItemId);
    }
}

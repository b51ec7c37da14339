/*
 * Runs the app's ExoPlayer-based downloads end to end under Robolectric. startApp signs in to
 * StandInServer, builds MainActivity and listens for page broadcasts. It also makes the device
 * look online and allowed to sync off wifi. queue does what the page does for a synced item
 * through the NativeLocalDatabase and NativeDownloadManager bridges. deliverToDownloadService then
 * hands the started-service intents, which Robolectric only records, to an ExoDownloadService the
 * test builds, and waitFor runs the main looper while the download threads work. Further tests
 * build a SimpleCache with CustomCacheEvictor to see which spans it evicts, and check the size a
 * large download is listed with.
 */
package com.mb.android.download.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import org.robolectric.RuntimeEnvironment;

import com.mb.android.AndroidAppHost;
import com.mb.android.AppTestRunner;
import com.mb.android.MainActivity;
import com.mb.android.R;
import com.mb.android.apiinteraction.StandInServer;
import com.mb.android.download.ManagerDownloadInfo;
import com.mb.android.download.ManagerDownloadInfoList;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.AndroidLocalDatabaseBridge;
import com.mb.android.sync.data.SyncJobStatus;
import com.mb.android.sync.data.database.AndroidLocalDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;


@RunWith(AppTestRunner.class)
public class DownloadsTest {

    /**
     * Server id under which queued items are stored and later looked up in the local database.
     */
    private static final String SERVER_ID = "standin-server";

    /**
     * Scripts broadcast to the page, such as the LocalSync progress calls.
     */
    private final List<String> pageMessages = new ArrayList<>();
    private Application app;
    private WebView webView;
    private ServiceController<ExoDownloadService> service;

    @Before
    public void startApp() throws Exception {
        // A new process: the download service's shared state starts empty.
        ReflectionHelpers.<Map<?, ?>>getStaticField(DownloadService.class, "downloadManagerHelpers").clear();
        StandInServer.signIn();
        app = StandInServer.app();
        StandInServer.bindMediaService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        // Page scripts arrive as local broadcasts carrying the script in the "message" extra.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pageMessages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.mb.android.ACTION_SEND_MESSAGE"));
        // Progress is switched on before any download; the first test later expects a
        // LocalSync.onProgress script among the page messages.
        AppSettings settings = (AppSettings) bridge("NativeAppSettings");
        settings.set("downloadProgressEnabled", "true");
        // The test machine's network is not seen as validated wifi.
        settings.set("syncOnlyOnWifi", "false");
        // The device is online: its network reaches the internet.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only NET_CAPABILITY_VALIDATED is added, set on whichever network the shadow reports as
        // active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
    }

    private Object bridge(String name) {
        return shadowOf(webView).getJavascriptInterface(name);
    }

    /**
     * Runs the main looper while the downloads work on their own threads, until the condition
     * holds; then delivers what is left on it, such as broadcasts to the page.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // After 60 s the loop fails with "timed out" instead of hanging the run.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An idle looper means the work is on other threads, so a short sleep lets them post
            // more; otherwise one task runs and the condition is checked again.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        // The condition may hold before everything due has run, so the rest is delivered for the
        // assertions that follow.
        looper.idle();
    }

    /**
     * The system's part: the intents the app sent to the download service reach it.
     */
    private void deliverToDownloadService() {
        // The service is built on first use unless a test has already built it, so it is created
        // at most once per test.
        if (service == null) {
            service = Robolectric.buildService(ExoDownloadService.class).create();
        }
        Intent intent;
        // Every recorded start intent is taken from the shadow's queue; those for other services
        // are dropped, and each one for ExoDownloadService is passed to onStartCommand with start
        // id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ExoDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    @After
    public void stopDownloadService() {
        if (service != null) {
            // Only a service this test built is destroyed.
            service.destroy();
        }
        // The manager's thread ends with the test, so that none of its updates reach the next one.
        StandInServer.app().getExoDownloadHelper().getDownloadManager().release();
    }

    /**
     * What the page does for a synced item: stores it with its local path and job item, then
     * queues its download.
     */
    private String queue(String itemId, String name, int syncJobItemId) throws Exception {
        AndroidFileRepository files = (AndroidFileRepository) bridge("NativeFileRepository");
        // The path comes from the NativeFileRepository bridge, so the item's LocalPath, the
        // download's target and the later file checks all use the same string.
        String localPath = files.getFullPath("Alpha Band##First Light##" + name + ".wav", true, false, false);
        // The Transferring status and SyncJobItemId tie the local item to the server's job item,
        // which the tests expect to read Synced once the file is down.
        JSONObject localItem = new JSONObject().put("ItemId", itemId).put("ServerId", SERVER_ID)
                .put("LocalPath", localPath).put("SyncJobItemId", syncJobItemId).put("Status", "Transferring")
                .put("Item", new JSONObject().put("Id", itemId).put("Name", name).put("Type", "Audio").put("MediaType", "Audio"));
        ((AndroidLocalDatabaseBridge) bridge("NativeLocalDatabase")).updateLibraryItem(SERVER_ID, itemId, localItem.toString());
        ((ExoDownloadManager) bridge("NativeDownloadManager")).queueDownload(
                StandInServer.ADDRESS + "/emby/Items/" + itemId + "/Download?api_key=token-user1", localPath, name, true, null);
        return localPath;
    }

    /**
     * Asks the server for a sync job for this device and user1; the JobItems returned carry the
     * ids that queue needs, one per item in the given order.
     */
    private JSONArray createSyncJob(String... itemIds) throws Exception {
        String body = new JSONObject().put("TargetId", AndroidAppHost.getDeviceId(app)).put("UserId", "user1")
                .put("ItemIds", new JSONArray(itemIds)).toString();
        return new JSONObject(StandInServer.http("POST", "/emby/Sync/Jobs", body)).getJSONArray("JobItems");
    }

    private String serverJobItemStatus(int id) throws Exception {
        // Job item ids are used as 1-based positions in the server's SyncJobItems list: id 1 is
        // read at index 0.
        return StandInServer.state().getJSONArray("SyncJobItems").getJSONObject(id - 1).getString("Status");
    }

    /**
     * Texts of all posted notifications with this title, sorted so that the order in which
     * downloads finish does not matter.
     */
    private List<String> notificationTexts(String title) {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        }
        Collections.sort(texts);
        return texts;
    }

    @Test
    public void twoQueuedDownloadsCompleteAndAreReported() throws Exception {
        JSONArray jobItems = createSyncJob("song1", "song2");
        int first = jobItems.getJSONObject(0).getInt("Id");
        int second = jobItems.getJSONObject(1).getInt("Id");
        String path1 = queue("song1", "01 - Track 001", first);
        String path2 = queue("song2", "02 - Track 002", second);
        // Held until the list is read: small files may finish before the second one is added.
        // The service resumes the downloads when it is created, so it is created first.
        service = Robolectric.buildService(ExoDownloadService.class).create();
        // Pausing after create means the service's resume on creation cannot undo it; the intents
        // are then delivered while the manager is paused.
        StandInServer.app().getExoDownloadHelper().getDownloadManager().pauseDownloads();
        deliverToDownloadService();

        ExoDownloadManager downloads = (ExoDownloadManager) bridge("NativeDownloadManager");
        ManagerDownloadInfoList[] listed = new ManagerDownloadInfoList[1];
        // The one-element array lets the lambda keep the list it last read, so the first entry
        // checked is the one that satisfied the count of 2.
        waitFor(() -> (listed[0] = downloads.getCurrentDownloads()).size() == 2);
        assertEquals(path1, listed[0].get(0).getLocalFilename());
        // Resumed only after both downloads are listed.
        StandInServer.app().getExoDownloadHelper().getDownloadManager().resumeDownloads();

        AndroidLocalDatabase database = new AndroidLocalDatabase(app, null);
        // Both local items must reach Completed. After that the server's job items read Synced,
        // there is one completed notification per track, and the page got a progress script for 2
        // of 2 at 100.
        waitFor(() -> database.getSyncStatusForLibraryItem(SERVER_ID, "song1") == SyncJobStatus.Completed
                && database.getSyncStatusForLibraryItem(SERVER_ID, "song2") == SyncJobStatus.Completed);

        assertEquals("Synced", serverJobItemStatus(first));
        assertEquals("Synced", serverJobItemStatus(second));
        assertEquals(List.of("01 - Track 001", "02 - Track 002"), notificationTexts(app.getString(R.string.download_completed)));
        // All page messages are joined into the failure text so a mismatch shows what did arrive.
        assertTrue(String.join("\n", pageMessages), pageMessages.contains("if(window.LocalSync){window.LocalSync.onProgress(2,2,100.000000);}"));

        // The download is a whole file at the item's local path, as the page and player find it.
        String served = StandInServer.http("GET", "/emby/Items/song1/Download", null);
        // The saved file must match what the server serves for the item, compared as strings.
        assertEquals(served, new String(Files.readAllBytes(new File(path1).toPath())));
        AndroidFileRepository files = (AndroidFileRepository) bridge("NativeFileRepository");
        // getItemFileSize must report the file's real length on disk.
        assertEquals(new File(path2).length(), files.getItemFileSize(path2));
        assertEquals(path1, database.getLocalPathForLibraryItem(SERVER_ID, "song1"));
        assertNotNull(database.getLocalItemAsync(SERVER_ID, "song2").get());
    }

    @Test
    public void downloadOfUnknownItemFails() throws Exception {
        // Job item id 99 was never created on the server, and the item id is unknown to it.
        queue("nosuch", "Missing", 99);
        deliverToDownloadService();

        AndroidLocalDatabase database = new AndroidLocalDatabase(app, null);
        ExoDownloadManager downloads = (ExoDownloadManager) bridge("NativeDownloadManager");
        // Waits for the local Failed status and for the failed download to leave the current list;
        // exactly one failed notification, titled with the item's name, must follow.
        waitFor(() -> database.getSyncStatusForLibraryItem(SERVER_ID, "nosuch") == SyncJobStatus.Failed
                && downloads.getCurrentDownloads().isEmpty());

        assertEquals(List.of("Missing"), notificationTexts(app.getString(R.string.download_failed)));
    }

    /**
     * Only spans keyed under the cache folder (streamed audio) count against the limit, oldest
     * first; a download keyed by its local path is never evicted.
     */
    @Test
    public void evictorDropsOldestStreamedSpansOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Limit 100: the two streams total 60 + 60 = 120, so the older 60-byte stream is evicted
        // and 60 remain, while the 80-byte download stays out of the count.
        SimpleCache cache = evictorCache(context);
        String oldStream = new File(context.getCacheDir(), "audio/1").getPath();
        String download = new File(context.getFilesDir(), "Music/a.mp3").getPath();
        String newStream = new File(context.getCacheDir(), "audio/2").getPath();

        write(cache, oldStream, 60);
        write(cache, download, 80);
        write(cache, newStream, 60);

        assertTrue(cache.getCachedSpans(oldStream).isEmpty());
        assertEquals(80, cache.getCachedBytes(download, 0, 80));
        assertEquals(60, cache.getCachedBytes(newStream, 0, 60));
        cache.release();
    }

    /** A stream read again counts as the newest: the one not read since goes first. */
    @Test
    public void evictorKeepsTheStreamReadLast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SimpleCache cache = evictorCache(context);
        String first = new File(context.getCacheDir(), "audio/1").getPath();
        String second = new File(context.getCacheDir(), "audio/2").getPath();

        write(cache, first, 40);
        write(cache, second, 40);
        // Locking the first stream again marks it as used; the 2 ms sleep keeps that time apart
        // from the next write's.
        cache.startReadWrite(first, 0, 40);
        Thread.sleep(2);
        // The three streams total 40 + 40 + 40 = 120 > 100; the second is now the least recently
        // used, so it goes and the first stays.
        write(cache, new File(context.getCacheDir(), "audio/3").getPath(), 40);

        assertEquals(40, cache.getCachedBytes(first, 0, 40));
        assertTrue(cache.getCachedSpans(second).isEmpty());
        cache.release();
    }

    @Test
    public void downloadOverTwoGibibytesIsListedWithItsSize() {
        DownloadRequest request = new DownloadRequest.Builder("big", Uri.parse(StandInServer.ADDRESS + "/big.mkv"))
                .setCustomCacheKey(new File(app.getFilesDir(), "big.mkv").getPath()).build();
        // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so the listed size must be
        // carried as a long to come out unchanged.
        Download download = new Download(request, Download.STATE_DOWNLOADING, 0, 0, 3_000_000_000L, 0, 0);
        assertEquals(3_000_000_000L, ManagerDownloadInfo.fromExoDownload(download).getTotalSize());
    }

    /** A cache of its own whose evictor keeps streamed spans under 100 bytes. */
    private static SimpleCache evictorCache(Context context) {
        // A directory of its own under the files folder, so this cache does not share spans with
        // the app's caches.
        return new SimpleCache(new File(context.getFilesDir(), "evictor"),
                new CustomCacheEvictor(context, 100), new StandaloneDatabaseProvider(context));
    }

    private static void write(Cache cache, String key, int length) throws Exception {
        // The hole span locks the key's range for writing; the zero-filled file is committed
        // before the lock is released.
        CacheSpan hole = cache.startReadWrite(key, 0, length);
        File file = cache.startFile(key, 0, length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[length]);
        }
        cache.commitFile(file, length);
        cache.releaseHoleSpan(hole);
        // The 2 ms gap gives each write a distinct time, so the oldest-first order is unambiguous.
        Thread.sleep(2);
    }
}

/*
 * Tests of the page's offline library database and file repository, taken from the WebView's
 * JavaScript interfaces after MainActivity is set up, plus AndroidLocalDatabase, LocalAssetHelper
 * and the API client used directly. store writes a three-byte file at the repository's path for an
 * item, then records the item through the bridge as JSON with a status. ids turns a JSON answer
 * into a sorted, comma-joined list of ItemIds. Each test builds its items first and then checks
 * listing, querying, status handling, deletion of items with their files and empty containers,
 * plain file operations, local image serving and the storage volume list. Every item belongs to
 * server "s1".
 */
package com.mb.android.sync.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.webkit.WebView;


import com.mb.android.AppTestRunner;
import com.mb.android.MainActivity;
import com.mb.android.MainApp;
import com.mb.android.R;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.model.dto.ImageOptions;
import com.mb.android.model.entities.ImageType;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.LibraryDatabase;
import com.mb.android.sync.data.database.LocalItem;
import com.mb.android.sync.data.database.OfflineAction;

import org.json.JSONArray;
import org.json.JSONObject;
import com.mb.android.apiinteraction.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The page's calls to the offline library database and the file repository, as MainActivity
 * registers them, over the Room database and real files.
 */
@RunWith(AppTestRunner.class)
public class LocalDataTest {

    /**
     * The server id of every stored item, and the Id given in the credentials of the last test.
     */
    private static final String SERVER = "s1";

    private ShadowWebView webView;
    private AndroidLocalDatabaseBridge database;
    private AndroidFileRepository files;

    @Before
    public void startApp() {
        // The media service binding is set up before the activity starts.
        StandInServer.bindMediaService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        // The casts fix which classes stand behind "NativeLocalDatabase" and
        // "NativeFileRepository".
        database = (AndroidLocalDatabaseBridge) webView.getJavascriptInterface("NativeLocalDatabase");
        files = (AndroidFileRepository) webView.getJavascriptInterface("NativeFileRepository");
    }

    /**
     * Stores an item as the page does, with its file written at its local path.
     */
    private String store(String itemId, String type, String parentId, String name, String status) throws Exception {
        // "##" separates folders, as the file test shows, so every stored file lands in
        // Download/Album/. Deleting the last file there can therefore remove that folder.
        String path = files.getFullPath("Album##" + itemId + ".mp3", true, false, false);
        new File(path).getParentFile().mkdirs();
        // Three bytes, so the file exists for the deletion checks.
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
        // Any type other than Audio is stored as a folder. SortName is the lower-case name, which
        // decides the descending sort below.
        JSONObject item = new JSONObject().put("Id", itemId).put("Name", name).put("SortName", name.toLowerCase())
                .put("Type", type).put("ParentId", parentId).put("MediaType", "Audio")
                .put("IsFolder", !"Audio".equals(type)).put("DateCreated", "2024-01-02T03:04:05.000Z");
        // The status is sent as its name, for example "Completed" or "Failed".
        database.updateLibraryItem(SERVER, itemId, new JSONObject().put("ItemId", itemId).put("ServerId", SERVER)
                .put("LocalPath", path).put("Status", status).put("Item", item).toString());
        return path;
    }

    private static String ids(String json) throws Exception {
        // Sorting makes the check independent of the database's order: an answer with t2 and album
        // reads "album,t2".
        JSONArray array = new JSONArray(json);
        String[] ids = new String[array.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.getJSONObject(i).getString("ItemId");
        }
        Arrays.sort(ids);
        return String.join(",", ids);
    }

    @Test
    public void pageStoresListsUpdatesAndDeletesItems() throws Exception {
        // The JSON fields are stored as the Room entity's fields, and the two checks below read
        // PositionTicks and Date back.
        database.addUserAction("{\"ItemId\":\"t1\",\"ServerId\":\"s1\",\"UserId\":\"u1\",\"Type\":0,\"PositionTicks\":50,\"Date\":\"2024-01-02T03:04:05.000Z\"}");
        List<OfflineAction> actions = LibraryDatabase.getInstance(RuntimeEnvironment.getApplication()).offlineActionDao().getAllByServerId(SERVER);
        assertEquals(1, actions.size());
        assertEquals(Long.valueOf(50), actions.get(0).PositionTicks);
        // The date must equal what GsonJsonSerializer parses from the same text.
        assertEquals(new GsonJsonSerializer().DeserializeFromString("\"2024-01-02T03:04:05.000Z\"", Date.class), actions.get(0).Date);

        store("album", "MusicAlbum", null, "Album", "Completed");
        String t1 = store("t1", "Audio", "album", "Beta", "Completed");
        String t2 = store("t2", "Audio", "album", "Alpha", "Transferring");
        // Storing t2 again replaces the earlier entry: the name becomes "Alpha 2", and t2 still
        // appears only once below.
        store("t2", "Audio", "album", "Alpha 2", "Completed");

        // Each type is listed once, and Audio comes before MusicAlbum even though the album was
        // stored first.
        assertEquals("[\"Audio\",\"MusicAlbum\"]", database.getLibraryItemTypes(SERVER));
        assertEquals("t1,t2", ids(database.getLibraryItemsByType(SERVER, "[\"Audio\"]")));
        // The unknown id "none" is skipped and does not cause an error.
        assertEquals("album,t2", ids(database.getLibraryItemsByIds(SERVER, "[\"t2\",\"album\",\"none\"]")));
        assertEquals(t1, new JSONArray(database.getLibraryItemPathsByIds(SERVER, "[\"t1\"]")).getJSONObject(0).getString("LocalPath"));
        assertEquals("Alpha 2", new JSONObject(new JSONObject(database.getLibraryItem(SERVER, "t2")).getString("ItemJson")).getString("Name"));
        assertNull(database.getLibraryItem(SERVER, "bad"));

        // The result is not returned. It arrives later as JavaScript evaluated in the WebView, so
        // the main looper is idled first.
        database.getLibraryItems(SERVER, "{\"ParentId\":\"album\",\"IncludeItemTypes\":[\"Audio\"],\"SortBy\":\"SortName\",\"SortOrder\":\"Descending\",\"Limit\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        String script = webView.getLastEvaluatedJavascript();
        // The JSON is cut out between "Callback(" (9 characters long) and the last ");}".
        JSONObject response = new JSONObject(script.substring(script.indexOf("Callback(") + 9, script.lastIndexOf(");}")));
        // The total counts both tracks despite Limit 1. Sorted descending, "beta" comes before
        // "alpha 2", so t1 is the single item returned.
        assertEquals(2, response.getInt("TotalRecordCount"));
        assertEquals("t1", response.getJSONArray("Items").getJSONObject(0).getString("ItemId"));

        // Deleting the album also removes its tracks' rows and files, and then the emptied Album
        // folder.
        database.deleteLibraryItem(SERVER, "album");
        assertEquals("[]", database.getAllLibraryItems(SERVER));
        assertFalse(new File(t1).exists());
        assertFalse(new File(t2).getParentFile().exists());
    }

    /**
     * Status is stored as its number: only items whose transfer completed stand in for the
     * server's; an emptied album goes with its last track.
     */
    @Test
    public void completedItemsAreLocalAndEmptyContainersGo() throws Exception {
        store("album", "MusicAlbum", null, "Album", "Completed");
        store("t1", "Audio", "album", "One", "Completed");
        store("t2", "Audio", "album", "Two", "Failed");
        AndroidLocalDatabase local = new AndroidLocalDatabase(RuntimeEnvironment.getApplication(), null);

        // A completed item counts as local. The failed t2 does not, but its status can still be
        // read as Failed.
        assertEquals("t1", local.getLocalItemAsync(SERVER, "t1").get().ItemId);
        assertNull(local.getLocalItemAsync(SERVER, "t2").get());
        assertEquals(SyncJobStatus.Failed, local.getSyncStatusForLibraryItem(SERVER, "t2"));

        // Both tracks are returned by type, including the failed one, which is why there are two
        // to delete one at a time.
        List<LocalItem> tracks = local.getLocalItemsByType(SERVER, new String[]{"Audio"});
        local.deleteLocalItemsAndContainers(SERVER, tracks.subList(0, 1));
        // After one track goes, the album and the other track remain. Once the last track goes,
        // the album is removed as well.
        assertEquals(2, local.getAllLocalItems(SERVER).size());
        local.deleteLocalItemsAndContainers(SERVER, tracks.subList(1, 2));
        assertTrue(local.getAllLocalItems(SERVER).isEmpty());
    }

    @Test
    public void deletingAnArtistDeletesTheTracksOfItsAlbums() throws Exception {
        store("artist", "MusicArtist", null, "Artist", "Completed");
        store("album", "MusicAlbum", "artist", "Album", "Completed");
        String track = store("t1", "Audio", "album", "One", "Completed");

        // The deletion reaches the track through the album, two levels down.
        database.deleteLibraryItem(SERVER, "artist");
        assertEquals("[]", database.getAllLibraryItems(SERVER));
        assertFalse(new File(track).exists());
    }

    @Test
    public void fileRepositoryWorksOnRealFiles() throws Exception {
        // "a:b?." becomes "a_b_", and the "##" separators become the Artist and Album folders
        // under Download.
        String path = files.getFullPath("Artist##Album##" + files.getValidFileName("a:b?.") + ".mp3", true, false, false);
        assertTrue(path, path.endsWith("/Download/Artist/Album/a_b_.mp3"));
        assertEquals(new File(path).getParent(), files.getParentPath(path));
        // combinePath undoes getParentPath for the same file name.
        assertEquals(path, files.combinePath(files.getParentPath(path), "a_b_.mp3"));

        assertFalse(files.fileExists(path));
        // A missing file reports size 0 rather than an error.
        assertEquals(0, files.getItemFileSize(path));
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[1234]);
        assertTrue(files.fileExists(path));
        assertEquals(1234, files.getItemFileSize(path));

        files.deleteFile(path);
        assertFalse(files.fileExists(path));
        // Deleting the Artist folder removes the Album folder inside it as well.
        files.deleteDirectory(files.getParentPath(files.getParentPath(path)));
        assertFalse(new File(path).getParentFile().getParentFile().exists());

        // A synced item's image is served from the device in place of the server's.
        ((MainApp) RuntimeEnvironment.getApplication()).getConnectionManager().setCredentials("{\"Servers\":[{\"Id\":\"s1\",\"ManualAddress\":\"http://127.0.0.1:1\"}]}");
        String image = new LocalAssetHelper(RuntimeEnvironment.getApplication()).getLocalMetadataPath(SERVER, "t1", "Primary", 0);
        new File(image).getParentFile().mkdirs();
        // Two bytes, so the read below can tell the local file apart from anything the server
        // would send.
        Files.write(new File(image).toPath(), new byte[]{7, 8});
        ImageOptions options = new ImageOptions();
        options.setImageType(ImageType.Primary);
        String url = ((MainApp) RuntimeEnvironment.getApplication()).getConnectionManager().getApiClient(SERVER).getScaledImageUrl("t1", options, null);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The image URL opens through the content resolver and yields the two local bytes.
        try (InputStream in = resolver.openInputStream(Uri.parse(url))) {
            assertEquals(2, in.readAllBytes().length);
        }
        File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other");
        Files.write(other.toPath(), new byte[]{1});
        // The same URI pointed at another file under the app's files is refused with
        // FileNotFoundException.
        Uri otherUri = Uri.parse(url).buildUpon().path(null).appendPath(other.getPath()).build();
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(otherUri));

        // The device's one storage volume, emulated, then the public downloads.
        File externalDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // One emulated primary volume named "Phone" is all the storage the device reports.
        ShadowEnvironment.setExternalStorageEmulated(externalDir, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", externalDir.getParentFile(), "Phone", UserHandle.getUserHandleForUid(0), "mounted").build());
        ExternalStorageInfoList dirs = files.getExternalStorageDirs();
        // The volume is listed as "%externalstorage%", followed by an entry for the public
        // downloads.
        assertEquals(2, dirs.size());
        assertEquals("%externalstorage%", dirs.get(0).getUuid());
        assertEquals("Phone", dirs.get(0).getName());
        assertEquals("%publicdownloads%", dirs.get(1).getUuid());
    }
}

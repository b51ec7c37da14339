/*
 * Robolectric tests of scheduled camera uploads. Each test sets up a test WorkManager and a fake
 * media store, adds files, and changes the cameraUploadServers setting or the server credentials.
 * It then drives a named unique work to completion by meeting its constraints. Finally it checks
 * the work's final state and what the in-process test server recorded for this device.
 */
package com.mb.android;

import static com.mb.android.apiinteraction.StandInServer.ADDRESS;
import static com.mb.android.apiinteraction.StandInServer.app;
import static com.mb.android.apiinteraction.StandInServer.signIn;
import static com.mb.android.apiinteraction.StandInServer.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.mb.android.sync.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class CameraUploadWorkerTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // SynchronousExecutor runs each started work on the calling thread, so a run proceeds
        // inside the test without a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Registers the fake provider under the MediaStore authority so the inserts and output
        // streams below go to it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        resolver = app().getContentResolver();
    }

    private Uri addMedia(String name, int size) throws Exception {
        // A name ending in .mp4 goes into the video collection as video/mp4; any other name goes
        // into images as image/jpeg.
        boolean video = name.endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        Uri uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        write(uri, size);
        return uri;
    }

    private void write(Uri uri, int size) throws Exception {
        // Mode "wt" truncates, so each write leaves exactly size zero bytes; write(photo, 150)
        // after 100 changes that file's size to 150.
        try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
            out.write(new byte[size]);
        }
    }

    /** Meets the constraints of the only pending work of that unique name and waits for its run. */
    private WorkInfo run(String uniqueName) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app());
        WorkInfo pending = null;
        // Keeps the last ENQUEUED entry; at least one must exist, because its id is used next.
        for (WorkInfo info : workManager.getWorkInfosForUniqueWork(uniqueName).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                pending = info;
            }
        }
        WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(pending.getId());
        // Waits at most 400 rounds of 50 ms, about 20 seconds, idling the main looper each round
        // so callbacks posted there can run and let the work finish.
        for (int i = 0; i < 400 && !workManager.getWorkInfoById(pending.getId()).get().getState().isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return workManager.getWorkInfoById(pending.getId()).get(1, TimeUnit.SECONDS);
    }

    /** What the server holds from this device: Id, Name, Album, Size... each. */
    private JSONArray uploads() throws Exception {
        // The server's state keeps camera uploads per device id; a device with none gives an empty
        // array.
        JSONObject all = state().getJSONObject("CameraUploads");
        String deviceId = AndroidAppHost.getDeviceId(app());
        return all.has(deviceId) ? all.getJSONArray(deviceId) : new JSONArray();
    }

    private static int size(JSONArray uploads, String name) throws Exception {
        for (int i = 0; i < uploads.length(); i++) {
            if (name.equals(uploads.getJSONObject(i).getString("Name"))) {
                return uploads.getJSONObject(i).getInt("Size");
            }
        }
        // -1 marks a name the server never received.
        return -1;
    }

    @Test
    public void settingAServerSchedulesUploadsOfNewFilesOnly() throws Exception {
        signIn();
        Uri photo = addMedia("one.jpg", 100);
        addMedia("two.jpg", 200);
        addMedia("clip.mp4", 300);

        // Setting the server list alone must queue both the periodic work and a one-time upload
        // work.
        new AppSettings(app()).set("cameraUploadServers", "[\"standin-server\"]");

        assertEquals(1, WorkManager.getInstance(app()).getWorkInfosForUniqueWork(CameraUploadWorker.TAG + "-periodic").get().size());
        assertEquals(WorkInfo.State.SUCCEEDED, run(CameraUploadWorker.TAG + "-onetime").getState());
        JSONArray uploads = uploads();
        assertEquals(3, uploads.length());
        assertEquals(100, size(uploads, "one.jpg"));
        assertEquals(200, size(uploads, "two.jpg"));
        assertEquals(300, size(uploads, "clip.mp4"));

        // A media change runs the content-triggered work: only the new photo goes; the changed
        // one was sent before and is not sent again.
        write(photo, 150);
        addMedia("three.jpg", 50);
        run(CameraUploadWorker.TAG + "-content_trigger");
        uploads = uploads();
        // The three earlier uploads plus three.jpg.
        assertEquals(4, uploads.length());
        assertEquals(100, size(uploads, "one.jpg"));
        assertEquals(50, size(uploads, "three.jpg"));

        // and queued itself again for the next change
        boolean queued = false;
        for (WorkInfo info : WorkManager.getInstance(app()).getWorkInfosForUniqueWork(CameraUploadWorker.TAG + "-content_trigger").get()) {
            // Any enqueued entry counts, because finished earlier runs of the same name can sit in
            // the list.
            queued |= info.getState() == WorkInfo.State.ENQUEUED;
        }
        assertTrue(queued);
    }

    @Test
    public void noServerOrAForbiddingPolicySendsNothing() throws Exception {
        signIn();
        addMedia("one.jpg", 100);

        // No server is configured yet, so the run succeeds with nothing sent.
        AppJobScheduler.scheduleOneTimeWork(app(), CameraUploadWorker.class, CameraUploadWorker.TAG, false, true);
        assertEquals(WorkInfo.State.SUCCEEDED, run(CameraUploadWorker.TAG + "-onetime").getState());
        assertEquals(0, uploads().length());

        // The credentials switch to user2, whose policy this test expects to forbid camera upload.
        // The run still ends SUCCEEDED because a forbidding policy is not a failure.
        app().getConnectionManager().setCredentials("{\"Servers\":[{\"Id\":\"standin-server\",\"Name\":\"Stand-in\","
                + "\"UserId\":\"user2\",\"AccessToken\":\"token-user2\",\"ManualAddress\":\"" + ADDRESS + "\"}]}");
        new AppSettings(app()).set("cameraUploadServers", "[\"standin-server\"]");
        assertEquals(WorkInfo.State.SUCCEEDED, run(CameraUploadWorker.TAG + "-onetime").getState());
        assertEquals(0, uploads().length());

        // Clearing the servers stops the work that waits for media changes.
        new AppSettings(app()).set("cameraUploadServers", "[]");
        // Every entry of that name must be cancelled; an empty list also passes.
        for (WorkInfo info : WorkManager.getInstance(app()).getWorkInfosForUniqueWork(CameraUploadWorker.TAG + "-content_trigger").get()) {
            assertEquals(WorkInfo.State.CANCELLED, info.getState());
        }
    }

    @Test
    public void startSchedulesUploadWhenServersAreSet() throws Exception {
        new AppSettings(app()).set("cameraUploadServers", "[\"standin-server\"]");
        // Clears all queued work so only the onCreate call below can queue the periodic work.
        WorkManager.getInstance(app()).cancelAllWork().getResult().get();

        // Running the app start again must reschedule from the stored server list.
        app().onCreate();
        boolean queued = false;
        for (WorkInfo info : WorkManager.getInstance(app()).getWorkInfosForUniqueWork(CameraUploadWorker.TAG + "-periodic").get()) {
            queued |= info.getState() == WorkInfo.State.ENQUEUED;
        }
        assertTrue(queued);
    }

    /** A setting changed while a periodic run uploads leaves the run going. */
    @Test
    public void settingChangedDuringAPeriodicRunKeepsTheRun() throws Exception {
        // Port 0 takes a free port. Connections to this socket are queued but never answered, so
        // the upload waits and the run stays RUNNING for the assertions. Closing the socket at the
        // end of the try block ends the wait.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            app().getConnectionManager().setCredentials("{\"Servers\":[{\"Id\":\"slow\",\"Name\":\"Slow\","
                    + "\"UserId\":\"user1\",\"AccessToken\":\"token-user1\",\"ManualAddress\":\"http://127.0.0.1:" + silent.getLocalPort() + "\"}]}");
            addMedia("one.jpg", 100);
            AppSettings settings = new AppSettings(app());
            settings.set("syncActive", "true");
            settings.set("cameraUploadServers", "[\"slow\"]");
            WorkManager workManager = WorkManager.getInstance(app());
            WorkInfo periodic = workManager.getWorkInfosForUniqueWork(CameraUploadWorker.TAG + "-periodic").get().get(0);
            WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(periodic.getId());
            // With the synchronous executor, the run has already started once its constraints are
            // met.
            assertEquals(WorkInfo.State.RUNNING, workManager.getWorkInfoById(periodic.getId()).get().getState());

            settings.set("cameraUploadOnlyOnWifi", "true");
            // The setting change must not replace or cancel the running periodic work.
            assertEquals(WorkInfo.State.RUNNING, workManager.getWorkInfoById(periodic.getId()).get().getState());
        }
    }

    @Test
    public void unreachableServerFailsTheRun() throws Exception {
        // The test expects port 9 on loopback to refuse the connection, so the server can't be
        // reached and the run ends FAILED.
        app().getConnectionManager().setCredentials("{\"Servers\":[{\"Id\":\"gone\",\"Name\":\"Gone\","
                + "\"UserId\":\"user1\",\"AccessToken\":\"token-user1\",\"ManualAddress\":\"http://127.0.0.1:9\"}]}");
        addMedia("one.jpg", 100);
        new AppSettings(app()).set("cameraUploadServers", "[\"gone\"]");
        assertEquals(WorkInfo.State.FAILED, run(CameraUploadWorker.TAG + "-onetime").getState());
    }
}

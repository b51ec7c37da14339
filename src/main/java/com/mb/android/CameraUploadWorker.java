/*
 * Uploads the device camera roll to every configured server that has stored credentials and
 * finishes the work future once every uploader has reported back. Periodic runs are skipped when
 * sync is inactive. Runs with no servers, or no credentials, succeed at once. Content-triggered
 * runs re-enqueue their trigger work on completion and always report success, so uploads resume
 * after the next media change. On Huawei devices a timed partial wake lock is held during the run
 * and released whenever the run ends.
 */
package com.mb.android;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AndroidUploadManager;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.CameraRoll;
import com.mb.android.sync.CameraUploader;

import java.util.ArrayList;
import java.util.List;

public class CameraUploadWorker extends ListenableWorker {

    public static final String TAG = "EmbyCameraUpload";

    private final ConnectionManager connectionManager;
    private final Context context;
    private final PowerManager.WakeLock wakeLock;

    private ILogger logger;

    /**
     * Shared by the upload callbacks; the run completes when successes plus errors reach nServers.
     */
    private int nServers;
    private int nSuccesses;
    private int nErrors;

    public CameraUploadWorker(final Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
        // A wake lock is created for every worker but acquired only on Huawei devices at API 23 or
        // later.
        wakeLock = ((PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioMix");
    }

    /**
     * Queues camera upload while servers are set for it: the periodic work, a run now and the
     * run on media changes. With no server set, the pending run and the media-change work are
     * cancelled.
     */
    public static void scheduleWork(Context context) {
        if (new AppSettings(context).getCameraUploadServers().length == 0) {
            AppJobScheduler.cancelOneTimeWork(context, TAG);
            AppJobScheduler.cancelContentTriggerWork(context, TAG, false);
            return;
        }
        AppJobScheduler.createOrUpdatePeriodicWork(context, CameraUploadWorker.class, TAG, true);
        AppJobScheduler.scheduleOneTimeWork(context, CameraUploadWorker.class, TAG, false, true);
        AppJobScheduler.cancelContentTriggerWork(context, TAG, true);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            logger = AppLogger.getLogger(context);

            // Non-periodic runs always proceed; a periodic run with sync inactive falls through to
            // an immediate success.
            if (!isPeriodic() || new AppSettings(context).getSyncActive()) {
                logger.Info("CameraUploadWorker: Start executing job.");

                // Hold a wakelock on Huawei devices
                if (Build.MANUFACTURER.equals("Huawei") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    logger.Info("Acquiring Huawei wakelock");
                    // The wake lock times out after 4 × 60000 ms, or 4 minutes, if onComplete has
                    // not released it first.
                    wakeLock.acquire(4 * 60000);
                }

                final List<CameraUploader> cameraUploadList = new ArrayList<>();
                final List<ApiClient> apiClientList = new ArrayList<>();
                final String[] cameraUploadServers = new AppSettings(context).getCameraUploadServers();

                logger.Info("Found %d server(s) for camera upload", cameraUploadServers.length);
                // check if we have any cam upload servers
                if (cameraUploadServers.length == 0) {
                    // exit and do nothing
                    onSuccess(completer);
                    return "Camera Upload";
                }

                // populate the api objects from the connection manager
                for (String cameraUploadServerId : cameraUploadServers) {
                    final ApiClient apiClient = connectionManager.getApiClient(cameraUploadServerId);
                    // Servers without an API client or an access token are skipped without being
                    // counted.
                    if (apiClient != null && apiClient.getAccessToken() != null) {
                        // Add it to the list if we got the credentials
                        apiClientList.add(apiClient);
                    }
                }

                // Check if we have any servers and they have credentials
                nServers = apiClientList.size();
                if (nServers == 0) {
                    // exit and do nothing
                    logger.Info("Could not find credentials for camera upload servers");

                    onSuccess(completer);

                    return "Camera Upload";
                }

                // setup the api dependencies
                final AndroidUploadManager uploadManager = new AndroidUploadManager(context, logger);
                final AndroidAppHost appHost = new AndroidAppHost(context, logger);
                final CameraRoll cameraRoll = new CameraRoll(context);
                final GsonJsonSerializer jsonSerializer = new GsonJsonSerializer();

                // Create an uploader for each server
                for (ApiClient apiClient : apiClientList) {
                    final CameraUploader cameraUploader = new CameraUploader(apiClient, uploadManager, appHost, cameraRoll, jsonSerializer, context, logger);
                    cameraUploadList.add(cameraUploader);

                    // Now start upload with callbacks
                    cameraUploader.uploadCameraRoll(new CameraUploader.Callback() {
                        @Override
                        public void onSuccess() {
                            // Finish once every server has reported
                            if (++nSuccesses + nErrors >= nServers) {
                                CameraUploadWorker.this.onSuccess(completer);
                            }
                        }

                        @Override
                        public void onFailure() {
                            // Finish once every server has reported
                            if (++nErrors + nSuccesses >= nServers) {
                                CameraUploadWorker.this.onFailure(completer);
                            }
                        }
                    });
                }

                // On cancellation, uploads stop only for servers no longer listed in settings; the
                // others keep going, and the run then completes through the failure path.
                // Runnable::run makes the listener run on the thread that cancels.
                completer.addCancellationListener(new Runnable() {
                    @Override
                    public void run() {
                        logger.Info("CameraUploadWorker: Job was canceled. Stopping...");

                        // cancel uploads for servers no longer enabled for camera upload
                        String[] servers = new AppSettings(context).getCameraUploadServers();
                        for (CameraUploader uploader : cameraUploadList) {
                            String serverId = uploader.getUploadServerId();
                            if (!containsServer(servers, serverId))
                                uploader.cancelUploads();
                        }
                        onFailure(completer);
                    }

                    private boolean containsServer(String[] servers, String serverId) {
                        for (String server : servers) {
                            if (server.equals(serverId)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }, Runnable::run);
            } else {
                completer.set(Result.success());
            }

            // The returned string only labels the future for debugging.
            return "Camera Upload";
        });
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    private void onSuccess(CallbackToFutureAdapter.Completer<Result> completer) {
        logger.Info("CameraUploadWorker: Exit SUCCESS");

        onComplete();

        // Content-triggered work is enqueued again before the future is completed.
        if (isContentTriggerWork()) {
            rescheduleContentTriggerWork();
        }
        completer.set(Result.success());
    }

    private void onFailure(CallbackToFutureAdapter.Completer<Result> completer) {
        logger.Info("CameraUploadWorker: Exit FAILED");

        onComplete();

        // A failed content-triggered run reports success after it re-enqueues the trigger work;
        // any other failed run reports failure.
        if (isContentTriggerWork()) {
            rescheduleContentTriggerWork();
            completer.set(Result.success());
            return;
        }
        completer.set(Result.failure());
    }

    private void onComplete() {
        if (wakeLock.isHeld()) {
            logger.Info("Releasing Huawei wakelock");
            wakeLock.release();
        }
    }

    private void rescheduleContentTriggerWork() {
        logger.Info("CameraUploadWorker: Job was triggered from content uri change, rescheduling...");
        // APPEND chains the new request after the current run, which still holds this unique name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            AppJobScheduler.scheduleContentUriTriggerWork(context, CameraUploadWorker.class, TAG, true, ExistingWorkPolicy.APPEND);
    }

    /**
     * Absent keys read as false, so work enqueued without these flags counts as one-time.
     */
    private Boolean isPeriodic() {
        return getInputData().getBoolean(AppJobScheduler.KEY_IS_PERIODIC, false);
    }
    private boolean isContentTriggerWork() {
        return getInputData().getBoolean(AppJobScheduler.KEY_IS_CONTENT_URI_TRIGGER, false);
    }
}

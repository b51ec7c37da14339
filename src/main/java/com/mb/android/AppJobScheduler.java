/*
 * Schedules background work through WorkManager under unique names built from a tag plus a suffix
 * (-periodic, -onetime, -content_trigger), so each kind of work for one tag is queued and
 * cancelled on its own. Every request gets network constraints from AppSettings: an unmetered
 * network when the relevant wifi-only setting is on, otherwise any connection. Input data flags
 * record how the work was scheduled, and workers read these flags to decide how to finish.
 * Content-URI work fires once per media change, so the worker re-enqueues it when it completes.
 */
package com.mb.android;

import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.mb.android.logging.AppLogger;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.AppSettings;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class AppJobScheduler {

    /**
     * Input-data keys that workers read through getInputData to tell periodic and
     * content-triggered runs from one-time runs.
     */
    public static final String KEY_IS_PERIODIC = "is_work_periodic";
    public static final String KEY_IS_CONTENT_URI_TRIGGER = "is_content_uri_trigger";

    private AppJobScheduler() {
    }

    public static void createOrUpdatePeriodicWork(Context context, Class<? extends ListenableWorker> workClass, String tag, Boolean isUpload) {

        String uniqueName = tag + "-periodic";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);

        // Fifteen minutes is WorkManager's minimum periodic interval.
        PeriodicWorkRequest syncWorkRequest =
                new PeriodicWorkRequest.Builder(workClass, 15, TimeUnit.MINUTES)
                        .setConstraints(getConstraints(context, isUpload))
                        .setInputData(new Data.Builder().putBoolean(KEY_IS_PERIODIC, true).build())
                        .build();

        ExistingPeriodicWorkPolicy policy = ExistingPeriodicWorkPolicy.REPLACE;
        // When the work's state cannot be read, the policy stays REPLACE.
        List<WorkInfo> infos = null;
        try {
            infos = workManager.getWorkInfosForUniqueWork(uniqueName).get();
        } catch (ExecutionException | InterruptedException e) {
            logger.ErrorException("Error reading periodic work '%s'", e, tag);
        }
        if (infos != null) {
            for (WorkInfo info : infos) {
                if (info.getState() == WorkInfo.State.RUNNING) {
                    // a run is in progress, keep the existing work
                    policy = ExistingPeriodicWorkPolicy.KEEP;
                    break;
                }
            }
        }

        workManager.enqueueUniquePeriodicWork(uniqueName, policy, syncWorkRequest);
        logger.Info("Scheduled periodic work '%s' with id = '%s'", tag, syncWorkRequest.getId());
    }

    public static void scheduleOneTimeWork(Context context, Class<? extends ListenableWorker> workClass, String tag, Boolean syncCheckProgressOnly, Boolean isUpload) {

        String uniqueName = tag + "-onetime";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);

        OneTimeWorkRequest syncRequest =
                new OneTimeWorkRequest.Builder(workClass)
                        .setConstraints(getConstraints(context, isUpload))
                        .setInputData(new Data.Builder()
                                .putBoolean(KEY_IS_PERIODIC, false)
                                .putBoolean("syncCheckProgressOnly", syncCheckProgressOnly)
                                .build())
                        .build();

        // KEEP drops the new request while one-time work with this name is still queued or
        // running, so repeated calls do not stack.
        workManager.enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, syncRequest);
        logger.Info("Scheduled one time work '%s' with id = '%s'", tag, syncRequest.getId());
    }

    public static void cancelOneTimeWork(Context context, String tag) {

        String uniqueName = tag + "-onetime";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);

        workManager.cancelUniqueWork(uniqueName);

        logger.Info("Cancelling one time work '%s'", tag);
    }

    /**
     * Content URI triggers need API 24, so callers must check the SDK level first, as
     * cancelContentTriggerWork does.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void scheduleContentUriTriggerWork(Context context, Class<? extends ListenableWorker> workClass, String tag, Boolean isUpload, ExistingWorkPolicy existingPolicy) {

        String uniqueName = tag + "-content_trigger";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);

        OneTimeWorkRequest syncRequest =
                new OneTimeWorkRequest.Builder(workClass)
                        .setConstraints(getConstraintsBuilder(context, isUpload)
                                        .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                                        .addContentUriTrigger(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true)
                                        .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
                                        .addContentUriTrigger(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true)
                                        .build())
                        .setInputData(new Data.Builder()
                                        .putBoolean(KEY_IS_PERIODIC, false)
                                        .putBoolean(KEY_IS_CONTENT_URI_TRIGGER, true)
                                        .build())
                        .build();

        // The caller picks the policy: cancelContentTriggerWork passes REPLACE, and the worker
        // itself passes APPEND when it reschedules from inside a run.
        workManager.enqueueUniqueWork(uniqueName, existingPolicy, syncRequest);

        logger.Info("Scheduled content uri trigger work '%s' with id = '%s'", tag, syncRequest.getId());
    }

    public static void cancelContentTriggerWork(Context context, String tag, boolean rescheduleWork) {

        // When rescheduling, the tag is ignored and the camera upload content trigger is enqueued
        // again with REPLACE; below API 24 nothing happens.
        if (rescheduleWork) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                scheduleContentUriTriggerWork(context, CameraUploadWorker.class, CameraUploadWorker.TAG, true, ExistingWorkPolicy.REPLACE);
        } else {
            String uniqueName = tag + "-content_trigger";
            WorkManager workManager = WorkManager.getInstance(context);
            ILogger logger = AppLogger.getLogger(context);

            workManager.cancelUniqueWork(uniqueName);

            logger.Info("Cancelling content trigger work '%s'", tag);
        }
    }

    private static Constraints getConstraints(Context context, Boolean isUpload) {
        return getConstraintsBuilder(context, isUpload).build();
    }

    private static Constraints.Builder getConstraintsBuilder(Context context, Boolean isUpload) {
        AppSettings settings = new AppSettings(context);
        Constraints.Builder builder = new Constraints.Builder()
                .setRequiresCharging(false);

        // Uploads follow the camera-upload wifi setting, and all other work follows the sync wifi
        // setting.
        if (isUpload) {
            builder.setRequiredNetworkType(settings.getCameraUploadOnlyOnWifi() ? NetworkType.UNMETERED : NetworkType.CONNECTED);
        } else {
            builder.setRequiredNetworkType(settings.getSyncOnlyOnWifi() ? NetworkType.UNMETERED : NetworkType.CONNECTED);
        }
        return builder;
    }
}

/*
 * Stand-in for media3-exoplayer-workmanager's WorkManagerScheduler (not served): a media3
 * Scheduler over WorkManager. schedule enqueues one unique work whose constraints are the
 * requirements; when it runs with them met, it starts the download service with the given action.
 */
package androidx.media3.exoplayer.workmanager;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media3.exoplayer.scheduler.Requirements;
import androidx.media3.exoplayer.scheduler.Scheduler;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class WorkManagerScheduler implements Scheduler {

    private static final int SUPPORTED_REQUIREMENTS = Requirements.NETWORK | Requirements.NETWORK_UNMETERED
            | Requirements.DEVICE_IDLE | Requirements.DEVICE_CHARGING | Requirements.DEVICE_STORAGE_NOT_LOW;
    private static final String KEY_REQUIREMENTS = "requirements";
    private static final String KEY_SERVICE_ACTION = "service_action";
    private static final String KEY_SERVICE_PACKAGE = "service_package";

    private final WorkManager workManager;
    private final String workName;

    public WorkManagerScheduler(Context context, String workName) {
        this.workName = workName;
        workManager = WorkManager.getInstance(context.getApplicationContext());
    }

    @Override
    public boolean schedule(Requirements requirements, String servicePackage, String serviceAction) {
        // Unlike media3's WorkManagerScheduler, which sets the device-idle constraint only on API
        // 23 and up, this stub passes the idle requirement to WorkManager at every API level.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(requirements.isUnmeteredNetworkRequired() ? NetworkType.UNMETERED
                        : requirements.isNetworkRequired() ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                .setRequiresCharging(requirements.isChargingRequired())
                .setRequiresDeviceIdle(requirements.isIdleRequired())
                .setRequiresStorageNotLow(requirements.isStorageNotLowRequired())
                .build();
        Data inputData = new Data.Builder()
                .putInt(KEY_REQUIREMENTS, requirements.getRequirements())
                .putString(KEY_SERVICE_PACKAGE, servicePackage)
                .putString(KEY_SERVICE_ACTION, serviceAction)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SchedulerWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build();
        workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request);
        return true;
    }

    @Override
    public boolean cancel() {
        workManager.cancelUniqueWork(workName);
        return true;
    }

    @Override
    public Requirements getSupportedRequirements(Requirements requirements) {
        return requirements.filterRequirements(SUPPORTED_REQUIREMENTS);
    }

    public static final class SchedulerWorker extends Worker {

        public SchedulerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            Data data = getInputData();
            Requirements requirements = new Requirements(data.getInt(KEY_REQUIREMENTS, 0));
            if (requirements.getNotMetRequirements(getApplicationContext()) != 0) {
                return Result.retry();
            }
            Intent intent = new Intent(data.getString(KEY_SERVICE_ACTION)).setPackage(data.getString(KEY_SERVICE_PACKAGE));
            ContextCompat.startForegroundService(getApplicationContext(), intent);
            return Result.success();
        }
    }
}

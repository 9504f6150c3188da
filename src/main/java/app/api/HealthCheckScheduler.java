/*
 * Schedules and cancels a recurring background health check through WorkManager.
 * scheduleHealthCheck enqueues a periodic request for HealthCheckWorker under the unique name
 * "CallbackServiceHealthCheck", and cancelHealthCheck cancels by that same name, so the two
 * strings must stay identical. Failures in either method are logged and swallowed rather than
 * thrown.
 */
package app.api;

import android.content.Context;
import android.util.Log;

import com.alredor.callbackpro.HealthCheckWorker;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

public abstract class HealthCheckScheduler {
    public static final void scheduleHealthCheck(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // Fifteen minutes is the shortest period WorkManager accepts for periodic work. The
            // first run waits one minute, and low battery is explicitly allowed so it does not
            // hold the check back.
            PeriodicWorkRequest healthCheckRequest = new PeriodicWorkRequest.Builder(HealthCheckWorker.class, 15L, TimeUnit.MINUTES).setConstraints(new Constraints.Builder().setRequiresBatteryNotLow(false).build()).setInitialDelay(1L, TimeUnit.MINUTES).addTag("health_check").build();
            // KEEP leaves an already enqueued request with this name in place, so repeated calls
            // neither reset the schedule nor start a second chain.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("CallbackServiceHealthCheck", ExistingPeriodicWorkPolicy.KEEP, healthCheckRequest);
            Log.d("HealthCheckScheduler", "15분 주기 헬스체크 예약 완료");
        } catch (Exception e) {
            Log.e("HealthCheckScheduler", "헬스체크 예약 실패: " + e.getMessage(), e);
        }
    }

    public static final void cancelHealthCheck(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            WorkManager.getInstance(context).cancelUniqueWork("CallbackServiceHealthCheck");
            Log.d("HealthCheckScheduler", "헬스체크 취소 완료");
        } catch (Exception e) {
            Log.e("HealthCheckScheduler", "헬스체크 취소 실패: " + e.getMessage(), e);
        }
    }
}

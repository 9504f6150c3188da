/*
 * Reacts to boot, package-replaced and user-unlock broadcasts by enqueuing a unique
 * PostBootInitWorker job and scheduling the health check on a new thread; it ignores all other
 * actions. goAsync keeps the broadcast pending until that thread calls finish.
 */
package com.alredor.callbackpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import kotlin.collections.CollectionsKt;

import app.api.HealthCheckScheduler;

public final class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    public static final BootReceiverCompanion companion = new BootReceiverCompanion();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Iterable bootActions = CollectionsKt.listOf(
				    new String[]{
					    "android.intent.action.BOOT_COMPLETED",
					    "android.intent.action.MY_PACKAGE_REPLACED",
					    "android.intent.action.PACKAGE_REPLACED",
					    "android.intent.action.USER_UNLOCKED",
				    }
        );
        // A null or unlisted action returns here, before goAsync, so no pending result is left
        // open.
        if (!CollectionsKt.contains(bootActions, action)) {
            return;
        }

        // Keep the broadcast alive while the work runs off the main thread
        final PendingResult pendingResult = goAsync();

        // Run initialization on a background thread
        new Thread(() -> {
            // Errors are only logged, and the finally block releases the pending result even when
            // enqueueing or scheduling throws.
            try {
                Log.d(TAG, "Boot/Unlock event: " + intent.getAction());

                // The foreground service is started by the worker, not from here
                enqueuePostBootInit(context);

                HealthCheckScheduler.scheduleHealthCheck(context);

                Log.d(TAG, "WorkManager tasks enqueued - FGS NOT started from boot");

            } catch (Exception e) {
                Log.e(TAG, "BootReceiver.onReceive error: " + e.getMessage(), e);
            } finally {
                // Finish the pending broadcast
                pendingResult.finish();
            }
        }).start();
    }

    /**
     * REPLACE under "post_boot_init" means broadcasts that arrive close together, such as
     * BOOT_COMPLETED then USER_UNLOCKED, leave only the latest request queued. Once the expedited
     * quota is used up, the request runs as ordinary work instead of being rejected.
     */
    public final void enqueuePostBootInit(Context context) {
	    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PostBootInitWorker.class)
				    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
		    .build();

        WorkManager wm = WorkManager.getInstance(context);

        wm.enqueueUniqueWork(
		    "post_boot_init",
		    ExistingWorkPolicy.REPLACE,
		    request
	    );

        Log.d(TAG, "PostBootInitWorker enqueued");
    }

    public static final class BootReceiverCompanion {
        public BootReceiverCompanion() {
        }
    }
}

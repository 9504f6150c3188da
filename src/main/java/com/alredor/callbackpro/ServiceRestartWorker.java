/*
 * Starts CallbackService with an intent that has no extras each time WorkManager runs this worker.
 * The start is a foreground start on Android 8.0 and later. The run reports success once the start
 * call returns, and asks for a retry when it throws.
 */
package com.alredor.callbackpro;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WorkManager worker that restarts CallbackService.
 */
public final class ServiceRestartWorker extends Worker {
	private static final String TAG = "ServiceRestartWorker";

	public static final ServiceRestartWorkerCompanion companion = new ServiceRestartWorkerCompanion();

	public ServiceRestartWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public ListenableWorker.Result doWork() {
		try {
			Log.d(TAG, "WorkManager triggered - restarting service");
			
			// Start the service with a bare intent
			Intent intent = new Intent(getApplicationContext(), CallbackService.class);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getApplicationContext().startForegroundService(intent);
			} else {
				getApplicationContext().startService(intent);
			}

			// Success only means the start request was accepted, not that the service is still
			// running afterward.
			return ListenableWorker.Result.success();
		} catch (Exception e) {
			Log.e(TAG, "Failed to restart service: " + e.getMessage(), e);
			// If the platform refuses the start, for example a background foreground-service start
			// that it does not allow, the work is rescheduled under WorkManager's backoff instead
			// of being marked failed.
			return ListenableWorker.Result.retry();
		}
	}

	public static final class ServiceRestartWorkerCompanion {
		public ServiceRestartWorkerCompanion() {
		}
	}
}

/*
 * Decides from the stored settings alone whether the service should run and hands the actual start
 * to HealthCheckWorker.restartService.
 */
package com.alredor.callbackpro;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

/**
 * Expedited work that BootReceiver enqueues after boot, unlock or update: starts CallbackService
 * with the stored settings when a feature is on, the same restart HealthCheckWorker makes.
 */
public final class PostBootInitWorker extends Worker {
    private static final String TAG = "PostBootInitWorker";

    public PostBootInitWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            String mySettingJson = getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    .getString("flutter.mySetting", null);
            // Missing settings count as finished work, so WorkManager does not run it again.
            if (mySettingJson == null) {
                Log.d(TAG, "No stored settings - service not started");
                return ListenableWorker.Result.success();
            }
            JSONObject settings = new JSONObject(mySettingJson);
            // optBoolean treats a missing flag as off, so at least one flag must be stored as on.
            if (settings.optBoolean("callbackEnabled", false) || settings.optBoolean("missedCallEnabled", false)) {
                HealthCheckWorker.restartService(getApplicationContext());
            } else {
                Log.d(TAG, "All features off - service not started");
            }
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            Log.e(TAG, "Post-boot init failed: " + e.getMessage(), e);
            return ListenableWorker.Result.retry();
        }
    }
}

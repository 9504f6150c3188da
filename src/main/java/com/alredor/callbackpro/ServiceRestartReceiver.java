/*
 * Restarts CallbackService on any broadcast it receives, without checking the intent's action.
 * Unlike HealthCheckWorker.restartService, the intent carries no setting extras and stored
 * preferences are not read, so the start happens even when no settings exist. A failed start is
 * logged and swallowed, and nothing retries it from here.
 */
package com.alredor.callbackpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * AlarmManager fallback receiver that restarts CallbackService.
 */
public final class ServiceRestartReceiver extends BroadcastReceiver {
    private static final String TAG = "ServiceRestartReceiver";

    public static final ServiceRestartReceiverCompanion companion = new ServiceRestartReceiverCompanion();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // AlarmManager fallback - restart the service
        Log.d(TAG, "AlarmManager fallback triggered - restarting service");
        
        try {
            Intent serviceIntent = new Intent(context, CallbackService.class);

            // On Android 8.0 and later a foreground start is required for a service launched this
            // way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to restart service: " + e.getMessage(), e);
        }
    }

    public static final class ServiceRestartReceiverCompanion {
        public ServiceRestartReceiverCompanion() {
        }
    }
}

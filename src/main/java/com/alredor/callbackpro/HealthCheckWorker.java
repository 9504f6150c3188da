/*
 * Checks that CallbackService is alive and restarts it when it is not. doWork reads the settings
 * JSON stored in the Flutter preferences and skips the check when it is missing or both features
 * are off. Otherwise it treats the service as alive only if its running flag is set and
 * HeartbeatStore shows a write within three minutes. A restart rebuilds the service intent from
 * the same JSON, copying each setting into an extra. The static restartService lets other
 * components share that path.
 */
package com.alredor.callbackpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import app.api.HeartbeatStore;

/**
 * Health check worker: restarts CallbackService when it is no longer running
 * or its heartbeat is stale.
 */
public final class HealthCheckWorker extends Worker {
    private static final String TAG = "HealthCheckWorker";

    public static final HealthCheckWorkerCompanion companion = new HealthCheckWorkerCompanion();

    /**
     * Whether the service wrote a heartbeat within the last three minutes.
     * @param context Application context
     * @return true if the heartbeat is fresh
     */
    public final boolean isHeartbeatFresh(Context context) {
        // 3 * 60 * 1000L is 180000 ms; the L suffix keeps the product in long arithmetic.
        return HeartbeatStore.INSTANCE.isWithin(context, 3 * 60 * 1000L);
    }

    /**
     * Restarts CallbackService, passing the stored settings along.
     */
    public final void restartService() {
        restartService(getApplicationContext());
    }

    /**
     * The same restart from any context; PostBootInitWorker uses it after boot.
     */
    public static void restartService(Context appContext) {
        try {
            // Read the current settings from SharedPreferences
            String mySettingJson = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                            .getString("flutter.mySetting", null);
            // With no stored settings the restart is dropped after a warning, so the service is
            // never started with only default extras from here.
            if (mySettingJson == null) {
                Log.w(TAG, "mySetting\uc744 \ucc3e\uc744 \uc218 \uc5c6\uc5b4\uc11c \uc11c\ube44\uc2a4 \uc7ac\uc2dc\uc791 \ucde8\uc18c");
                return;
            }

            // Malformed JSON throws here; the catch below logs it, so the caller does not see the
            // exception.
            JSONObject settings = new JSONObject(mySettingJson);

            // Build the CallbackService intent carrying the settings
            Intent serviceIntent = new Intent(appContext, CallbackService.class);

            // Callback settings
            serviceIntent.putExtra("callbackEnabled", settings.optBoolean("callbackEnabled", false));
            // Missing text fields become empty strings, and missing flags above become false.
            serviceIntent.putExtra("callbackTitle", settings.optString("callbackTitle", ""));
            serviceIntent.putExtra("callbackMessage", settings.optString("callbackMessage", ""));

            // callbackMediaPaths as a string array
            org.json.JSONArray callbackMediaArray = settings.optJSONArray("callbackMediaPaths");
            // The extra is set only when the key holds an array; an absent key leaves it unset,
            // unlike an empty array. optString converts elements, so ["a.jpg", 5] becomes
            // {"a.jpg", "5"}.
            if (callbackMediaArray != null) {
                String[] callbackMediaPaths = new String[callbackMediaArray.length()];
                for (int i = 0; i < callbackMediaPaths.length; i++) {
                    callbackMediaPaths[i] = callbackMediaArray.optString(i);
                }
                serviceIntent.putExtra("callbackMediaPaths", callbackMediaPaths);
            }

            // Missed call settings
            serviceIntent.putExtra("missedCallEnabled", settings.optBoolean("missedCallEnabled", false));
            serviceIntent.putExtra("missedCallTitle", settings.optString("missedCallTitle", ""));
            serviceIntent.putExtra("missedCallMessage", settings.optString("missedCallMessage", ""));

            // missedCallMediaPaths as a string array
            org.json.JSONArray missedCallMediaArray = settings.optJSONArray("missedCallMediaPaths");
            if (missedCallMediaArray != null) {
                String[] missedCallMediaPaths = new String[missedCallMediaArray.length()];
                for (int i = 0; i < missedCallMediaPaths.length; i++) {
                    missedCallMediaPaths[i] = missedCallMediaArray.optString(i);
                }
                serviceIntent.putExtra("missedCallMediaPaths", missedCallMediaPaths);
            }

            // Unlike the feature flags, these defaults are not off: the delay is 2 minutes,
            // phoneType is "both" and duplicate prevention is on.
            serviceIntent.putExtra("missedCallDelayMinutes", settings.optInt("missedCallDelayMinutes", 2));

            // General settings
            serviceIntent.putExtra("phoneType", settings.optString("phoneType", "both"));
            serviceIntent.putExtra("preventDuplicateSending", settings.optBoolean("preventDuplicateSending", true));

            // On Android 8.0 and later a foreground start is used, and the platform then expects
            // the service to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(serviceIntent);
            } else {
                appContext.startService(serviceIntent);
            }
            Log.d(TAG, "CallbackService \uc7ac\uc2dc\uc791 \uc644\ub8cc (\uc124\uc815 \uc804\ub2ec)");
        } catch (Exception e) {
            Log.e(TAG, "\uc11c\ube44\uc2a4 \uc7ac\uc2dc\uc791 \uc2e4\ud328: " + e.getMessage(), e);
        }
    }

	public HealthCheckWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	public ListenableWorker.Result doWork() {
		try {
			Log.d(TAG, "\ud5ec\uc2a4\uccb4\ud06c \uc2dc\uc791");

			Context appContext = getApplicationContext();
			SharedPreferences prefs =
					appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

			String mySettingJson = prefs.getString("flutter.mySetting", null);
			// The checks below read the same preferences key as restartService, so a restart
			// normally finds the settings that passed this check.
			if (mySettingJson == null) {
				Log.d(TAG, "mySetting\uc774 \uc5c6\uc5b4\uc11c \ud5ec\uc2a4\uccb4\ud06c \uc2a4\ud0b5");
				return ListenableWorker.Result.success();
			}

			JSONObject settings = new JSONObject(mySettingJson);
			boolean callbackEnabled = settings.optBoolean("callbackEnabled", false);
			boolean missedCallEnabled = settings.optBoolean("missedCallEnabled", false);

			// Skipping returns success, not retry, so WorkManager does not run this attempt again
			// with backoff.
			if (!callbackEnabled && !missedCallEnabled) {
				Log.d(TAG, "\ubaa8\ub4e0 \uae30\ub2a5\uc774 \ube44\ud65c\uc131\ud654\ub418\uc5b4 \uc788\uc5b4 \ud5ec\uc2a4\uccb4\ud06c \uc2a4\ud0b5");
				return ListenableWorker.Result.success();
			}

			Log.d(TAG, "\uc11c\ube44\uc2a4 \ud65c\uc131\ud654 \uc0c1\ud0dc \ud655\uc778 - callbackEnabled: " + callbackEnabled + ", missedCallEnabled: " + missedCallEnabled);

			// Both conditions must hold. A service whose running flag is true but whose last
			// heartbeat is 200 seconds old counts as dead and is restarted. The two values are
			// queried again below only to log which one failed.
			boolean isServiceAlive = CallbackService.MessageSender.isRunning() && isHeartbeatFresh(getApplicationContext());
			if (!isServiceAlive) {
				boolean runningState = CallbackService.MessageSender.isRunning();
				boolean heartbeatFresh = isHeartbeatFresh(getApplicationContext());

				Log.w(
					TAG,
					"\uc11c\ube44\uc2a4\uac00 \uc8fd\uc5b4\uc788\uac70\ub098 \uc751\ub2f5 \uc5c6\uc74c! \uc7ac\uc2dc\uc791\ud569\ub2c8\ub2e4. "
							+ "(isRunning: " + runningState + ", heartbeatFresh: " + heartbeatFresh + ")"
				);
				// restartService catches its own exceptions, so a failed start is logged there and
				// this run still returns success.
				restartService();
			} else {
				Log.d(TAG, "\uc11c\ube44\uc2a4 \uc815\uc0c1 \uc2e4\ud589 \uc911");
			}

			return ListenableWorker.Result.success();
		} catch (Exception e) {
			Log.e(TAG, "\ud5ec\uc2a4\uccb4\ud06c \uc624\ub958: " + e.getMessage(), e);
			// Only failures before the restart reach this point, such as unparsable settings JSON;
			// WorkManager then reruns the work under its backoff policy.
			return ListenableWorker.Result.retry();
		}
	}

    public static final class HealthCheckWorkerCompanion {
        public HealthCheckWorkerCompanion() {
        }
    }
}

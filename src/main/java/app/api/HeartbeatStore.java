/*
 * Stores the time of the last heartbeat in a small preferences file and reports whether that time
 * is recent. recordHeartbeat writes the timestamp and isWithin reads it back against the current
 * clock. Both go through getPrefs, so they share the "callback_hb" file and its "last_hb" key.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

public final class HeartbeatStore {
    public static final HeartbeatStore INSTANCE = new HeartbeatStore();

    public final SharedPreferences getPrefs(Context context) {
        Context storageContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android N and later, device-protected storage is used, which can be read before
            // the user first unlocks the device.
            storageContext = context.createDeviceProtectedStorageContext();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This runs on every call and moves any copy of the file still in regular storage into
            // device-protected storage, so older data follows the new location.
            storageContext.moveSharedPreferencesFrom(context, "callback_hb");
        }
        SharedPreferences sharedPreferences = storageContext.getSharedPreferences("callback_hb", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "dps.getSharedPreferences\u2026EF, Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    // Uses the current time when the timestamp argument was left out (mask bit 2).
    public static void recordHeartbeat$default(HeartbeatStore heartbeatStore, Context context, long timestampMillis, int mask, Object marker) {
        // Bit 2 is the only bit checked, and the marker argument is ignored.
        if ((mask & 2) != 0) {
            timestampMillis = System.currentTimeMillis();
        }
        heartbeatStore.recordHeartbeat(context, timestampMillis);
    }

    public final void recordHeartbeat(Context context, long timestampMillis) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putLong("last_hb", timestampMillis).apply();
    }

    public final boolean isWithin(Context context, long windowMillis) {
        Intrinsics.checkNotNullParameter(context, "context");
        long lastHeartbeat = getPrefs(context).getLong("last_hb", 0L);
        // A missing record reads as the default 0, and it counts as not recent, as does any
        // non-positive stored value.
        if (lastHeartbeat <= 0) {
            return false;
        }
        // A clock set back before the stored time gives a negative gap, which is clamped to 0 and
        // so counts as recent. Example: stored 1000, now 61000, window 60000 gives 60000 < 60000,
        // which is false.
        return Math.max(0L, System.currentTimeMillis() - lastHeartbeat) < windowMillis;
    }
}

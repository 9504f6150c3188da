package app.api;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public abstract class BatteryOptimizationHelper {
    /**
     * Whether this app is exempt from battery optimization. Before API 23 there is no such
     * optimization, so the answer is true.
     */
    public static boolean isDisabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}

// Stand-in for Flutter's logger (part of the embedding stand-in, see FlutterActivity): writes to
// android.util.Log.
package logging;

import android.util.Log;

public final class Logger {
    public static void logMessage(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}

// Stand-in for Flutter's messenger (see FlutterActivity). Calls pass as objects, not encoded
// bytes: deliver() hands a call to the channel's handler as the Dart side would, and listeners
// see each call the app makes back to Dart.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    public interface DartListener {
        void onMethodCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<DartListener> dartListeners = new CopyOnWriteArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call) {
        for (DartListener listener : dartListeners) {
            listener.onMethodCall(channel, call);
        }
    }

    /** A channel without a handler answers notImplemented, as Flutter does. */
    public void deliver(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    public void addDartListener(DartListener listener) {
        dartListeners.add(listener);
    }
}

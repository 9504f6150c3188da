/*
 * Registers Flutter plugins by finding GeneratedPluginRegistrant.registerWith(FlutterEngine) by
 * reflection and invoking it statically on the given engine. If the method cannot be found or its
 * call fails, the exception is caught and logged at info and error level rather than thrown.
 */
package app.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public abstract class PluginRegistrant {
  public static void registerPlugins(FlutterEngine flutterEngine) {

		try {
			GeneratedPluginRegistrant.class.getDeclaredMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
		} catch (Exception e) {
			Log.i(
						"GeneratedPluginsRegister",
						"Tried to automatically register plugins with FlutterEngine ("
								+ flutterEngine
								+ ") but could not find or invoke the GeneratedPluginRegistrant.");
					Log.e("GeneratedPluginsRegister", "Received exception while registering", e);
				}
	}
}

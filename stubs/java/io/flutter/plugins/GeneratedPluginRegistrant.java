// Stand-in for the registrant the Flutter tool generates from the Dart side's plugins. None of
// those plugins are in this repo, so there is nothing to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}

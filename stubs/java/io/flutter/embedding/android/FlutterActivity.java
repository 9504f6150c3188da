// Stand-in for Flutter's Android embedding, which no registry here serves: an Activity that creates
// a FlutterEngine and configures it as the real one does. It runs no Dart and draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import app.plugins.PluginRegistrant;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** As in the embedding: registers the app's plugins on the engine. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        PluginRegistrant.registerPlugins(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}

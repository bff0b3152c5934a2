// Stand-in for the Flutter engine (not available here): the host Activity of the embedding.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Creates its engine, lets the subclass configure it, attaches the engine's activity-aware plugins
 * to itself and shows a plain empty view as the Flutter UI. When destroyed it detaches the plugins
 * from itself and from the engine.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        // Flutter's default configureFlutterEngine registers the generated plugins; this stub's is
        // empty.
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
        setContentView(new View(this));
    }

    /**
     * Called once the engine exists, before the plugins are attached to this activity.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * The engine of this activity; its Dart executor is where a run plays the Dart side.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachFromActivity();
        flutterEngine.getPlugins().removeAll();
        super.onDestroy();
    }
}

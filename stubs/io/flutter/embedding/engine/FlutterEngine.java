// Stand-in for the Flutter engine (not available here): the engine with its plugins and messenger.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * Holds the messenger to Dart and the registry of the plugins added to this engine.
 */
public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /**
     * The messenger between this engine's plugins and Dart.
     */
    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}

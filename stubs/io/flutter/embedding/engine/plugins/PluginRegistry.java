// Stand-in for the Flutter engine (not available here): the engine's plugin registry.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Attaches each added plugin to the engine, and the activity-aware ones to the host activity.
 */
public class PluginRegistry {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    /**
     * Unlike Flutter, which skips a plugin whose class is already added, this stub adds it again.
     */
    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void attachToActivity(Activity activity) {
        ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }

    /**
     * Detaches every plugin from the engine, as when the engine is destroyed.
     */
    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}

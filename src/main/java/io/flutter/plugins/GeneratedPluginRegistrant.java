package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

import com.example.gf_share.GfSharePlugin;

/**
 * Registers the Flutter plugins the app depends on (Flutter's tool generates this file).
 */
public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
        // Adding the plugin to the engine's registry attaches it to that engine.
        flutterEngine.getPlugins().add(new GfSharePlugin());
    }
}

// Stand-in for the Flutter engine (not available here): the legacy (v1) plugin registration API.
package io.flutter.plugin.common;

public interface PluginRegistry {

    interface Registrar {
        BinaryMessenger messenger();
    }
}

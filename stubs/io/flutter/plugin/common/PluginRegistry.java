// Stand-in for the Flutter engine (not available here): the legacy (v1) plugin registration API.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {

    interface Registrar {
        BinaryMessenger messenger();

        Context context();
    }
}

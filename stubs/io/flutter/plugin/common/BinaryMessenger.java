// Stand-in for the Flutter engine (not available here): the messenger between plugins and Dart.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds each channel's handler by channel name. It is also the Dart side: a run calls methods and
 * listens to event channels through it, with no message codec in between.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * Dart calls a method on a channel; the handler answers through result. A channel with no
     * handler answers notImplemented, as Flutter does.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /**
     * Dart starts listening to an event channel; the channel's events then go to events.
     */
    public void listen(String channel, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(null, events);
    }
}

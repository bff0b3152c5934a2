// Stand-in for the Flutter engine (not available here): a named channel of events to Dart.
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Where the events go to the listening Dart side.
     */
    public interface EventSink {
        /**
         * Flutter's sink also has error and endOfStream.
         */
        void success(Object event);
    }
}

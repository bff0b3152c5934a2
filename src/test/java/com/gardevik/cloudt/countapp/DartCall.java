package com.gardevik.cloudt.countapp;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;

/**
 * Test helper: one method call made from the Dart side of the Flutter stand-in, and the reply it
 * got ("success:value", "error:code:message", "notImplemented"; null while none came).
 */
public class DartCall implements MethodChannel.Result {
    /**
     * Stays null until the first answer; a second answer throws, so a handler replying twice fails
     * the test.
     */
    public String reply;

    /** Starts the app's host activity as the app does. */
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static DartCall on(MainActivity activity, String channel, String method, Object arguments) {
        DartCall call = new DartCall();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, arguments, call);
        return call;
    }

    /** A map as Dart sends one: keys and values in turn. */
    public static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Arguments go in pairs and keys must be Strings: map("a", 1, "b", 2) gives {a=1, b=2}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // null when the tag has no log, else its newest message.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Override
    public void success(Object result) {
        // A null result reads "success:null", which is what calls that return nothing answer.
        answer("success:" + result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer("error:" + errorCode + ":" + errorMessage);
    }

    @Override
    public void notImplemented() {
        answer("notImplemented");
    }

    private void answer(String answer) {
        if (reply != null) {
            throw new AssertionError("answered twice: " + reply + ", " + answer);
        }
        reply = answer;
    }
}

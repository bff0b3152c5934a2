/*
 * Bridges Flutter and native code. A method channel receives countThings from Dart, stores the
 * model path, server address and token in CloudTPlusConfig, then launches CountReinBarsActivity
 * from the attached activity. An event channel carries data the other way; its sink is kept in a
 * static field so the static report methods can push data to Dart. The engine callbacks create and
 * tear down the channels, and the activity callbacks keep mActivity current, so countThings only
 * works while an activity is attached.
 */
package com.gardevik.cloudt.countapp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.gardevik.cloudtplus.CloudTPlusConfig;
import com.gardevik.cloudtplus.doodle.CountReinBarsActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class CommonPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private static final String TAG = "CommonPlugin";
    private static final String CHANNEL_NAME = "flutter_native";
    /**
     * Static so the static report methods can reach them; a second engine attach overwrites both.
     */
    private static EventChannel sEventChannel;
    private static EventChannel.EventSink sEventSink;
    private MethodChannel channel;
    private Activity mActivity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
        sEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(),
                "countapp.flutter.io/event_channel");
        sEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                // Set once Dart starts listening; onCancel leaves it in place, so events keep
                // going to this sink until the plugin detaches.
                sEventSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {

            }
        });
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        if (sEventChannel != null) {
            // Clearing the sink turns later report calls into no-ops.
            sEventChannel = null;
            sEventSink = null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "countThings":
                // Requires non-null arguments, and each key read below (modelPath, baseUrl, token,
                // user, type) must be present and non-null, or toString throws.
                Log.e(TAG, "onMethodCall: " + call.arguments.toString());
                if (call.arguments instanceof HashMap<?, ?>) {
                    HashMap arguments = (HashMap) call.arguments;
                    CloudTPlusConfig.AI_MODEL_PATH = arguments.get("modelPath").toString();
                    CloudTPlusConfig.COUNT_HOST = arguments.get("baseUrl").toString();
                    CloudTPlusConfig.TOKEN = arguments.get("token").toString();

                    // Needs an attached activity, since mActivity builds and launches the intent;
                    // only user and template come from Dart, the other extras are fixed literals.
                    Intent intent = new Intent(mActivity, CountReinBarsActivity.class);
                    intent.putExtra("user", arguments.get("user").toString());
                    intent.putExtra("resourceVersion", "countVersion");
                    intent.putExtra("template", arguments.get("type").toString());
                    intent.putExtra("tenantAppId", "getTenantIdAndAppId()");
                    intent.putExtra("noResult", "noResult");
                    intent.putExtra("trackInfo", "");


                    mActivity.startActivityForResult(intent, 552);
                }
                break;

            default:
                result.notImplemented();
                return;
        }
        // countThings is answered with success(null); no call ever gets an error reply.
        result.success(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
    }

    /**
     * mActivity stays null between a configuration change and reattachment.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        mActivity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        mActivity = null;
    }

    public static void reportTrackInfo(Map info) {
        // Events are dropped silently when no Dart listener has subscribed; callers must be on the
        // main thread, as Flutter requires for EventSink.
        if (sEventSink != null) {
            sEventSink.success(info);
        }
    }

    public static void reportAiResult(Object info) {
        if (sEventSink != null) {
            sEventSink.success(info);
        }
    }
}

/*
 * Bridges a Flutter method channel to the Android media scanner: attaching registers this object
 * as the channel's handler, and detaching unregisters it. Each "updateAlbum" call broadcasts a
 * scan request for one file path.
 */
package com.gardevik.cloudt.countapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/**
 * The "update_album" channel: "updateAlbum" with a file path asks the media scanner to add that
 * file to the album.
 */
public class UpdateAlbumPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String CHANNEL_NAME = "update_album";
    private MethodChannel channel;
    private Context mContext;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The application context outlives any activity, so broadcasts still work after an
        // activity closes.
        mContext = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the channel is released; mContext stays set.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("updateAlbum".equals(call.method)) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The argument must be a String path; any other type fails the cast.
            intent.setData(Uri.fromFile(new File((String) call.arguments)));
            mContext.sendBroadcast(intent);
            // Answers at once, without waiting for the scan to finish.
            result.success(null);
        } else {
            // Any other method name reports notImplemented to Dart.
            result.notImplemented();
        }
    }
}

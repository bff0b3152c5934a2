/*
 * Hosts the Flutter UI, registering the generated plugins plus UpdateAlbumPlugin and CommonPlugin
 * on the engine, and passes every activity result on to ShareUtil.
 */
package com.gardevik.cloudt.countapp;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.example.gf_share.ShareUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // 自动注册
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        //添加插件
        flutterEngine.getPlugins().add(new UpdateAlbumPlugin());
        flutterEngine.getPlugins().add(new CommonPlugin());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first so plugins attached to the engine see the result; ShareUtil then gets
        // it whatever the request code.
        ShareUtil.onActivityResult(this, requestCode, resultCode, data);
    }
}

/*
 * Bridges a Flutter method channel named gf_share to Umeng sharing, authorization and analytics.
 * Engine attachment, or the legacy registerWith, creates the channel, makes a plugin instance its
 * handler and keeps the application context, while the activity lifecycle hooks keep mActivity
 * current. onMethodCall dispatches on the method name. share, showShareMenu and auth pass the
 * current activity and raw arguments to ShareUtil and turn its callbacks into channel replies;
 * init and enableReport configure Umeng directly. Failures reply with error code -1 carrying the
 * message, and cancellations with -2.
 */
package com.example.gf_share;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class GfSharePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String TAG = "GfSharePlugin";
    /// The MethodChannel used for the communication between Flutter and native Android.
    ///
    /// It is registered when the plugin is attached to the Flutter Engine and unregistered
    /// when the plugin is detached from it.
    private MethodChannel channel;
    /**
     * Null between detaching from and reattaching to an activity; share, menu and auth calls made
     * then receive a null activity.
     */
    private Activity mActivity;
    // The application context that init hands to Umeng; it does not depend on an attached activity.
    private Context mContext;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The same channel name is used by registerWith, so both registration paths reach the same
        // Dart channel.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "gf_share");
        channel.setMethodCallHandler(this);
        mContext = flutterPluginBinding.getApplicationContext();
    }

    // Registration through the legacy v1 plugin API.
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // This path records no activity, so mActivity stays null for share, menu and auth calls
        // made through it.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "gf_share");
        GfSharePlugin plugin = new GfSharePlugin();
        plugin.mContext = registrar.context().getApplicationContext();
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if ("share".equals(call.method)) {
            // Success replies with an empty string, failure with code -1 and msg as both message
            // and details, and cancel with -2.
            ShareUtil.share(mActivity, call.arguments, new ShareUtil.CallbackContext() {
                @Override
                public void onSuccess() {
                    result.success("");
                }

                @Override
                public void onFail(String msg) {
                    result.error("-1", msg, msg);
                }

                @Override
                public void onCancel() {
                    result.error("-2", null, "");
                }
            });
        } else if ("showShareMenu".equals(call.method)) {
            // Same reply mapping as share; ShareUtil opens a platform board instead of sharing to
            // one named platform.
            ShareUtil.showShareMenu(mActivity, call.arguments, new ShareUtil.CallbackContext() {
                @Override
                public void onSuccess() {
                    result.success("");
                }

                @Override
                public void onFail(String msg) {
                    result.error("-1", msg, msg);
                }

                @Override
                public void onCancel() {
                    result.error("-2", null, "");
                }
            });
        } else if ("auth".equals(call.method)) {
            // The argument is taken as a platform name; ShareUtil falls back to WeChat when it is
            // null or unrecognised.
            ShareUtil.auth(mActivity, call.arguments, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {

                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    Log.e(TAG, "onComplete: " + platform);
                    // Replies with the key/value map Umeng delivers for the platform.
                    result.success(data);
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    // If the throwable has no message, both message and details are null.
                    result.error("-1", t.getMessage(), t.getMessage());
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    result.error("-2", null, null);
                }
            });
        } else if ("isWXAppInstalled".equals(call.method)) {
            // Replies true without any check on the device.
            result.success(true);
        } else if ("enableReport".equals(call.method)) {
            // A non-boolean or null argument throws here.
            boolean enable = (boolean) call.arguments;
            // Switches Umeng's capture of uncaught exceptions on or off.
            MobclickAgent.setCatchUncaughtExceptions(enable);
            Log.e(TAG, "onMethodCall: enableReport"+enable);
            result.success(null);
        } else if ("init".equals(call.method)) {
            // Missing keys throw a NullPointerException from toString().
            HashMap arguments = (HashMap) call.arguments;
            // All four keys are required, but empty strings are accepted; flavor is passed to
            // Umeng as the channel argument.
            String appkey = arguments.get("appkey").toString();
            String flavor = arguments.get("flavor").toString();
            String wxAppKey = arguments.get("wxAppKey").toString();
            String wxSecret = arguments.get("wxSecret").toString();
            // WeChat credentials are registered only when an app key is given, so an empty
            // wxAppKey skips WeChat setup.
            if (!TextUtils.isEmpty(wxAppKey))
                PlatformConfig.setWeixin(wxAppKey, wxSecret);
            UMConfigure.init(mContext, appkey, flavor, UMConfigure.DEVICE_TYPE_PHONE, null);
            // AUTO lets Umeng collect activity page views on its own.
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            Log.e(TAG, "onMethodCall: init");
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The null check makes a second detach a no-op.
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        mActivity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change drops the activity until onReattachedToActivityForConfigChanges
        // restores it.
        mActivity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        mActivity = activityPluginBinding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        this.mActivity = null;
    }
}

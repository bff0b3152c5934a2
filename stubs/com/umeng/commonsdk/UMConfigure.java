// Stand-in for the Umeng common SDK (analytics service not available here).
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the settings init was given.
 */
public class UMConfigure {
    private static final String TAG = "UMConfigure";
    public static final int DEVICE_TYPE_PHONE = 1;
    public static String appkey;
    public static String channel;
    public static int deviceType;
    public static String pushSecret;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appkey = appkey;
        UMConfigure.channel = channel;
        UMConfigure.deviceType = deviceType;
        UMConfigure.pushSecret = pushSecret;
        Log.i(TAG, "init " + appkey + " " + channel + " " + deviceType);
    }
}

// Stand-in for the Umeng share SDK (share service not available here): platform keys.
package com.umeng.socialize;

import android.util.Log;

/**
 * Keeps the WeChat keys it was given.
 */
public class PlatformConfig {
    private static final String TAG = "PlatformConfig";
    public static String weixinId;
    public static String weixinSecret;

    public static void setWeixin(String id, String secret) {
        weixinId = id;
        weixinSecret = secret;
        Log.i(TAG, "setWeixin " + id);
    }
}

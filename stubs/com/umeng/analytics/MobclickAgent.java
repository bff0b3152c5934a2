// Stand-in for the Umeng analytics SDK (analytics service not available here).
package com.umeng.analytics;

import android.util.Log;

/**
 * Keeps the settings it was given.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    public static boolean catchUncaughtExceptions;
    public static PageMode pageCollectionMode;

    public static void setCatchUncaughtExceptions(boolean enable) {
        catchUncaughtExceptions = enable;
        Log.i(TAG, "setCatchUncaughtExceptions " + enable);
    }

    public static void setPageCollectionMode(PageMode mode) {
        pageCollectionMode = mode;
        Log.i(TAG, "setPageCollectionMode " + mode);
    }

    public enum PageMode {
        AUTO
    }
}

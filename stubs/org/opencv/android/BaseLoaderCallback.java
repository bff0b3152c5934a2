/*
 * Stand-in for OpenCV's Android org.opencv.android.BaseLoaderCallback: the default loader
 * callback, which shuts the activity down when OpenCV could not be loaded.
 */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Does nothing on SUCCESS; on any other status logs it and finishes the activity.
     */
    @Override
    public void onManagerConnected(int status) {
        // Unlike OpenCV's own callback, this shows no dialog before finishing.
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV loading failed, status " + status);
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
    }
}

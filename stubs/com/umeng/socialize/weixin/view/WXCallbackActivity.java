// Stand-in for the Umeng share SDK (WeChat not available here): the WeChat callback entry.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * There is no WeChat handler to hand the callback intent to: it is logged, then the activity
 * finishes.
 */
public class WXCallbackActivity extends Activity {
    private static final String TAG = "WXCallbackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "handleIntent " + getIntent());
        finish();
    }
}

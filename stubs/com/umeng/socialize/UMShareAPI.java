// Stand-in for the Umeng share SDK (sign-in service not available here): the share API entry.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * There is no account to sign in with: every sign-in ends in onError. Activity results are only
 * logged.
 */
public class UMShareAPI {
    private static final String TAG = "UMShareAPI";
    /**
     * The auth action of fetching a platform's user info.
     */
    private static final int ACTION_GET_PROFILE = 2;

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        listener.onError(platform, ACTION_GET_PROFILE,
                new Throwable("Sign-in with " + platform + " is not available here"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}

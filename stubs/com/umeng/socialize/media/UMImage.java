// Stand-in for the Umeng share SDK (share service not available here): an image to share.
package com.umeng.socialize.media;

import android.content.Context;

/**
 * Nothing is shared here, so the image is never loaded.
 */
public class UMImage {

    public UMImage(Context context, String url) {
    }
}

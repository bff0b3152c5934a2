// Stand-in for the Umeng share SDK (share service not available here): a WeChat mini-program to share.
package com.umeng.socialize.media;

/**
 * Never shared here, so nothing is kept.
 */
public class UMMin {

    public UMMin(String url) {
    }

    public void setThumb(UMImage thumb) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setPath(String path) {
    }

    public void setUserName(String userName) {
    }
}

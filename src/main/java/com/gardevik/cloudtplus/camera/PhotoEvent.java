/*
 * Carries photo paths, a category name and a continue flag. The list reference is stored as
 * passed, without copying.
 */
package com.gardevik.cloudtplus.camera;

import java.util.ArrayList;

/**
 * 照片事件
 */
public class PhotoEvent {
    public ArrayList<String> photoUrls;
    public String categoryName;
    public boolean isContinue;

    public PhotoEvent(ArrayList<String> urls, String categoryName, boolean isContinue) {
        this.photoUrls = urls;
        this.categoryName = categoryName;
        this.isContinue = isContinue;
    }
}

package com.gardevik.cloudtplus.photopicker.utils;

import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the path of the photo being taken across a state save and restore.
 */
public class ImageCaptureManager {

    private static final String CAPTURED_PHOTO_PATH_KEY = "mCurrentPhotoPath";

    private String mCurrentPhotoPath;

    /** The context is not needed for keeping the state. */
    public ImageCaptureManager(Context mContext) {
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing is saved while no photo is being taken, so the key is absent rather than null.
        if (mCurrentPhotoPath != null) {
            savedInstanceState.putString(CAPTURED_PHOTO_PATH_KEY, mCurrentPhotoPath);
        }
    }

    /** The bundle is null on a first start. */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Without the key the current path is kept, not cleared.
        if (savedInstanceState != null && savedInstanceState.containsKey(CAPTURED_PHOTO_PATH_KEY)) {
            mCurrentPhotoPath = savedInstanceState.getString(CAPTURED_PHOTO_PATH_KEY);
        }
    }
}

package com.gardevik.cloudtplus.photopicker.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks a permission and, when it is missing, asks for it; the answer reaches the activity's
 * onRequestPermissionsResult under the request code.
 */
public class PermissionsUtils {

    /**
     * These tell the answers apart in onRequestPermissionsResult; keep them apart from the
     * activity's other request codes.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_EXTERNAL_STORAGE_READ = 2;

    public static boolean checkCameraPermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.CAMERA, REQUEST_CAMERA);
    }

    public static boolean checkReadStoragePermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE_READ);
    }

    /**
     * @return whether the permission is held now; false while the request is still open
     */
    private static boolean checkPermission(Activity activity, String permission, int requestCode) {
        boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // Asks again every time it is missing; the caller has to act on the later answer, not
            // on this false.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return granted;
    }
}

/*
 * Stand-in for OpenCV's Android org.opencv.android.LoaderCallbackInterface: the callback told
 * whether OpenCV was loaded.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {

    /**
     * OpenCV is loaded.
     */
    int SUCCESS = 0;

    /**
     * Lacks OpenCV's onPackageInstall.
     */
    void onManagerConnected(int status);
}

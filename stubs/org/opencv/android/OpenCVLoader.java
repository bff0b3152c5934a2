/*
 * Stand-in for OpenCV's Android loader org.opencv.android.OpenCVLoader: loads the natives that the
 * openpnp OpenCV package carries for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {

    /**
     * Loads OpenCV's natives; true when they are loaded.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}

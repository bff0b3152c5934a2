/*
 * Stand-in for OpenCV's Android helper org.opencv.android.Utils, which ships only in the Android
 * build of OpenCV: converts between Android's Bitmap and the openpnp OpenCV Mat.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /**
     * Fills mat with the bitmap's pixels as RGBA, CV_8UC4.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        // getPixels gives unpremultiplied colours, whereas OpenCV's bitmapToMat keeps the bitmap's
        // premultiplied values; the two differ where alpha is below 255.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes an 8-bit mat of 1 (grey), 3 (RGB) or 4 (RGBA) channels into a bitmap of the same size.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else {
            mat.copyTo(rgba);
        }
        byte[] bytes = new byte[(int) rgba.total() * 4];
        rgba.get(0, 0, bytes);
        rgba.release();
        int[] pixels = new int[bytes.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes[i * 4 + 3] & 0xff) << 24 | (bytes[i * 4] & 0xff) << 16
                    | (bytes[i * 4 + 1] & 0xff) << 8 | (bytes[i * 4 + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
